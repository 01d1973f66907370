/*
 * STAND-IN: a plain stand-in for Google Play services' fused location provider, which is not on
 * this machine (the play-services-location library is only the client; the provider lives in
 * the Play services app). Registered for all Robolectric runs in
 * src/test/resources/robolectric.properties (shadows=ly.warp.stubs.ShadowLocationServices).
 *
 * LocationServices.getFusedLocationProviderClient answers a client whose getCurrentLocation and
 * getLastLocation complete at once with the device's last known location from Android's
 * LocationManager (gps, else network, else passive, else null). A Robolectric test sets it with
 * shadowOf(locationManager).simulateLocation(location). Task listeners added without an
 * executor run on the main looper, so a test idles it to see the answer. Every other method of
 * the client throws UnsupportedOperationException.
 */
package ly.warp.stubs;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LocationServices.class, isInAndroidSdk = false)
public class ShadowLocationServices {

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
    };

    /**
     * @param context any context of the app
     * @return a fused location client answering from the device's last known location
     */
    @Implementation
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        final LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                switch (method.getName()) {
                    case "getCurrentLocation":
                    case "getLastLocation":
                        // Both methods ignore their arguments and complete at once from
                        // LocationManager's cached fix, or null. Play services' getCurrentLocation
                        // may instead wait for a fresh fix.
                        return Tasks.forResult(lastKnownLocation(locationManager));
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "toString":
                        return "FusedLocationProviderClient stand-in";
                    default:
                        throw new UnsupportedOperationException(
                                "Not in the fused location stand-in: " + method.getName());
                }
            }
        };
        return (FusedLocationProviderClient) Proxy.newProxyInstance(
                FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class},
                handler);
    }

    private static Location lastKnownLocation(LocationManager locationManager) {
        for (String provider : PROVIDERS) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        return null;
    }
}
