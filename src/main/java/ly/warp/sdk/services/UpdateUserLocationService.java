/*
 * Runs as a periodic WorkManager job that, while the stored app status is foreground, asks for the
 * coarse and fine location permissions, takes one high-accuracy fix and posts it to the geofencing
 * microapp. When geofencing is off every fix is posted; when it is on, only fixes inside a fetched
 * fence are posted. Each run also fetches the application settings, which choose foreground or
 * background reporting modes, times and distances for WarplyLocationManager and switch geofencing
 * on or off. Geofencing state lives in static fields because each run gets a new Worker, while the
 * last-applied settings are per instance. scheduleWork enqueues the job under TAG, and doWork
 * cancels it by that tag once the app leaves the foreground.
 */
package ly.warp.sdk.services;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnTokenCanceledListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ly.warp.sdk.Warply;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.WarpGeoFence;
import ly.warp.sdk.receivers.LocationChangedReceiver;
import ly.warp.sdk.utils.PermissionsUtil;
import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.constants.WarpConstants;
import ly.warp.sdk.utils.managers.WarplyLocationManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Worker class is running in the background to check if the user
 * exists in the geofences and if so, the user's location is
 * sent to the server.
 * The location reporting settings are retrieved from the server.
 */
public class UpdateUserLocationService extends Worker {
  /**
   * Used both as the unique work name in scheduleWork and as the tag that doWork cancels by, so
   * the job enqueued here is the one that gets stopped.
   */
  public static final String TAG = "LOCATION_KEY";
  /**
   * Provider, seconds and distance last passed to startReportingLocation for foreground mode;
   * reporting is restarted only when a fetched value differs. These are instance fields, so each
   * new Worker starts them at zero.
   */
  private int lastForProvider;
  private float lastForTime;
  private double lastForDistance;

  /**
   * Same record for background mode, compared against the background settings before reporting is
   * restarted.
   */
  private int lastBacProvider;
  private float lastBacTime;
  private double lastBacDistance;

  /** Static: WorkManager makes a new Worker for each run, and later runs use the fetched fences. */
  private static boolean geofencingEnabled = false;
  private static List<WarpGeoFence> geofences = null;

  /**
   * Replaced by the features check interval from each settings fetch whenever the fetched value
   * differs.
   */
  private static int defaultCheckInterval = 15;
  /**
   * Repeat period in minutes for the periodic request; 15 minutes is the smallest period
   * WorkManager accepts.
   */
  private static final int defaultInterval = 15;

  public UpdateUserLocationService(
      @NonNull Context appContext, @NonNull WorkerParameters params) {
    super(appContext, params);
  }

  @NonNull
  @Override
  public Result doWork() {
    // Without the SDK context nothing can be reported, so the job cancels itself using the
    // Worker's own application context.
    if (Warply.getWarplyContext() != null) {
      // A location is taken only while the stored status is exactly "foreground"; the permission
      // callback then fetches and sends it.
      if (new WarplyPreferences(Warply.getWarplyContext()).getAppStatus().equals("foreground")) {
        try {
          new PermissionsUtil(
              Warply.getWarplyContext(),
              mPermissionsCallback,
              Manifest.permission.ACCESS_COARSE_LOCATION,
              Manifest.permission.ACCESS_FINE_LOCATION)
              .requestPermissions();
        } catch (SecurityException e) {
          // location permission not available, nothing to report
        }
      } else { // cancel worker if app is not in foreground
        // Cancelling by TAG stops further periodic runs, but this run still goes on to
        // regulateLocationReporting below.
        WorkManager
            .getInstance(Warply.getWarplyContext())
            .cancelAllWorkByTag(TAG);
      }
    } else {
      WorkManager
          .getInstance(getApplicationContext())
          .cancelAllWorkByTag(TAG);
    }
    // Runs in every branch, including after cancellation, so the reporting settings are refreshed
    // on each run.
    regulateLocationReporting();

    // Success is returned straight away; the location result arrives later through task listeners
    // and does not change it.
    return Result.success();
  }

