/*
 * Wraps a Dexter multi-permission request so that it starts only once the app is in the
 * foreground. The constructor keeps the context weakly, along with the optional callback and the
 * permission list, and starts a dedicated HandlerThread. requestNeeded checks each permission
 * through hasPermission. requestPermissions builds the Dexter request and posts a task to that
 * thread. The task polls the shared preferences every five seconds until the app reports
 * foreground, then calls check on the same thread. Results reach the callback only when one was
 * supplied.
 */
package ly.warp.sdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.List;

import ly.warp.sdk.Warply;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterBuilder;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

public class PermissionsUtil {

    /**
     * interface to return callbacks to the caller of the request
     **/
    public interface PermissionCallback {

        /**
         * called when all requested permissions were granted
         */
        void onPermissionsGranted();

        /**
         * called when any of the requested permissions were denied
         */
        void onPermissionDenied(List<PermissionDeniedResponse> deniedResponses);

        /**
         * called when an error occurred during the permission request
         */
        void onError(DexterError error);
    }

    public static final String PERMISSION_LOCATION_FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    public static final String PERMISSION_LOCATION_COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    public static final String PERMISSION_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;
    /**
     * getBluetoothMac in WarplyDeviceInfoCollector checks this permission before reading the
     * adapter address.
     */
    public static final String SAFE_PERMISSION_BLUETOOTH = Manifest.permission.BLUETOOTH;

    /**
     * Milliseconds between foreground polls in requestPermissions, so the check starts up to 5 s
     * after the app comes to the foreground.
     */
    private static final int SLEEP_TIME = 5000;

    /**
     * One shared empty array stands in for a null list, so loops and the Dexter request see zero
     * permissions instead of null.
     */
    private static final String[] NO_PERMISSIONS = new String[0];

    /**
     * Held weakly so a pending request does not keep an Activity alive; get() may return null once
     * the context has been collected.
     */
    private WeakReference<Context> context;

    private PermissionCallback callback;

    private String[] requestedPerms;

    private Handler handler;

    public PermissionsUtil(@NonNull Context context, @Nullable PermissionCallback callback, @Nullable String... permissions) {
        this.context = new WeakReference<>(context);
        this.callback = callback;
        this.requestedPerms = permissions;

        // Null only when the caller passes an explicit null array; passing no varargs already
        // yields an empty array.
        if (this.requestedPerms == null) {
            this.requestedPerms = PermissionsUtil.NO_PERMISSIONS;
        }

        // Each instance starts its own named thread, and the posted permission check runs and
        // blocks on it.
        HandlerThread handlerThread = new HandlerThread("PermissionsUtil");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Returns true as soon as at least one listed permission is not granted; an empty list yields
     * false.
     */
    public boolean requestNeeded() {
        boolean requestNeeded = false;
        for (String p : requestedPerms) {
            if (!hasPermission(context.get(), p)) requestNeeded = true;
        }
        return requestNeeded;
    }


    /**
     * Field initializers run before the constructor body, so this reads the SDK's own context from
     * Warply rather than the constructor argument.
     */
    private WarplyPreferences prefs = new WarplyPreferences(Warply.getWarplyContext());

    public static boolean hasPermission(Context con, String permission) {
        // Goes through ContextCompat, so the same call works on every API level, including those
        // where permissions are granted at install.
        return ContextCompat.checkSelfPermission(con, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * start the permission check
     */
    public void requestPermissions() {
        // The builder is only configured here; nothing is asked until check runs in the posted
        // task. onSameThread makes Dexter deliver the listener calls on the thread that calls
        // check, which is the handler thread.
        final DexterBuilder builder = Dexter.withContext(context.get())
                .withPermissions(requestedPerms)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // With a null callback, as WarplyDeviceInfoCollector passes, the report is
                        // dropped.
                        if (callback != null) {
                            if (report.areAllPermissionsGranted()) {
                                callback.onPermissionsGranted();
                            } else {
                                // A partial grant also lands here, with only the refused
                                // permissions in the list.
                                callback.onPermissionDenied(report.getDeniedPermissionResponses());
                            }
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues straight to the system dialog without showing any rationale
                        // UI.
                        token.continuePermissionRequest();
                    }
                })
                .withErrorListener(new PermissionRequestErrorListener() {
                    @Override
                    public void onError(DexterError error) {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }
                })
                .onSameThread();

        // Posting to the background looper keeps the caller's thread free while the loop below
        // sleeps.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Wait until the app is in the foreground before starting the check
                while (!prefs.isForeground()) {
                    // An interrupt is swallowed, so it does not end the wait; the loop keeps
                    // polling until isForeground returns true.
                    try {
                        Thread.sleep(SLEEP_TIME);
                    } catch (InterruptedException e) {
                        // Nothing to do
                    }
                }
                // Runs on the handler thread because the request was built with onSameThread.
                builder.check();
            }
        });
    }

}
