/*
 * A WebView set up for campaign pages, with JavaScript, DOM storage, databases, geolocation and
 * zoom turned on, a transparent background and a script bridge that lets the page share text. Link
 * clicks go through WarplyWebViewClient. It offers each URL first to an optional handler class
 * named in the app properties, then to one given through setWarplyUrlHandler, and then turns tel,
 * sms, mailto and store links into Android intents. Those intents are logged as analytics events
 * tagged with the session UUID. loadWarpSessionUUID stores that UUID and loads the session page,
 * and loadWarpUrl adds the loyalty-web-id header to each load it starts.
 */
package ly.warp.sdk.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ly.warp.sdk.R;
import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.WarplyUrlHandler;
import ly.warp.sdk.utils.constants.WarpConstants;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WarpView extends WebView{

    /**
     * Receives each progress value, from 0 to 100, that the chrome client reports while a page
     * loads.
     */
    public interface ProgressChangeListener {
        void onProgressChanged(WebView view, int newProgress);
    }

    private static final String URL_ACTION_TEL = "tel";
    private static final String URL_ACTION_SMS = "sms";
    private static final String URL_ACTION_RSMS = "rsms";
    private static final String URL_ACTION_MAIL = "mailto";
    private static final String URL_ACTION_MARKET = "market";//market://  app download
    /**
     * market matches the store app scheme; this authority catches the same store links when they
     * are given as web URLs.
     */
    private static final String URL_ACTION_MARKET_AUTHORITY = "play.google.com";
    private ProgressChangeListener mProgressListener;

    /**
     * Built by reflection from the class name in the app properties; it is checked before
     * mInternalUrlHandler, so it wins for any URL both can handle.
     */
    private WarplyUrlHandler mExternalUrlHandler;
    /**
     * Supplied by the host through setWarplyUrlHandler; it only sees URLs the external handler
     * declined.
     */
    private WarplyUrlHandler mInternalUrlHandler;
    /**
     * Set only by loadWarpSessionUUID and kept after later loadWarpUrl calls; while it is null,
     * putOpt skips the session_uuid key in the analytics metadata.
     */
    private String sessionUUID;

    public WarpView(Context context) {
        // Passes null attributes so that init runs once, through the two-argument constructor.
        this(context, null);
    }

    public WarpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WarpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        setFadingEdgeLength(0);
        
        WebSettings settings = getSettings();
        settings.setAppCacheEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        // The geolocation permission store needs a writable path, so the app cache directory is
        // used.
        settings.setGeolocationDatabasePath(getContext().getCacheDir().getAbsolutePath());
        settings.setGeolocationEnabled(true);
        settings.setBuiltInZoomControls(true);

        // Register the JavaScript interface under the name "Cosmote"
        addJavascriptInterface(new JSInterface(), "Cosmote");

        // Transparent, so the hosting layout shows through until the page paints its own
        // background.
        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));

        setWebViewClient(new WarplyWebViewClient());
        setWebChromeClient(new WarplyWebChromeClient());
        // Remote debugging of page contents is enabled only on API 19 and up, where the call
        // exists, and only when the app is built debuggable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //check if debug flag has been set in AndroidManifest
            if(0 != (getContext().getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // Runs last; a failed handler lookup only logs a warning, so the view still works without
        // an external handler.
        initCustomActionHandler();
    }

    private void initCustomActionHandler() {
        String actionHandlerName = WarplyProperty.getWebActionListenerClassName(getContext());
        if(TextUtils.isEmpty(actionHandlerName)) {
            return;
        }

        // A leading dot is resolved against the app package, e.g. .MyHandler in package
        // com.example becomes com.example.MyHandler.
        if(actionHandlerName.startsWith(".")) {
            actionHandlerName = getContext().getPackageName().concat(actionHandlerName);
        }

        // The class needs an accessible no-argument constructor; each of the four caught failures
        // logs a warning and leaves mExternalUrlHandler null.
        try {
            Class<?> cls = Class.forName(actionHandlerName);
            mExternalUrlHandler = (WarplyUrlHandler) cls.newInstance();
        } catch (ClassNotFoundException e) {
            WarpUtils.warn("Warply action handler class was not found", e);
        } catch (ClassCastException e) {
            WarpUtils.warn("Warply action handler does not implement the correct interface", e);
        } catch (InstantiationException e) {
            WarpUtils.warn("Warply action handler could not be instantiated, maybe missing default constructor", e);
        } catch (IllegalAccessException e) {
            WarpUtils.warn("Warply action handler could not be accessed", e);
        }
    }

    /**
     * Handles Tel: Urls
     *
     * @param uri the uri that is passed to this webview
     */
    private void actionTel(Uri uri) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call; if
        // no app accepts the intent, the inner logging block is skipped, so nothing is logged.
        try {
            // tel:tel_number
            getContext().startActivity(new Intent(Intent.ACTION_DIAL).setData(uri));

            try {
                // log event
                JSONObject metadata = new JSONObject();
                // session_uuid - String
                metadata.putOpt("session_uuid", sessionUUID);
                // result - Array of Strings
                JSONArray results = new JSONArray("[\"call_clicked\"]");
                metadata.putOpt("result", results);

                WarplyAnalyticsManager.logUrgentEvent("TEL",
                        "NB_CUSTOM_ACTION", metadata);


            } catch (JSONException e) {
                // this can only happen in development
                if(WarpConstants.DEBUG){
                    e.printStackTrace();
                }
            }

        } catch (ActivityNotFoundException e) {
            if(WarpConstants.DEBUG){
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles RSMS: Urls
     *
     * @param uri the uri that is passed to this webview
     */
    private void actionRSMS(Uri uri) {
        // rsms://rsms_service_number&body=sms_message
        WarpUtils.log(uri.toString());
    }

    /**
     * Handles SMS: Urls
     *
     * @param uri the uri that is passed to this webview
     */
    private void actionSMS(Uri uri) {
        // sms:sms_number?body=sms_message
        String content = uri.getHost();
        if (content == null) // sms:sms_number has no host: the number stands before the query
            content = uri.getSchemeSpecificPart().split("\\?")[0];

        // A missing body becomes an empty string, so the sms_body extra is always present.
        String message = splitQuery(uri).get("body");
        if (message == null)
            message = "";

        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // Rebuilds a bare sms: URI holding only the number; the message travels in the
            // sms_body extra, not in the query.
            i.setData(Uri.parse("sms:" + content));
            i.putExtra("sms_body", message);
            getContext().startActivity(i);

            try {
                // log event
                JSONObject metadata = new JSONObject();
                // session_uuid - String
                metadata.putOpt("session_uuid", sessionUUID);
                // result - Array of Strings
                JSONArray results = new JSONArray("[\"sms_prompt_clicked\"]");
                metadata.putOpt("result", results);

                WarpUtils.log(metadata.toString());
                WarplyAnalyticsManager.logUrgentEvent("SMS",
                        "NB_CUSTOM_ACTION", metadata);

            } catch (JSONException e) {
                WarpUtils.log(e.toString());
            }

        } catch (ActivityNotFoundException e) {

            if(WarpConstants.DEBUG){
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles MAIL TO: Urls
     *
     * @param uri the uri that is passed to this webview
     */
    private void actionMail(Uri uri) {
        // mailto:someone@example.com?subject=Hi%20there
        // &body=It%27s%20me
        Map<String, String> data = splitQuery(uri);
        // Everything before ? is the recipient list, e.g. mailto:first,second?subject=Hi gives
        // first,second, which is later split on commas into the EXTRA_EMAIL array.
        String recipients = uri.getSchemeSpecificPart().split("\\?")[0];

        String subject = data.get("subject");
        if (subject == null)
            subject = "";

        String message = data.get("body");
        if (message == null)
            message = "";

        try {

            Intent i = new Intent(Intent.ACTION_SEND);

            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_TEXT, message);
            // With no recipients, EXTRA_EMAIL is left unset and the receiving app opens with no
            // address filled in.
            if (!recipients.isEmpty())
                i.putExtra(Intent.EXTRA_EMAIL, recipients.split(","));

            i.setData(Uri.parse("mailto:"));
            i.setType("text/plain");


            getContext().startActivity(i);

            try {
                // log event
                JSONObject metadata = new JSONObject();
                // session_uuid - String
                metadata.putOpt("session_uuid", sessionUUID);

                // result - Array of Strings
                JSONArray results = new JSONArray("[\"mailto_prompt_clicked\"]");
                metadata.putOpt("result", results);

                WarpUtils.log(metadata.toString());
                WarplyAnalyticsManager.logUrgentEvent("MAIL_TO",
                        "NB_CUSTOM_ACTION", metadata);

            } catch (JSONException e) {
                WarpUtils.log(e.toString());
            }

        } catch (ActivityNotFoundException e) {
            if(WarpConstants.DEBUG){
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles market: urls and play.google.com urls
     *
     * @param uri the uri that is passed to this webview
     */
    private void actionMarket(Uri uri) {
        // The URI is passed on unchanged, so both market: links and web store links open in
        // whichever app claims them; unlike the other actions, the event also records the full
        // URL.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(uri);
            getContext().startActivity(i);

            try {
                // log event
                JSONObject metadata = new JSONObject();

                // result - Array of Strings
                JSONArray results = new JSONArray("[\"PLAYSTORE\"]");
                metadata.putOpt("result", results);


                // session_uuid - String
                metadata.putOpt("session_uuid", sessionUUID);
                // url - String
                metadata.putOpt("url", uri.toString());

                WarplyAnalyticsManager.logUrgentEvent("APP_DOWNLOAD",
                        "NB_CUSTOM_ACTION", metadata);

            } catch (JSONException e) {
                // this can only happen in development
                if(WarpConstants.DEBUG){
                    e.printStackTrace();
                }
            }



        } catch (ActivityNotFoundException e) {
            if(WarpConstants.DEBUG){
                e.printStackTrace();
            }
        }
    }

    /**
     * Splits the raw query on & and each pair at its first =, URL-decoding both sides as UTF-8,
     * where + becomes a space. Empty pairs and pairs without = are dropped, and a repeated key
     * keeps its last value. Example: body=a%20b&x&body=c gives {body=c}, and a=b=c gives key a
     * with value b=c.
     */
    private Map<String, String> splitQuery(Uri url) {
        Map<String, String> queryPairs = new LinkedHashMap<String, String>();
        String query = url.getEncodedQuery();
        if (query == null) {
            return queryPairs;
        }
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            if (TextUtils.isEmpty(pair)) {
                continue;
            }
            int idx = pair.indexOf("=");
            if (idx == -1)
                continue;

            try {
                queryPairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
                        URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a standard charset on the platform, so this branch is not expected to
                // run.
                if(WarpConstants.DEBUG){
                    e.printStackTrace();
                }
            }
        }

        return queryPairs;
    }


    /**
     * Handles page navigation; onReceivedError and onPageFinished work together so that a failed
     * page is replaced by a blank one and the history is dropped.
     */
    private class WarplyWebViewClient extends WebViewClient {
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            WarpUtils.log("Error " + errorCode + " loading url " + failingUrl);
            WarpUtils.log("Error description " + description);

            // From API 18 the failed page is replaced by loading about:blank, and older versions
            // use clearView; the blank load then reaches onPageFinished, which clears history so
            // Back does not return to the failed URL.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                WarpView.this.loadUrl("about:blank");
            }else{
                WarpView.this.clearView();
            }

            // Shows the WebView's own error description to the user.
            Toast.makeText(getContext(), description, Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Defers to WebViewClient, whose default handling cancels the load on an SSL error.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Uses contains rather than equals, so any URL that holds about:blank clears the
            // history.
            if (url.contains("about:blank")) {
                WarpView.this.clearHistory();
            }
        }

        public boolean shouldOverrideUrlLoading(WebView view, String strUrl) {
            if(mExternalUrlHandler != null && mExternalUrlHandler.canHandleUrl(strUrl)) {
                mExternalUrlHandler.handleUrl(getContext(), strUrl);
                return true;
            }

            if(mInternalUrlHandler != null && mInternalUrlHandler.canHandleUrl(strUrl)) {
                mInternalUrlHandler.handleUrl(getContext(), strUrl);
                return true;
            }

            Uri uri = Uri.parse(strUrl);
            String scheme = uri.getScheme();
            String authority = uri.getAuthority();

            // A URL with no scheme, such as a relative path, loads normally.
            if (scheme == null) { //continue as normal
                return false;
            } else if (scheme.equalsIgnoreCase(URL_ACTION_TEL)) {
                actionTel(uri);
                return true;
            } else if (scheme.equalsIgnoreCase(URL_ACTION_RSMS)) {
                actionRSMS(uri);
                return true;
            } else if (scheme.equalsIgnoreCase(URL_ACTION_SMS)) {
                actionSMS(uri);
                return true;
            } else if (scheme.equalsIgnoreCase(URL_ACTION_MAIL)) {
                actionMail(uri);
                return true;
            } else if (scheme.equals(URL_ACTION_MARKET)) {
                actionMarket(uri);
                return true;
            } else if (authority != null && authority.equalsIgnoreCase(URL_ACTION_MARKET_AUTHORITY)) {
                actionMarket(uri);
                return true;
            }else if(scheme.equals(WarplyProperty.getDlUrlScheme(Warply.getWarplyContext()))){
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }

            // continue as normal
            return false;
        }
    }

    private class WarplyWebChromeClient extends WebChromeClient {
        /**
         * Allow, deny and cancel each invoke the callback once, so the page's geolocation request
         * never stays pending; the prompt names the requesting origin.
         */
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            // The user decides for each page that asks; the answer is not kept
            new AlertDialog.Builder(getContext())
                    .setMessage(getContext().getString(R.string.web_location_prompt, origin))
                    .setPositiveButton(R.string.web_location_allow, (dialog, which) -> callback.invoke(origin, true, false))
                    .setNegativeButton(R.string.web_location_deny, (dialog, which) -> callback.invoke(origin, false, false))
                    .setOnCancelListener(dialog -> callback.invoke(origin, false, false))
                    .show();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The listener is optional and can be replaced or cleared at any time through
            // setProgressChangeListener.
            if(mProgressListener != null) {
                mProgressListener.onProgressChanged(view, newProgress);
            }
        }
    }

    public void setProgressChangeListener(ProgressChangeListener listener) {
        mProgressListener = listener;
    }

    /**
     * Replaces any earlier internal handler; passing null turns it off.
     */
    public void setWarplyUrlHandler(WarplyUrlHandler warplyUrlHandler) {
        mInternalUrlHandler = warplyUrlHandler;
    }

    /**
     * A null or empty UUID is ignored, which leaves both the page and the stored UUID unchanged.
     * Example: base URL B and UUID abc load B/api/session/abc.
     */
    public void loadWarpSessionUUID(String sessionUUID) {
        if(!TextUtils.isEmpty(sessionUUID)) {
            this.sessionUUID = sessionUUID;
            loadWarpUrl(WarplyProperty.getBaseUrl(getContext()) + "/api/session/" + sessionUUID);
        }
    }

    /**
     * Extra headers apply only to the load started here; links the user follows inside the page
     * are loaded by WebView without loyalty-web-id.
     */
    public void loadWarpUrl(String warpUrl) {
        if(!TextUtils.isEmpty(warpUrl)) {
            WarpUtils.log("URL Loading: " + warpUrl);
            WarpUtils.log("Header: loyalty-web-id:" + WarpUtils.getWebId(getContext()));
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("loyalty-web-id",WarpUtils.getWebId(this.getContext()));
            loadUrl(warpUrl,extraHeaders);
        }
    }

    /**
     * @return The last known SessionUUID
     */
    public String getLastSessionUUID() {
        // Null until loadWarpSessionUUID receives a non-empty UUID.
        return sessionUUID;
    }

    /** Lets the page share text through the system chooser **/
    public class JSInterface {

        @JavascriptInterface
        public void sendMessage(String content){

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, content);

            getContext().startActivity(Intent.createChooser(sendIntent,"Άνοιγμα με"));
        }

    }


}