  /**
   * This method is used to send the user's location to the server
   *
   * @param latitude  the user current latitude
   * @param longitude the user current longitude
   */
  public static void sendLocationData(double latitude, double longitude) {
    // Builds {"action":"tracking","lat":..,"lon":..}. A JSONException is only logged, and the post
    // still goes ahead with the fields added so far.
    JSONObject jObj = new JSONObject();

    try {
      jObj.putOpt("action", "tracking");
      jObj.putOpt("lat", latitude);
      jObj.putOpt("lon", longitude);

    } catch (JSONException e) {
      WarpUtils.log("JSON Exception thrown while creating the object in sendLocationData at WarplyLocationManager", e);
    }

    // A null wClient means registration with Warply has not happened, so the point is logged and
    // dropped rather than posted.
    if (LocationChangedReceiver.wClient != null) {
      Warply.postReceiveMicroappData("geofencing", jObj, new CallbackReceiver<JSONObject>() {
        @Override
        public void onSuccess(JSONObject resp) {
          WarpUtils.log("success sending location " + resp.toString());
        }

        @Override
        public void onFailure(int errorCode) {
          WarpUtils.log("failed during sending location data with error " + errorCode);
        }
      });
    } else {
      WarpUtils.log("Could not send user location data. You must registrer to warply first");
    }
  }

  /**
   * This method is used to send the user's location to the server
   *
   * @param location is the user current location
   */
  private void sendLocation(final Location location) {
    // With geofencing on, a point is sent only if some fence contains it. While the fence list is
    // null, isInsideFence returns false, so nothing is sent until the fences are loaded.
    if (isGeofencingEnabled()) {
      if (isInsideFence(location.getLatitude(), location.getLongitude())) {
        sendLocationData(location.getLatitude(), location.getLongitude());
      }
    } else {
      sendLocationData(location.getLatitude(), location.getLongitude());
    }

    // The fetch starts only after the check, so a point taken while no fences are held is dropped
    // and later runs use the fetched list. An empty list also triggers a refetch.
    if (isGeofencingEnabled() && (getGeofences() == null || getGeofences().isEmpty())) {
      retrieveGeofences();
    }
  }

  /**
   * This method is used to retrieve a list of geofences and save them locally
   */
  private void retrieveGeofences() {
    // Checked again here because geofencingEnabled can change whenever the settings callback runs.
    if (!isGeofencingEnabled()) return;

    JSONObject jObj = new JSONObject();

    try {
      jObj.putOpt("action", "get_pois");
    } catch (JSONException e) {
      WarpUtils.log("JSON Exception thrown while creating the object in retrieveGeofences at WarplyLocationManager", e);
      return;
    }

    if (LocationChangedReceiver.wClient != null) {
      Warply.postReceiveMicroappData("geofencing", jObj, new CallbackReceiver<JSONObject>() {
        @Override
        public void onSuccess(JSONObject resp) {
          // Expects context.MAPP_GEOFENCING as an array of fence objects; if context is missing,
          // the previous list is kept.
          JSONObject json = resp.optJSONObject("context");
          if (json != null) {
            try {
              JSONArray geoArray = json.getJSONArray("MAPP_GEOFENCING");
              // The list is replaced, not merged, so fences that are no longer returned disappear
              // locally.
              geofences = new ArrayList<>();
              for (int i = 0; i < geoArray.length(); i++) {
                getGeofences().add(new WarpGeoFence(geoArray.getJSONObject(i)));
              }
            } catch (JSONException e) {
              // Resetting to null on a parse or request failure makes the next sendLocation with
              // geofencing on fetch again.
              geofences = null;
              WarpUtils.log("failed during parsing geofencing data.");
            }
          }
        }

        @Override
        public void onFailure(int errorCode) {
          geofences = null;
          WarpUtils.log("failed during getting geofencing data with error " + errorCode);
        }
      });
    } else {
      WarpUtils.log("Could not get geofencing data. You must registrer to warply first");
    }
  }

