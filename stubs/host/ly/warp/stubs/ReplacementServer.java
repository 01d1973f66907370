/*
 * A small working replacement for the SDK's server, for the tests and the start example.
 * The real server can't be had; this one speaks the same URLs and JSON shapes, answers from a
 * JSON data file given at start (campaigns, couponsets, consumers with their tokens and coupons,
 * application_data location settings, geofence POIs) and keeps and prints every analytics event
 * and tracked location it is sent. Plain Java: JDK com.sun.net.httpserver and org.json.
 */
package ly.warp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** HTTP server on 127.0.0.1 answering the SDK's requests from its data file (see the top comment). */
public class ReplacementServer {

    private static final Pattern REGISTER = Pattern.compile("/api/mobile/v2/[^/]+/register/?");
    private static final Pattern CONTEXT = Pattern.compile("/api/mobile/v2/[^/]+/context/?");
    private static final Pattern OAUTH = Pattern.compile("/oauth/[^/]+/context/?");
    private static final Pattern SESSION = Pattern.compile("/api/session/([^/]+)/?");
    private static final Pattern PAGE = Pattern.compile("/campaigns/[^/]+\\.html");
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final String HTML_TYPE = "text/html; charset=utf-8";

    private final JSONObject mData;
    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(4);
    private final Map<String, String> mDevices = new ConcurrentHashMap<>(); // web id -> api key
    private final List<JSONObject> mEvents = new CopyOnWriteArrayList<>();
    private final List<JSONObject> mLocations = new CopyOnWriteArrayList<>();

    /** An answer other than 200, with its HTTP status. */
    private static class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int mStatus;

