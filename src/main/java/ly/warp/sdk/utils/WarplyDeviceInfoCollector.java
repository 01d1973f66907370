/*
 * Gathers device, carrier, advertising and install details into JSON for the SDK. The constructor,
 * when given an Activity, also asks for READ_PHONE_STATE through PermissionsUtil without a
 * callback. collectToJson and getRegistrationParams each start a new thread. Each chooses a Google
 * or a Huawei branch by whether an enabled com.android.vending package exists, fills a JSONObject
 * from the private getters, and then calls onSuccess on that thread. getUniqueDeviceId derives a
 * stable SHA-256 id from build properties, the serial and the Android id. getInstalledPackages
 * lists launchable apps, with an optional filter.
 */
package ly.warp.sdk.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WarplyDeviceInfoCollector {

    /**
     * Used for system services, the package manager and the permission checks; it may be an
     * Activity or another Context.
     */
    private final Context mContext;

    public WarplyDeviceInfoCollector(Context context) {
        this.mContext = context;
        // Only an Activity triggers the phone-state request; with any other context no prompt is
        // raised, and getImei returns "-" until the permission is granted elsewhere.
        if (mContext instanceof Activity) {
            PermissionsUtil pu = new PermissionsUtil(mContext, null, Manifest.permission.READ_PHONE_STATE);
            pu.requestPermissions();
        }
    }

    /**
     * Builds the full device payload on a background thread and passes it to callback.onSuccess.
     */
    public void collectToJson(final SimpleCallbackReceiver<JSONObject> callback) {
        final JSONObject jObj = new JSONObject();

        new Thread(() -> {
            if (!Thread.currentThread().isInterrupted()) {
                // A missing or disabled com.android.vending package selects the Huawei branch,
                // because isPackageInstalled returns the enabled flag.
                if (isPackageInstalled("com.android.vending", mContext.getPackageManager())) {
                    try {
                        jObj.putOpt("platform", "android");
                        jObj.putOpt("vendor", "google");
                        jObj.putOpt("development", isInDevelopmentMode());
                        jObj.putOpt("carrier_name", getCarrierName());
                        jObj.putOpt("registration_gcm", getRegistrationGCM());
                        // putOpt skips null values, so when getAndroidDeviceId returns null this
                        // key is absent from the payload.
                        jObj.putOpt("absolute_android_device_id", getAndroidDeviceId());
                        jObj.putOpt("android_device_id", getHardwareId());
                        // Same value as unique_device_id below; getUniqueDeviceId is
                        // deterministic, so both keys carry the same string.
                        jObj.putOpt("android_device_id_new", getUniqueDeviceId());
                        jObj.putOpt("manufacturer", getDeviceManufacturer());
                        jObj.putOpt("android_phone_model", getDeviceModel());
                        jObj.putOpt("android_os_version", getOsVersion());
                        jObj.putOpt("android_os_api_level", getAndroidSDKVersion());
                        jObj.putOpt("android_device", getDeviceName());
                        jObj.putOpt("screen_resolution", getDisplayWidth() + "x" + getDisplayHeight());
                        // Null when the Google client cannot supply info, in which case both ad
                        // keys fall back to an empty string.
                        GoogleAdInfoClient.GoogleAdInfo info = GoogleAdInfoClient.getGoogleAdvertisingInfo(mContext);
                        jObj.putOpt("advertising_id", info != null ? info.getId(): "");
                        // A boolean when info exists and an empty string otherwise; the Huawei
                        // branch never adds this key.
                        jObj.putOpt("opt_out_of_interest_based_ads_enabled", info != null ? info.isLimitAdTrackingEnabled(): "");
                        jObj.putOpt("unique_device_id", getUniqueDeviceId());
                        jObj.putOpt("os_version", getOsVersion());
                    } catch (JSONException e) {
                        WarpUtils.log("************* WARPLY Warning ********************");
                        WarpUtils.log("Problem when creating Device Info JSON", e);
                        WarpUtils.log("*************************************************");
                    }
                }else {
                    try {
                        jObj.putOpt("platform", "android");
                        jObj.putOpt("vendor", "huawei");
                        jObj.putOpt("development", isInDevelopmentMode());
                        jObj.putOpt("carrier_name", getCarrierName());
                        jObj.putOpt("registration_gcm", getRegistrationGCM());
                        jObj.putOpt("absolute_android_device_id", getAndroidDeviceId());
                        jObj.putOpt("android_device_id", getHardwareId());
                        jObj.putOpt("android_device_id_new", getUniqueDeviceId());
                        jObj.putOpt("manufacturer", getDeviceManufacturer());
                        jObj.putOpt("android_phone_model", getDeviceModel());
                        jObj.putOpt("android_os_version", getOsVersion());
                        jObj.putOpt("android_os_api_level", getAndroidSDKVersion());
                        jObj.putOpt("android_device", getDeviceName());
                        jObj.putOpt("screen_resolution", getDisplayWidth() + "x" + getDisplayHeight());
                        // Null when Huawei's client throws IOException, leaving advertising_id
                        // empty.
                        AdvertisingIdClient.Info info = getHuaweiAdvertisingInfo();
                        jObj.putOpt("advertising_id", info != null ? info.getId(): "");
                        jObj.putOpt("unique_device_id", getUniqueDeviceId());
                        jObj.putOpt("os_version", getOsVersion());
                    } catch (JSONException e) {
                        WarpUtils.log("************* WARPLY Warning ********************");
                        WarpUtils.log("Problem when creating Device Info JSON", e);
                        WarpUtils.log("*************************************************");
                    }
                }
            }
            // Runs whether or not the branch above ran or failed, so callers always get an object,
            // on this worker thread rather than the main thread.
            callback.onSuccess(jObj);
            // Sets the interrupt flag on this worker thread just before it ends.
            Thread.currentThread().interrupt();
        }).start();
    }

    /**
     * Smaller payload for registration with the same vendor branching. A JSONException is logged,
     * and onSuccess is still called afterwards.
     */
    public void getRegistrationParams(SimpleCallbackReceiver<JSONObject> callback) {
        final JSONObject jObj = new JSONObject();

        new Thread(() -> {
            if (!Thread.currentThread().isInterrupted()) {
                if (isPackageInstalled("com.android.vending", mContext.getPackageManager())) {
                    try {
                        // This payload uses the key advertising_identifier, whereas collectToJson
                        // uses advertising_id for the same value.
                        GoogleAdInfoClient.GoogleAdInfo info = GoogleAdInfoClient.getGoogleAdvertisingInfo(mContext);
                        jObj.putOpt("advertising_identifier", info != null ? info.getId(): "");
                        jObj.putOpt("absolute_android_device_id", getAndroidDeviceId());
                        jObj.putOpt("android_device_id", getHardwareId());
                        jObj.putOpt("android_device_id_new", getUniqueDeviceId());
                        jObj.putOpt("unique_device_id", getUniqueDeviceId());
                        jObj.putOpt("platform", "android");
                        jObj.putOpt("os_version", getOsVersion());
                        jObj.putOpt("vendor", "google");
                    } catch (JSONException e) {
                        WarpUtils.log("************* WARPLY Warning ********************");
                        WarpUtils.log("Problem when creating Device Info JSON", e);
                        WarpUtils.log("*************************************************");
                    }
                } else {
                    try {
                        AdvertisingIdClient.Info info = getHuaweiAdvertisingInfo();
                        jObj.putOpt("advertising_identifier", info != null ? info.getId(): "");
                        jObj.putOpt("absolute_android_device_id", getAndroidDeviceId());
                        jObj.putOpt("android_device_id", getHardwareId());
                        jObj.putOpt("android_device_id_new", getUniqueDeviceId());
                        jObj.putOpt("unique_device_id", getUniqueDeviceId());
                        jObj.putOpt("platform", "android");
                        jObj.putOpt("os_version", getOsVersion());
                        jObj.putOpt("vendor", "huawei");
                    } catch (JSONException e) {
                        WarpUtils.log("************* WARPLY Warning ********************");
                        WarpUtils.log("Problem when creating Registration Device Info JSON", e);
                        WarpUtils.log("*************************************************");
                    }
                }
            }
            // Same delivery rule as collectToJson: onSuccess always fires, on the worker thread,
            // possibly with a partial object.
            callback.onSuccess(jObj);
            Thread.currentThread().interrupt();
        }).start();
    }

    /**
     * @return the advertising info of Huawei's client, or null when it can't be read, so that the
     * payload is sent without the id, as with Google's client
     */
    private AdvertisingIdClient.Info getHuaweiAdvertisingInfo() {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(mContext);
        } catch (IOException e) {
            WarpUtils.log("Problem when reading the advertising id", e);
            return null;
        }
    }

    /**
     * Left-pads the hex form of val with zeros to eight digits, then rebuilds it from the
     * rightmost character back; for example, 255 gives "ff", which becomes "000000ff". Negative
     * values already give eight hex digits, so no zeros are added.
     */
    private String hashToString(int val) {
        String newVal = "";
        String hashed = Integer.toHexString(val);
        int zeroesNeeded = 8 - hashed.length();
        char[] charz = new char[zeroesNeeded];
        Arrays.fill(charz, '0');
        hashed = new String(charz) + hashed;
        int count = 0;
        for (int i = hashed.length() - 1; i >= 0; i--) {
            count++;
            newVal = hashed.substring(i, i + 1) + newVal;
            if (count == 4) {
                newVal = "" + newVal;
                count = 0;
            }
        }
        return newVal;
    }

    /**
     * Check if the development mode is active
     *
     * @return "true" if the development mode is active and "false" otherwise
     */
    private String isInDevelopmentMode() {
        // Returned as the string "true" or "false", not a JSON boolean.
        return String.valueOf(WarplyProperty.isInDevelopmentMode(mContext));
    }

    /**
     * Get the name of the carrier that the user is using
     *
     * @return the carrier
     */
    private String getCarrierName() {
        // The carrier name stays empty when the telephony service is unavailable.
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        String carrierName = "";
        if (tm != null) {
            carrierName = tm.getNetworkOperatorName();
        }

        return carrierName;
    }

    /**
     * Get the registration of the user in the GCM
     *
     * @return the registration id
     */
    private String getRegistrationGCM() {
        return WarpUtils.getRegistrationGCM(mContext);
    }


    /**
     * Get the hardware serial number
     *
     * @return serial number, or empty if unknown
     */
    private String getHardwareId() {
        // Maps both a null serial and Build.UNKNOWN to an empty string, so the id derived in
        // getUniqueDeviceId concatenates nothing for it.
        return (Build.SERIAL == null || Build.SERIAL.equals(Build.UNKNOWN)) ? "" : Build.SERIAL;
    }

    /**
     * Get the device IMEI
     *
     * @return imei
     */
    @SuppressLint("MissingPermission")
    @SuppressWarnings("deprecation")
    private String getImei() {
        String imei = "";
        // "-" marks a missing permission, distinct from an empty id.
        if (!PermissionsUtil.hasPermission(mContext, Manifest.permission.READ_PHONE_STATE))
            return "-";

        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // Any exception here, including a null manager, also yields "-".
            imei = tm.getDeviceId();
        } catch (Exception e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
            imei = "-";
        }

        return imei;
    }

    /**
     * Get the absolute Android device id
     *
     * @return absolute device id
     */
    @SuppressLint("HardwareIds")
    private String getAndroidDeviceId() {
        // May return null, which putOpt then omits from the JSON.
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Get the Bluetooth mac
     *
     * @return mac
     */
    @SuppressLint("MissingPermission")
    private String getBluetoothMac() {
        String bluetoothMac = "";
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if (ba != null) {
            // The address is read only when an adapter exists and BLUETOOTH is granted; otherwise
            // the result stays empty.
            if (PermissionsUtil.hasPermission(mContext, PermissionsUtil.SAFE_PERMISSION_BLUETOOTH)) {
                bluetoothMac = ba.getAddress();
            }
        }
        return bluetoothMac;
    }

    /**
     * <p>Get device UUID</p>
     * <p>
     * Built from digits of the build properties' lengths, the hardware serial
     * and the Android id, hashed with SHA-256.
     * </p>
     *
     * @return os device UUID
     */
    @SuppressWarnings("deprecation")
    public String getUniqueDeviceId() {
        // Thirteen single digits, each a property length mod 10; a BRAND of "google" (length 6)
        // contributes "6", and a MODEL of 12 characters contributes "2". The ABI digit uses
        // SUPPORTED_ABIS[0] from Lollipop on, otherwise CPU_ABI.
        String hardwareComplexId = ""
                + Build.BOARD.length() % 10
                + Build.BRAND.length() % 10
                + ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? Build.SUPPORTED_ABIS[0].length() : Build.CPU_ABI.length()) % 10
                + Build.DEVICE.length() % 10
                + Build.DISPLAY.length() % 10
                + Build.HOST.length() % 10
                + Build.ID.length() % 10
                + Build.MANUFACTURER.length() % 10
                + Build.MODEL.length() % 10
                + Build.PRODUCT.length() % 10
                + Build.TAGS.length() % 10
                + Build.TYPE.length() % 10
                + Build.USER.length() % 10;

        // The seed is "35", then the 13 digits, then the serial (possibly empty), then the Android
        // id.
        String deviceId = "35" +
                hardwareComplexId
                + getHardwareId()
                + getAndroidDeviceId();

        // Fallback: if SHA-256 or UTF-8 is unavailable, the raw default-charset bytes of the seed
        // are Base64-encoded instead of a hash.
        byte[] hash = deviceId.getBytes();

        MessageDigest sha256;

        try {
            sha256 = MessageDigest.getInstance("SHA-256");
            // SHA-256 always yields 32 bytes, whatever the seed's length.
            hash = sha256.digest(deviceId.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }

        // 32 bytes encode to 44 Base64 characters (11 groups of 4), with no line breaks because of
        // NO_WRAP.
        return Base64.encodeToString(hash, Base64.NO_WRAP);
    }

    /**
     * Runs synchronously on the caller's thread, with the same vendor rule as the JSON builders,
     * and returns an empty string when no info is available.
     */
    public String getAdvertisementId() {
        String advertisingId = "";
        if (isPackageInstalled("com.android.vending", mContext.getPackageManager())) {
            GoogleAdInfoClient.GoogleAdInfo info = GoogleAdInfoClient.getGoogleAdvertisingInfo(mContext);
            advertisingId = info != null ? info.getId(): "";
        } else {
            AdvertisingIdClient.Info info = getHuaweiAdvertisingInfo();
            advertisingId = info != null ? info.getId(): "";
        }
        return advertisingId;
    }

    /**
     * Get the OS's manufacturer
     *
     * @return os manufacturer
     */
    private String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Get the model of the mobile device
     */
    private String getDeviceModel() {
        String model = "";
        // Gives "MODEL (PRODUCT)", for example model "X1" and product "x1eea" become "X1 (x1eea)";
        // an empty PRODUCT gives only MODEL.
        if (!TextUtils.isEmpty(Build.PRODUCT))
            model = Build.MODEL + " (" + Build.PRODUCT + ")";
        else
            model = Build.MODEL;
        return model;
    }

    /**
     * Get the SO's version
     *
     * @return os version
     */
    private String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Get the SO's API level
     *
     * @return API level
     */
    private String getAndroidSDKVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Get the device name
     *
     * @return device name
     */
    private String getDeviceName() {
        return Build.DEVICE;
    }

    /**
     * Get the Device Display Height
     *
     * @return Device Height
     */
    @SuppressWarnings("deprecation")
    public int getDisplayHeight() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // From API 13 on, the size comes from Display.getSize; older levels use the deprecated
        // getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            return size.y;
        }

        return display.getHeight();
    }

    /**
     * Get the Device Display Width
     *
     * @return Device Width
     */
    @SuppressWarnings("deprecation")
    public int getDisplayWidth() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Same version split as getDisplayHeight, returning the x dimension.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            return size.x;
        }

        return display.getWidth();
    }

    /**
     * Returns {"packages_count": n, "packages": [...]}, where n always equals the array length.
     */
    public JSONObject getInstalledPackages(boolean includeSystemPackages) {
        final JSONObject json = new JSONObject();

        final JSONArray jsonPacks = new JSONArray();

        // Flags 0 request only basic package info, which is enough for the name, the label and
        // versionName.
        List<PackageInfo> packs = mContext.getPackageManager().getInstalledPackages(0);
        for (PackageInfo pack : packs) {
            // A launch intent is required in both modes. Without system packages, a package also
            // needs a non-null versionName and a name containing none of "com.android",
            // "com.google" or the lowercased manufacturer; with a manufacturer of "Samsung", names
            // containing "samsung" are skipped.
            if ((includeSystemPackages
                    || (pack.versionName != null
                    && !pack.packageName.contains("com.android")
                    && !pack.packageName.contains("com.google")
                    && !pack.packageName.contains(Build.MANUFACTURER.toLowerCase())))
                    && (mContext.getPackageManager().getLaunchIntentForPackage(pack.packageName) != null) ) {
                // A JSON failure skips only this package; the rest are still added.
                try {
                    final JSONObject jsonPack = new JSONObject();
                    jsonPack.putOpt("package_name", pack.packageName);
                    jsonPack.putOpt("app_name", pack.applicationInfo.loadLabel(mContext.getPackageManager()).toString());
                    jsonPack.putOpt("app_version", pack.versionName);
                    jsonPacks.put(jsonPack);
                } catch (JSONException e) {
                    WarpUtils.warn("[WARPLY Packages Installed] Error on JSON creation ", e);
                }
            }
        }

        try {
            json.putOpt("packages_count", jsonPacks.length());
            json.putOpt("packages", jsonPacks);
        } catch (JSONException e) {
            WarpUtils.warn("[WARPLY Packages Installed] Error on JSON creation ", e);
        }
        return json;
    }

    /**
     * Returns false both for an absent package and for one that is installed but disabled.
     */
    public boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