  /**
   * This method is used to check whether the user's location is inside any of the geofences
   *
   * @param lat1 user's current  latitude
   * @param lon1 user's current longitude
   */
  public boolean isInsideFence(double lat1, double lon1) {
    // Example: with fences A and B and a point inside B only, A returns false, B returns true and
    // the loop stops. A null or empty list gives false.
    if (getGeofences() == null) {
      return false;
    }
    boolean isInside = false;
    for (WarpGeoFence fence : getGeofences()) {
      if (fence.isInsideFence(lat1, lon1)) {
        isInside = true;
        break;
      }
    }
    return isInside;
  }

  /**
   * Fetches the application settings and applies one of four cases, chosen by which providers are
   * OFF and whether the app is in the foreground. Reporting is restarted only when the chosen
   * settings differ from the ones last applied in that mode.
   */
  private void regulateLocationReporting() {
    Warply.getContext(new CallbackReceiver<JSONObject>() {
      @Override
      public void onSuccess(JSONObject resp) {
        JSONObject json = resp.optJSONObject("context");
        if (json != null) {
          JSONObject appDataJson = json.optJSONObject("application_data");
          if (appDataJson != null) {
            // Each provider value is an ordinal of WarpConstants.LocationModes and is later used
            // as an index into values(), so it must be in range. Missing keys give provider 0,
            // time 60 and distance 100.
            int foregroundProvider =
                WarpJSONParser.getIntFromJSONObject(appDataJson,
                    WarpConstants.LocationSetting.LOCATION_FOREGROUND_MODE.getJsonKey(),
                    0);
            // Times come in seconds and are multiplied by 1000 when passed on, so the default 60
            // becomes 60000 ms.
            long foregroundMinTime =
                WarpJSONParser.getIntFromJSONObject(appDataJson,
                    WarpConstants.LocationSetting.FOREGROUND_MIN_TIME.getJsonKey(),
                    60); // default one minute
            float foregroundMinDistance =
                WarpJSONParser.getIntFromJSONObject(appDataJson,
                    WarpConstants.LocationSetting.FOREGROUND_MIN_DISTANCE.getJsonKey(),
                    100);
            int backgroundProvider =
                WarpJSONParser.getIntFromJSONObject(appDataJson,
                    WarpConstants.LocationSetting.LOCATION_BACKGROUND_MODE.getJsonKey(),
                    0);
            long backgroundMinTime =
                WarpJSONParser.getIntFromJSONObject(appDataJson,
                    WarpConstants.LocationSetting.BACKGROUND_MIN_TIME.getJsonKey(),
                    60); // default one minute
            float backgroundMinDistance =
                WarpJSONParser.getIntFromJSONObject(appDataJson,
                    WarpConstants.LocationSetting.BACKGROUND_MIN_DISTANCE.getJsonKey(),
                    100);
            // A missing key gives 24 * 60 * 60 = 86400.
            int interval =
                WarpJSONParser.getIntFromJSONObject(appDataJson,
                    WarpConstants.LocationSetting.FEATURES_CHECK_INTERVAL.getJsonKey(),
                    24 * 60 * 60); // default 24h
            // Kept for later runs of sendLocation and retrieveGeofences.
            geofencingEnabled =
                WarpJSONParser.getBooleanFromJSONObject(appDataJson,
                    WarpConstants.LocationSetting.GEOFENCING_POIS_ENABLED.getJsonKey(),
                    false);

            Log.i("notification interval", Integer.toString(interval));

            if (interval != defaultCheckInterval) {
              defaultCheckInterval = interval;
            }

            // The app status read here selects the foreground or background settings below. The
            // LocationChangedReceiver.isAppShutDown flag forces the background or stop path even
            // when the status says foreground.
            Context context = Warply.getWarplyContext();
            String status = new WarplyPreferences(context).getAppStatus();

            if (foregroundProvider == WarpConstants.LocationModes.OFF.ordinal()
                && backgroundProvider == WarpConstants.LocationModes.OFF.ordinal()) {
              // if both of them are off then just stop reporting location
              WarplyLocationManager.stopReportingLocation(context);
              // Only when both modes are OFF is the connectivity receiver disabled as well; the
              // single-mode stops below leave it as it is.
              WarplyLocationManager.disableConnectivityChangedReceiver(context);
            } else if (foregroundProvider == WarpConstants.LocationModes.OFF.ordinal()) {
              // if foreground provider is off report only if user is in background
              if (!LocationChangedReceiver.isAppShutDown && status.equals("foreground")) {
                // in foreground mode stop reporting
                WarplyLocationManager.stopReportingLocation(context);
              } else {
                // in background mode start or update reporting
                if (lastBacProvider != backgroundProvider ||
                    lastBacTime != backgroundMinTime ||
                    lastBacDistance != backgroundMinDistance) {
                  // The location manager is created only on the background paths before starting;
                  // the foreground paths call startReportingLocation without this check.
                  if (WarplyLocationManager.getLocationManager() == null) {
                    WarplyLocationManager.instantiateLocationManager();
                  }
                  // Example: backgroundProvider 2, time 30 and distance 50 pass values()[2]'s key,
                  // 30000 ms and 50.
                  WarplyLocationManager.startReportingLocation(context,
                      WarpConstants.LocationModes.values()[backgroundProvider].getJsonKey(),
                      backgroundMinTime * 1000L,
                      backgroundMinDistance);

                  // Recorded only after starting, so a later call on this instance with identical
                  // settings skips the restart.
                  lastBacProvider = backgroundProvider;
                  lastBacTime = backgroundMinTime;
                  lastBacDistance = backgroundMinDistance;
                }
              }
            } else if (backgroundProvider == WarpConstants.LocationModes.OFF.ordinal()) {
              // if background provider is off report only if user is in foreground
              if (!LocationChangedReceiver.isAppShutDown && !status.equals("background")) {
                // in foreground mode start or update reporting
                if (lastForProvider != foregroundProvider ||
                    lastForTime != foregroundMinTime ||
                    lastForDistance != foregroundMinDistance) {
                  // On this path any status other than "background" counts as foreground, while
                  // the other branches require exactly "foreground".
                  WarplyLocationManager.startReportingLocation(context,
                      WarpConstants.LocationModes.values()[foregroundProvider].getJsonKey(),
                      foregroundMinTime * 1000L,
                      foregroundMinDistance);

                  lastForProvider = foregroundProvider;
                  lastForTime = foregroundMinTime;
                  lastForDistance = foregroundMinDistance;
                }
              } else {
                // in background stop reporting
                WarplyLocationManager.stopReportingLocation(context);
              }
            } else {
              // if both are enable
              if (!LocationChangedReceiver.isAppShutDown && status.equals("foreground")) {
                // Both enabled: foreground settings apply when the app is in the foreground and
                // not shut down, and background settings apply otherwise.
                if (lastForProvider != foregroundProvider ||
                    lastForTime != foregroundMinTime ||
                    lastForDistance != foregroundMinDistance) {
                  WarplyLocationManager.startReportingLocation(context,
                      WarpConstants.LocationModes.values()[foregroundProvider].getJsonKey(),
                      foregroundMinTime * 1000L,
                      foregroundMinDistance);

                  lastForProvider = foregroundProvider;
                  lastForTime = foregroundMinTime;
                  lastForDistance = foregroundMinDistance;
                }
              } else {
                // The background record is kept apart from the foreground one, so moving between
                // states restarts reporting only if the other mode's settings differ from those
                // last applied in it.
                if (lastBacProvider != backgroundProvider ||
                    lastBacTime != backgroundMinTime ||
                    lastBacDistance != backgroundMinDistance) {
                  if (WarplyLocationManager.getLocationManager() == null) {
                    WarplyLocationManager.instantiateLocationManager();
                  }
                  WarplyLocationManager.startReportingLocation(context,
                      WarpConstants.LocationModes.values()[backgroundProvider].getJsonKey(),
                      backgroundMinTime * 1000L,
                      backgroundMinDistance);

                  lastBacProvider = backgroundProvider;
                  lastBacTime = backgroundMinTime;
                  lastBacDistance = backgroundMinDistance;
                }
              }
            }
          }
        }
      }

      @Override
      public void onFailure(int errorCode) {
        // A failed fetch leaves reporting, geofencing and the check interval as they were.
        WarpUtils.log("Error with code " + errorCode + " while checking location modes");
      }
    });
  }