        HttpError(int status, String message) { super(message); mStatus = status; }
    }

    /**
     * Loads the JSON data file, binds 127.0.0.1:port (0 = any free port) and starts serving.
     *
     * @param port     the port to listen on, 0 for any free one
     * @param dataFile the JSON data file the answers come from
     * @throws IOException if the file can't be read or parsed, or the port can't be bound
     */
    public ReplacementServer(int port, File dataFile) throws IOException {
        try {
            mData = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Bad data file " + dataFile, e);
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /** @return the port the server listens on */
    public int getPort() { return mServer.getAddress().getPort(); }

    /** Stops the server and its threads. */
    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** @return the loaded data file */
    public JSONObject getData() { return mData; }

    /** @return a copy of every inapp_analytics payload received, in order */
    public List<JSONObject> getEvents() { return new ArrayList<>(mEvents); }

    /** @return a copy of every geofencing tracking payload received, in order */
    public List<JSONObject> getLocations() { return new ArrayList<>(mLocations); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Matcher session = SESSION.matcher(path);
            if (REGISTER.matcher(path).matches()) {
                requireMethod(ex, "POST");
                readJson(ex);
                String webId = newId(), apiKey = newId();
                mDevices.put(webId, apiKey);
                send(ex, 200, JSON_TYPE, answer("context", new JSONObject().put("web_id", webId).put("api_key", apiKey)));
            } else if (CONTEXT.matcher(path).matches()) {
                checkDevice(ex, true);
                JSONObject ctx;
                if ("GET".equals(ex.getRequestMethod())) {
                    ctx = new JSONObject().put("application_data", mData.getJSONObject("application_data"));
                } else {
                    requireMethod(ex, "POST");
                    ctx = microapp(ex, readJson(ex));
                }
                send(ex, 200, JSON_TYPE, answer("context", ctx));
            } else if (OAUTH.matcher(path).matches()) {
                requireMethod(ex, "POST");
                checkDevice(ex, true);
                send(ex, 200, JSON_TYPE, userData(consumerOf(ex), readJson(ex)));
            } else if (session.matches()) {
                requireMethod(ex, "GET");
                checkDevice(ex, false);
                send(ex, 200, HTML_TYPE, page(campaignWith("session_uuid", session.group(1))));
            } else if (PAGE.matcher(path).matches()) {
                requireMethod(ex, "GET");
                checkDevice(ex, false);
                send(ex, 200, HTML_TYPE, page(campaignWith("index_url", path)));
            } else {
                throw new HttpError(404, "No such page " + path);
            }
        } catch (HttpError | JSONException e) { // a JSONException here is a payload missing a field
            int status = e instanceof HttpError ? ((HttpError) e).mStatus : 400;
            send(ex, status, JSON_TYPE, "{\"status\":0,\"error\":" + JSONObject.quote(e.getMessage()) + "}");
        } finally {
            ex.close();
        }
    }

    /** Answers a microapp's request to the context URL. */
    private JSONObject microapp(HttpExchange ex, JSONObject body) throws JSONException, HttpError {
        String name = microappName(body);
        JSONObject payload = body.getJSONObject(name);
        String action = payload.optString("action");
        if ("campaigns".equals(name)) {
            JSONArray campaigns = new JSONArray(), all = mData.getJSONArray("campaigns");
            for (int i = 0; i < all.length(); i++) {
                JSONObject campaign = new JSONObject(all.getJSONObject(i).toString());
                campaigns.put(campaign.put("index_url", "http://" + host(ex) + campaign.getString("index_url")));
            }
            return new JSONObject().put("MAPP_CAMPAIGNING", campaigns);
        } else if ("coupon".equals(name) && "retrieve_multilingual".equals(action)) {
            return new JSONObject().put("MAPP_COUPON", new JSONArray(where("couponsets", "language", payload.optString("language"))));
        } else if ("geofencing".equals(name) && "get_pois".equals(action)) {
            return new JSONObject().put("MAPP_GEOFENCING", mData.getJSONArray("pois"));
        } else if ("geofencing".equals(name) && "tracking".equals(action)) {
            String point = payload.getDouble("lat") + "," + payload.getDouble("lon");
            mLocations.add(payload);
            System.out.println("LOCATION " + point);
            return new JSONObject();
        } else if ("inapp_analytics".equals(name)) {
            mEvents.add(payload);
            System.out.println("EVENT " + payload);
            return new JSONObject();
        } else if ("coupon".equals(name) || "geofencing".equals(name)) {
            throw new HttpError(400, "Unknown action " + action + " of " + name);
        }
        throw new HttpError(404, "Unknown microapp " + name);
    }

    /** Answers a request to the oauth context URL: the signed-in consumer's own details (never tokens) or coupons. */
    private String userData(JSONObject consumer, JSONObject body) throws JSONException, HttpError {
        String name = microappName(body);
        JSONObject payload = body.getJSONObject(name);
        Object result;
        if ("consumer_data".equals(name)
                && "handle_user_details".equals(payload.optString("action")) && "get".equals(payload.optString("process"))) {
            result = new JSONObject().put("uuid", consumer.getString("uuid"))
                    .put("firstname", consumer.getString("firstname")).put("lastname", consumer.getString("lastname"));
        } else if ("coupon".equals(name) && "user_coupons".equals(payload.optString("action"))) {
            result = consumer.has("coupons") ? consumer.getJSONArray("coupons") : new JSONArray();
        } else if ("consumer_data".equals(name) || "coupon".equals(name)) {
            throw new HttpError(400, "Unknown action of " + name);
        } else {
            throw new HttpError(404, "Unknown microapp " + name);
        }
        return new JSONObject().put("status", 1).put("result", result).toString();
    }

    /** Refuses (403) a device that is not registered; with needKey, its api key must match too. */
    private void checkDevice(HttpExchange ex, boolean needKey) throws HttpError {
        String webId = ex.getRequestHeaders().getFirst("loyalty-web-id");
        String apiKey = webId == null ? null : mDevices.get(webId);
        if (apiKey == null || (needKey && !apiKey.equals(ex.getRequestHeaders().getFirst("loyalty-api-key")))) {
            throw new HttpError(403, "Unregistered device");
        }
    }

    /** @return the consumer whose access token the request's Bearer header carries, else 401 */
    private JSONObject consumerOf(HttpExchange ex) throws JSONException, HttpError {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        List<JSONObject> found = auth == null || !auth.startsWith("Bearer ") ? List.of()
                : where("consumers", "access_token", auth.substring(7).trim());
        if (found.isEmpty()) throw new HttpError(401, "Unknown token");
        return found.get(0);
    }

    private JSONObject campaignWith(String key, String value) throws JSONException, HttpError {
        List<JSONObject> found = where("campaigns", key, value);
        if (found.isEmpty()) throw new HttpError(404, "No campaign with " + key + " " + value);
        return found.get(0);
    }

    /** @return the objects of the data's array whose key has the value */
    private List<JSONObject> where(String array, String key, String value) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = mData.getJSONArray(array);
        for (int i = 0; i < all.length(); i++) {
            if (value.equals(all.getJSONObject(i).optString(key))) found.add(all.getJSONObject(i));
        }
        return found;
    }

    private static String page(JSONObject campaign) {
        String title = escape(campaign.optString("title"));
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + escape(campaign.optString("subtitle")) + "</p></body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String microappName(JSONObject body) throws HttpError {
        if (body.length() != 1 || body.optJSONObject(body.keys().next()) == null) {
            throw new HttpError(400, "Body must be {\"<microapp>\": {...}}");
        }
        return body.keys().next();
    }

    private static String answer(String key, JSONObject value) throws JSONException {
        return new JSONObject().put("status", 1).put(key, value).toString();
    }

    private String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host != null ? host : "127.0.0.1:" + getPort();
    }

    private static String newId() { return UUID.randomUUID().toString().replace("-", ""); }

    private static void requireMethod(HttpExchange ex, String method) throws HttpError {
        if (!method.equals(ex.getRequestMethod())) throw new HttpError(405, "Use " + method);
    }

    private static JSONObject readJson(HttpExchange ex) throws IOException, HttpError {
        try {
            return new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new HttpError(400, "Bad JSON: " + e.getMessage());
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** Runs the server until killed. @param args port and data file */
    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("Usage: ReplacementServer <port> <dataFile>");
            System.exit(2);
        }
        try {
            System.out.println("ReplacementServer listening on 127.0.0.1:"
                    + new ReplacementServer(Integer.parseInt(args[0]), new File(args[1])).getPort());
        } catch (IOException e) {
            System.err.println("ReplacementServer could not start: " + e);
            System.exit(1);
        }
    }
}
