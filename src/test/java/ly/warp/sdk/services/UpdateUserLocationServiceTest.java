/*
 * Runs UpdateUserLocationService's periodic work against the replacement server, using a test
 * WorkManager, a shadow LocationManager and granted location permissions. setUp marks the app as
 * in the foreground. run() schedules the unique work on its first call and afterwards only marks
 * its period as met, so repeated calls rerun the same work. The tests check the GPS requests the
 * work registers, the points the server receives, how server settings and background status change
 * this, and cancellation. Two further tests cover PermissionsUtil and WarpGeoFence on their own.
 */
package ly.warp.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.karumi.dexter.DexterActivity;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import ly.warp.sdk.TestHost;
import ly.warp.sdk.io.models.WarpGeoFence;
import ly.warp.sdk.receivers.LocationChangedReceiver;
import ly.warp.sdk.utils.PermissionsUtil;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.managers.WarplyLocationManager;
import ly.warp.sdk.utils.managers.WarplySessionManager;
import ly.warp.stubs.ReplacementServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpdateUserLocationServiceTest {

    private ReplacementServer mServer;
    private final Context mContext = TestHost.context();
    private LocationManager mLocationManager;
    /**
     * Null until the first run(), which stores the id of the unique work named by
     * UpdateUserLocationService.TAG.
     */
    private UUID mWorkId;

    @Before
    public void setUp() throws Exception {
        mServer = TestHost.startServer();
        WorkManagerTestInitHelper.initializeTestWorkManager(mContext);
        shadowOf((Application) mContext).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        WarplySessionManager.onCreateActivity(mContext);
        WarplyLocationManager.instantiateLocationManager();
        // The tests register requests on this instance's shadow and feed it locations.
        mLocationManager = WarplyLocationManager.getLocationManager();
        // Tests that need the background case overwrite this status before they run.
        new WarplyPreferences(mContext).saveAppStatus("foreground");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void run() throws Exception {
        if (mWorkId == null) {
            UpdateUserLocationService.scheduleWork(mContext, new HashMap<>());
            // Takes element 0 of the unique work's list, so it expects the scheduling to have
            // produced an entry.
            mWorkId = WorkManager.getInstance(mContext).getWorkInfosForUniqueWork(UpdateUserLocationService.TAG)
                    .get().get(0).getId();
        } else {
            // Marking the period as met makes the test driver run the periodic work again.
            WorkManagerTestInitHelper.getTestDriver(mContext).setPeriodDelayMet(mWorkId);
        }
    }

    private List<LocationRequest> gpsRequests() {
        // Returns an empty list when no GPS request is registered.
        return shadowOf(mLocationManager).getLocationRequests(LocationManager.GPS_PROVIDER);
    }

    /**
     * Only the provider, latitude and longitude are set.
     */
    private static Location at(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    /** First run without a fix (settings arrive), then runs at the given point */
    private void runAt(Location location) throws Exception {
        // The first run fetches settings and registers a GPS request. The last known location is
        // set only after that, so the second run is the one that reads the point.
        run();
        TestHost.waitFor(() -> !gpsRequests().isEmpty());
        shadowOf(mLocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        run();
    }

    @Test
    public void foregroundRunInsideAFenceSendsThePoint() throws Exception {
        runAt(at(37.9840, 23.7280));
        // fences are fetched after this point's check; a later run uses them and sends the point
        for (int i = 0; i < 60 && mServer.getLocations().isEmpty(); i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idle();
            run();
        }
        // The first recorded point keeps its latitude within 1e-9 and is tagged with the action
        // "tracking".
        assertEquals(37.9840, mServer.getLocations().get(0).getDouble("lat"), 1e-9);
        assertEquals("tracking", mServer.getLocations().get(0).getString("action"));
    }

    @Test
    public void withGeofencingOffAPointOutsideTheFencesIsSent() throws Exception {
        // The server's data is changed in place before the first run, so the settings it returns
        // have geofencing off.
        mServer.getData().getJSONObject("application_data").put("geofencing_pois_enabled", false);
        runAt(at(38.2466, 21.7346));
        TestHost.waitFor(() -> !mServer.getLocations().isEmpty());
        assertEquals(21.7346, mServer.getLocations().get(0).getDouble("lon"), 1e-9);
    }

    @Test
    public void serverSettingsSwitchReportingOnAndOff() throws Exception {
        JSONObject settings = mServer.getData().getJSONObject("application_data");
        // A minimum time of 120 seconds becomes a GPS request interval of 120_000 ms, with a
        // minimum update distance of 100 m.
        settings.put("foreground_min_time", 120);
        run();
        TestHost.waitFor(() -> !gpsRequests().isEmpty());
        assertEquals(120_000L, gpsRequests().get(0).getIntervalMillis());
        assertEquals(100f, gpsRequests().get(0).getMinUpdateDistanceMeters(), 0f);
        // A simulated fix reaching the listener must also be sent to the server.
        shadowOf(mLocationManager).simulateLocation(at(40.6401, 22.9444));
        TestHost.waitFor(() -> !mServer.getLocations().isEmpty());
        // without a minimum time the default is one minute
        settings.remove("foreground_min_time");
        run();
        TestHost.waitFor(() -> gpsRequests().get(0).getIntervalMillis() == 60_000L);

        // Foreground mode 0 removes all GPS requests and disables LocationChangedReceiver.
        settings.put("location_foreground_mode", 0);
        run();
        TestHost.waitFor(() -> gpsRequests().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, mContext.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(mContext, LocationChangedReceiver.class)));

        // Background mode 1 with no background_min_time, run while the status is background, falls
        // back to the same 60_000 ms interval.
        settings.put("location_background_mode", 1).remove("background_min_time");
        new WarplyPreferences(mContext).saveAppStatus("background");
        run();
        TestHost.waitFor(() -> !gpsRequests().isEmpty());
        assertEquals(60_000L, gpsRequests().get(0).getIntervalMillis());
    }

    @Test
    public void backgroundRunCancelsTheWork() throws Exception {
        // With the status set before the first run, that first run leaves the work CANCELLED.
        new WarplyPreferences(mContext).saveAppStatus("background");
        run();
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(mContext).getWorkInfoById(mWorkId).get().getState());
    }

    @Test
    public void permissionsReportGrantedOrTheDeniedOnes() throws Exception {
        // Holds "granted", the list of denied responses, or the error, whichever the callback
        // delivers last.
        AtomicReference<Object> result = new AtomicReference<>();
        PermissionsUtil.PermissionCallback callback = new PermissionsUtil.PermissionCallback() {
            public void onPermissionsGranted() {
                result.set("granted");
            }

            public void onPermissionDenied(List<PermissionDeniedResponse> denied) {
                result.set(denied);
            }

            public void onError(DexterError error) {
                result.set(error);
            }
        };
        // Fine location was granted in setUp, so asking for it alone must report granted.
        new PermissionsUtil(mContext, callback, Manifest.permission.ACCESS_FINE_LOCATION).requestPermissions();
        TestHost.waitFor(() -> "granted".equals(result.get()));

        result.set(null);
        new PermissionsUtil(mContext, callback, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE).requestPermissions();
        // READ_PHONE_STATE is not granted, so Dexter starts its activity. The test builds that
        // activity from the recorded intent and hands it a denial.
        TestHost.waitFor(() -> shadowOf((Application) mContext).peekNextStartedActivity() != null);
        ActivityController<DexterActivity> dexter = Robolectric.buildActivity(DexterActivity.class,
                shadowOf((Application) mContext).getNextStartedActivity()).create();
        dexter.get().onRequestPermissionsResult(42, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        TestHost.waitFor(() -> result.get() instanceof List);
        List<?> denied = (List<?>) result.get();
        assertEquals(1, denied.size());
        // Only the denied permission is reported, not the fine location one that was granted.
        assertEquals(Manifest.permission.READ_PHONE_STATE, ((PermissionDeniedResponse) denied.get(0)).getPermissionName());
    }

    @Test
    public void geoFenceHoldsPointsWithinItsRadius() throws Exception {
        // One degree of latitude is about 111.2 km. So 0.003° north of the centre is about 334 m,
        // inside the 500 m radius, and 0.005° is about 556 m, outside it.
        WarpGeoFence fence = new WarpGeoFence(new JSONObject("{\"lat\":37.9838,\"lon\":23.7275,\"radius\":500}"));
        assertTrue(fence.isInsideFence(37.9868, 23.7275));
        assertFalse(fence.isInsideFence(37.9888, 23.7275));
    }
}