  /**
   * Both accessors return the static fields shared by all Worker instances.
   */
  public synchronized List<WarpGeoFence> getGeofences() {
    return geofences;
  }

  public synchronized boolean isGeofencingEnabled() {
    return geofencingEnabled;
  }

  /**
   * The location map becomes the request's input data. Data accepts only primitives, Strings and
   * arrays of them, so any other value type makes building throw.
   */
  private static PeriodicWorkRequest buildWorkRequest(Map<String, Object> location) {

    Data inputData = new Data.Builder()
        .putAll(location)
        .build();

    return new PeriodicWorkRequest.Builder(
        UpdateUserLocationService.class,
        defaultInterval,
        TimeUnit.MINUTES)
        .addTag(TAG)
        .setInputData(inputData)
        .build();
  }

  /**
   * KEEP leaves an already enqueued job named TAG untouched, so repeated calls neither reset its
   * schedule nor replace its input data.
   */
  public static void scheduleWork(Context context, Map<String, Object> location) {
    WorkManager.getInstance(context)
        .enqueueUniquePeriodicWork(
            TAG,
            ExistingPeriodicWorkPolicy.KEEP,
            buildWorkRequest(location)
        );
  }

  /**
   * Bridges the permission request in doWork to a single current-location request whose fix goes
   * to sendLocation.
   */
  private final PermissionsUtil.PermissionCallback mPermissionsCallback = new PermissionsUtil.PermissionCallback() {
    @Override
    public void onError(DexterError error) {
      // With null, onPermissionDenied fails its check, so an error ends the run without asking for
      // a location.
      onPermissionDenied(null);
    }

    @Override
    public void onPermissionDenied(List<PermissionDeniedResponse> deniedPermissionResponse) {
      // Two permissions are requested, so fewer than two denials means coarse or fine location is
      // still granted and a fix can be taken. An empty list also proceeds.
      if (deniedPermissionResponse != null && deniedPermissionResponse.size() < 2) {
        // if at least one of the permissions is granted proceed
        onPermissionsGranted();
      }
    }

    @Override
    public void onPermissionsGranted() {
      try {
        FusedLocationProviderClient fusedLocationClient =
            LocationServices.getFusedLocationProviderClient(Warply.getWarplyContext());
        // A one-shot high-accuracy request rather than continuous updates; the token below never
        // reports cancellation.
        fusedLocationClient
            .getCurrentLocation(
                LocationRequest.PRIORITY_HIGH_ACCURACY,
                new CancellationToken() {
                  @NonNull
                  @Override
                  public CancellationToken onCanceledRequested(@NonNull
                                                                   OnTokenCanceledListener
                                                                   onTokenCanceledListener) {
                    return null;
                  }

                  @Override
                  public boolean isCancellationRequested() {
                    return false;
                  }
                })
            .addOnSuccessListener(location -> {
              // The task can succeed with a null location when no fix is available, and then
              // nothing is sent.
              if (location != null)
                sendLocation(location);
            })
            .addOnFailureListener(e -> WarpUtils.log("Could not get location data."));
      } catch (SecurityException e) {
        // do nothing
      }
    }
  };
}
