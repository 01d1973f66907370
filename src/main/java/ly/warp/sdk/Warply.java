/*
 * Sends JSON requests to the server over HttpURLConnection and hands each parsed answer to a
 * CallbackReceiver. Every request, registration included, is a task on one daemon worker thread,
 * so tasks run in the order they were queued and each receiver is called on that thread.
 * Initializer.init must run first: it stores the application context every other call reads and,
 * when no web id is stored, queues the registration that saves the web id and api key later
 * requests send as headers. getInbox adds an in-memory cache of the last campaign list on top of
 * postReceiveMicroappData.
 */
package ly.warp.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.receivers.LocationChangedReceiver;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyDeviceInfoCollector;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry point: registers the device and talks to the server. Requests run one after
 * another on a worker thread, the registration first; receivers are called on that thread.
 */
public enum Warply {
    /**
     * The single instance holds the executor, the context and the cached campaigns that the static
     * methods use.
     */
    INSTANCE;

    /** Error code when the server can't be reached */
    public static final int ERROR_CONNECTION = -1;
    /** Error code when the server's answer can't be parsed or reports a failure */
    public static final int ERROR_PARSING = -2;

    /**
     * Used as both the connect and read timeout of each request and as the longest wait for device
     * info during registration; 15000 ms is 15 s.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * With one thread, no two requests overlap, and a task that blocks, such as registration
     * waiting for device info, delays every request queued after it; the thread is a daemon so it
     * does not keep the process alive.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "WarpRequests");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * True from the moment a registration is queued until its send returns, so repeated init calls
     * while one is pending queue no second registration.
     */
    private final AtomicBoolean mRegistering = new AtomicBoolean(false);
    private Context mContext;
    /**
     * Written only by getInbox's answer handler, on the worker thread.
     */
    private CampaignList mLastReceivedCampaigns;

    /**
     * Starts the SDK.
     */
    public static class Initializer {
        private final Context mInitContext;

        Initializer(Context context) {
            mInitContext = context;
        }

        /**
         * Keeps the application context and, when the device has no web id yet, registers it with
         * the server before any other request runs.
         */
        public void init() {
            // Stored first because register, send and the WarplyProperty and WarpUtils lookups all
            // read mContext.
            INSTANCE.mContext = mInitContext.getApplicationContext();
            if (TextUtils.isEmpty(WarpUtils.getWebId(INSTANCE.mContext))) {
                INSTANCE.register();
            } else {
                // With a web id already stored, the client is handed to the location receiver at
                // once; otherwise register does it after the server answers with a context.
                LocationChangedReceiver.wClient = INSTANCE;
            }
        }
    }

    /**
     * @return the initializer that starts the SDK with the context's application
     */
    public static Initializer getInitializer(Context context) {
        return new Initializer(context);
    }

    /**
     * @return the application context, null before the SDK is started
     */
    public static Context getWarplyContext() {
        return INSTANCE.mContext;
    }

    /**
     * @return the campaigns of the last inbox answer, null before the first
     */
    public CampaignList getLastReceivedCampaigns() {
        return mLastReceivedCampaigns;
    }

