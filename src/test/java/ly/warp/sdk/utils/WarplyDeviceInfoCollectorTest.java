/*
 * Tests, under Robolectric, the device-info collector's JSON payload, its registration params and
 * its list of installed packages. The device id it reports is 44 characters long, stays the same
 * for a new collector on the same context and changes with ANDROID_ID. The vendor reads huawei
 * until the Play Store package is installed, then google. collect turns each callback-taking
 * method into one blocking result through TestHost.Answer. install adds fake packages to
 * Robolectric's package manager, with or without a launcher activity.
 */
package ly.warp.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import java.util.function.Consumer;

import ly.warp.sdk.TestHost;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WarplyDeviceInfoCollectorTest {

    private final WarplyDeviceInfoCollector mCollector = new WarplyDeviceInfoCollector(TestHost.context());

    /**
     * Hands the method a receiver that forwards both outcomes to a TestHost.Answer, then blocks in
     * await until the single answer comes in and returns its result.
     */
    private static JSONObject collect(Consumer<SimpleCallbackReceiver<JSONObject>> call) throws Exception {
        TestHost.Answer<JSONObject> answer = new TestHost.Answer<>();
        call.accept(new SimpleCallbackReceiver<JSONObject>() {
            public void onSuccess(JSONObject result) { answer.onSuccess(result); }
            public void onFailure(int errorCode) { answer.onFailure(errorCode); }
        });
        return answer.await().result;
    }

    /**
     * Every package is installed, but only a launchable one also gets a MAIN/LAUNCHER intent that
     * resolves to an activity, so the collector can tell the two kinds apart.
     */
    private static void install(String name, String version, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = version;
        shadowOf(TestHost.context().getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = name;
        launcher.activityInfo.name = "Main";
        if (launchable) shadowOf(TestHost.context().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(name), launcher);
    }

    @Test
    public void payloadAndRegistrationParamsFollowTheVendor() throws Exception {
        String id = mCollector.getUniqueDeviceId();
        // A fresh collector on the same context must give the same id, so the id is not random per
        // instance.
        assertEquals(44, id.length());
        assertEquals(id, new WarplyDeviceInfoCollector(TestHost.context()).getUniqueDeviceId());
        JSONObject huawei = collect(mCollector::collectToJson);
        assertEquals("huawei", huawei.get("vendor"));
        // With the huawei vendor the payload still has an advertising_id key, set to the empty
        // string.
        assertEquals("", huawei.get("advertising_id"));
        assertEquals(mCollector.getDisplayWidth() + "x" + mCollector.getDisplayHeight(), huawei.get("screen_resolution"));
        assertEquals(id, huawei.get("unique_device_id"));

        JSONObject params = collect(mCollector::getRegistrationParams);
        assertEquals("huawei", params.get("vendor"));
        assertEquals(id, params.get("unique_device_id"));

        // The Play Store package needs no launcher entry: installing it alone switches the next
        // payload's vendor to google.
        install("com.android.vending", "1", false);
        JSONObject google = collect(mCollector::collectToJson);
        assertEquals("google", google.get("vendor"));

        // Changing ANDROID_ID changes the id that the same collector returns, so the id is not
        // cached from before.
        Settings.Secure.putString(TestHost.context().getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        assertNotEquals(id, mCollector.getUniqueDeviceId());
    }

    @Test
    public void installedPackagesAreLaunchableOnesAndUsersOnlyWhenAsked() throws Exception {
        install("org.example.shop", "1.0", true);
        install("org.example.service", "1.0", false);
        install("com.google.maps", "2.0", true);
        install("org.example.beta", null, true);
        // true gives every launchable package, including com.google.maps and beta, whose version
        // name is null.
        String all = mCollector.getInstalledPackages(true).getJSONArray("packages").toString();
        String user = mCollector.getInstalledPackages(false).getJSONArray("packages").toString();
        assertEquals(true, all.contains("shop") && all.contains("com.google.maps") && all.contains("beta"));
        // A single assert on five conditions: service has no launcher and is in neither list, and
        // the user list keeps shop but drops com.google packages and beta.
        assertEquals(false, all.contains("service") || !user.contains("shop") || user.contains("com.google") || user.contains("beta"));
    }
}
