/*
 * Stand-in for Google Play services' fused location provider and location-settings check, a host
 * program that is absent here (its client library is real, but nothing answers it). Under
 * Robolectric it takes the place of LocationServices and answers from the Android LocationManager,
 * whose location a run or a test sets. Registered for every run in robolectric.properties.
 */
package stubs;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@Implements(LocationServices.class)
public class ShadowLocationServices {
    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return fusedClient(activity);
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return fusedClient(context);
    }

    @Implementation
    protected static SettingsClient getSettingsClient(Activity activity) {
        return settingsClient(activity);
    }

    @Implementation
    protected static SettingsClient getSettingsClient(Context context) {
        return settingsClient(context);
    }

    private static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The newest last known fix of the GPS and network providers, or null.
     */
    private static Location lastLocation(Context context) {
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = locationManager(context).getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        return best;
    }

    private static FusedLocationProviderClient fusedClient(Context context) {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(ShadowLocationServices.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getCurrentLocation":
                        case "getLastLocation":
                            // Both calls answer with the newest stored fix and ignore their other
                            // arguments, while the fused provider's getCurrentLocation waits for a
                            // fresh fix.
                            return Tasks.forResult(lastLocation(context));
                        case "requestLocationUpdates":
                            // The LocationRequest's interval and priority are ignored and updates
                            // come from the GPS provider alone, whereas the fused provider honours
                            // the request and draws on several sources.
                            return requestUpdates(context, (LocationCallback) args[1], (Looper) args[2]);
                        case "removeLocationUpdates":
                            LocationListener listener = listeners.remove((LocationCallback) args[0]);
                            if (listener != null) locationManager(context).removeUpdates(listener);
                            return Tasks.forResult(null);
                        default:
                            // Other client methods, such as flushLocations, throw here, while the
                            // real client supports them.
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /**
     * Hands the last known fix to the callback at once, then every fix the GPS provider reports.
     */
    private static Task<Void> requestUpdates(Context context, LocationCallback callback, Looper looper) {
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        listeners.put(callback, listener);
        locationManager(context).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, looper);
        Location last = lastLocation(context);
        if (last != null) listener.onLocationChanged(last);
        return Tasks.forResult(null);
    }

    /**
     * Satisfied while location is on; otherwise the settings cannot be changed from here.
     */
    private static SettingsClient settingsClient(Context context) {
        return (SettingsClient) Proxy.newProxyInstance(ShadowLocationServices.class.getClassLoader(),
                new Class<?>[]{SettingsClient.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("checkLocationSettings")) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    // The LocationSettingsRequest is ignored, so only whether location is on
                    // decides the result, unlike Play services, which checks the requested
                    // settings.
                    if (locationManager(context).isLocationEnabled()) {
                        return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, null)));
                    }
                    return Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
                });
    }
}