    /**
     * Fetches the inbox campaigns. When the request uses the cache and the same request was
     * answered less than its interval ago, the last list is answered instead.
     */
    public static void getInbox(WarplyInboxRequest request, final CallbackReceiver<CampaignList> receiver) {
        final WarplyPreferences preferences = new WarplyPreferences(INSTANCE.mContext);
        final String signature = request.getSignature();
        final CampaignList lastCampaigns = INSTANCE.mLastReceivedCampaigns;
        // The timestamp is kept per request signature, while the list is the single last one
        // received. Example: with an interval of 60000 ms and a timestamp 30000 ms old, the cached
        // list is answered; at 70000 ms old a new request is sent.
        if (request.isUseCache() && lastCampaigns != null
                && System.currentTimeMillis() - preferences.getInboxLastCachedTimeStamp(signature) < request.getCacheUpdateInterval()) {
            // Posted through the executor instead of called directly, so the receiver still runs
            // on the worker thread and after any requests queued earlier.
            INSTANCE.mExecutor.execute(() -> receiver.onSuccess(lastCampaigns));
            return;
        }
        postReceiveMicroappData("campaigns", request.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject context = result.optJSONObject("context");
                // The campaigns sit at context.MAPP_CAMPAIGNING; a missing context or array is
                // reported as ERROR_PARSING and leaves the cache and timestamp untouched.
                JSONArray campaigns = context == null ? null : context.optJSONArray("MAPP_CAMPAIGNING");
                if (campaigns == null) {
                    receiver.onFailure(ERROR_PARSING);
                    return;
                }
                // List and timestamp are stored before the receiver runs, so a getInbox call made
                // from inside onSuccess can already be served from the cache.
                INSTANCE.mLastReceivedCampaigns = new CampaignList(campaigns);
                preferences.saveInboxLastCachedTimeStamp(signature, System.currentTimeMillis());
                receiver.onSuccess(INSTANCE.mLastReceivedCampaigns);
            }

            @Override
            public void onFailure(int errorCode) {
                receiver.onFailure(errorCode);
            }
        });
    }

    /**
     * Sends data to a micro-app of the server; the receiver gets the whole answer.
     */
    public static void postReceiveMicroappData(String microappName, JSONObject data, CallbackReceiver<JSONObject> receiver) {
        // The body carries the data under the micro-app's name, and the user flag is false, so no
        // Authorization header is sent.
        INSTANCE.enqueue("POST", "/api/mobile/v2/" + INSTANCE.getAppUuid() + "/context/",
                wrap(microappName, data), false, receiver);
    }

    /**
     * Fetches the app's context (its application data) from the server.
     */
    public static void getContext(CallbackReceiver<JSONObject> receiver) {
        INSTANCE.enqueue("GET", "/api/mobile/v2/" + INSTANCE.getAppUuid() + "/context/", null, false, receiver);
    }

    /**
     * Sends data to a micro-app of the server on behalf of the signed-in consumer (the request
     * carries the consumer's access token); the receiver gets the whole answer.
     */
    public static void postReceiveUserData(String microappName, JSONObject data, CallbackReceiver<JSONObject> receiver) {
        // Same body as postReceiveMicroappData but a different path and the user flag, which makes
        // send add the stored access token as a Bearer header.
        INSTANCE.enqueue("POST", "/oauth/" + INSTANCE.getAppUuid() + "/context",
                wrap(microappName, data), true, receiver);
    }

    private static JSONObject wrap(String microappName, JSONObject data) {
        JSONObject body = new JSONObject();
        try {
            // putOpt adds nothing when data is null, leaving an empty object. Example:
            // wrap("campaigns", {"a":1}) gives {"campaigns":{"a":1}}.
            body.putOpt(microappName, data);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return body;
    }

    private String getAppUuid() {
        return WarplyProperty.getAppUuid(mContext);
    }

    private void enqueue(String method, String path, JSONObject body, boolean user, CallbackReceiver<JSONObject> receiver) {
        mExecutor.execute(() -> send(method, path, body, user, receiver));
    }

    private void register() {
        // Only the caller that flips the flag from false to true queues a registration; the others
        // return at once.
        if (!mRegistering.compareAndSet(false, true)) return;
        mExecutor.execute(() -> {
            final AtomicReference<JSONObject> params = new AtomicReference<>(new JSONObject());
            // The collector answers through a callback, so the latch turns it into a blocking wait
            // on the worker thread.
            final CountDownLatch collected = new CountDownLatch(1);
            new WarplyDeviceInfoCollector(mContext).getRegistrationParams(new SimpleCallbackReceiver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                    params.set(result);
                    collected.countDown();
                }

                @Override
                public void onFailure(int errorCode) {
                    collected.countDown();
                }
            });
            try {
                // After a timeout or an interruption the task goes on with whatever params holds,
                // which stays the empty object unless onSuccess already ran.
                collected.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                if (WarpConstants.DEBUG) e.printStackTrace();
            }
            // send is called directly, not queued, so it runs inside this task and every request
            // queued after init waits until the registration answer is handled.
            send("POST", "/api/mobile/v2/" + getAppUuid() + "/register/", params.get(), false, new CallbackReceiver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                    JSONObject context = result.optJSONObject("context");
                    // Web id and api key are saved only when the answer carries a context object;
                    // send reads them again on every request, so later requests carry the new
                    // values.
                    if (context != null) {
                        WarpUtils.setWebId(mContext, context.optString("web_id"));
                        WarpUtils.setApiKey(mContext, context.optString("api_key"));
                        LocationChangedReceiver.wClient = INSTANCE;
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    WarpUtils.log("Device registration failed with error " + errorCode);
                }
            });
            // Cleared only after send returns, on success and failure alike, so a later init that
            // still finds no web id can register again.
            mRegistering.set(false);
        });
    }

    /**
     * Runs one request on the worker thread and hands the answer to the receiver.
     */
    private void send(String method, String path, JSONObject body, boolean user, CallbackReceiver<JSONObject> receiver) {
        JSONObject answer;
        HttpURLConnection connection = null;
        try {
            // The base URL comes from the app's properties on each call; path already starts with
            // a slash.
            connection = (HttpURLConnection) new URL(WarplyProperty.getBaseUrl(mContext) + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("loyalty-web-id", WarpUtils.getWebId(mContext));
            connection.setRequestProperty("loyalty-api-key", WarpUtils.getApiKey(mContext));
            if (user) {
                // Only requests with the user flag carry the consumer's token, read from the
                // database on each call.
                connection.setRequestProperty("Authorization", "Bearer " + WarplyDBHelper.getInstance(mContext).getAuthValue("access_token"));
            }
            // GET requests pass a null body, so no output stream is opened for them.
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request if needed and blocks until the status line arrives
            // or the read timeout ends.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                WarpUtils.log(method + " " + path + " failed with HTTP " + status);
                // A non-2xx status is passed on as the error code itself, so receivers see
                // positive HTTP codes beside the negative ERROR_ codes; the finally block still
                // disconnects.
                receiver.onFailure(status);
                return;
            }
            // Parsed inside the try so malformed text maps to ERROR_PARSING; the receiver is
            // called after the finally, so an exception thrown by its onSuccess is not caught as a
            // network or parsing error.
            answer = new JSONObject(read(connection.getInputStream()));
        } catch (IOException e) {
            WarpUtils.log(method + " " + path + " could not reach the server", e);
            receiver.onFailure(ERROR_CONNECTION);
            return;
        } catch (JSONException e) {
            WarpUtils.log(method + " " + path + " answered no JSON", e);
            receiver.onFailure(ERROR_PARSING);
            return;
        } finally {
            if (connection != null) connection.disconnect();
        }
        // A 2xx answer counts as success only when its status field is 1; a missing field reads as
        // 0 and is reported as ERROR_PARSING.
        if (answer.optInt("status") == 1) {
            receiver.onSuccess(answer);
        } else {
            receiver.onFailure(ERROR_PARSING);
        }
    }

    private static String read(InputStream in) throws IOException {
        // try-with-resources closes the connection's stream whether reading ends normally or
        // throws.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // All bytes are gathered before decoding, so a UTF-8 character split across two
            // 4096-byte reads is still decoded whole.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
