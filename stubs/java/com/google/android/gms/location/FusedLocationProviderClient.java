// Stand-in for Google Play services' fused location provider client (play-services-location),
// which needs the Play services host program: it serves the locations of Android's
// LocationManager, from every enabled provider.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class FusedLocationProviderClient {
    private final Context context;
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest of the enabled providers' last known locations, or null; fails without the location permission. */
    public Task<Location> getLastLocation() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new SecurityException("no location permission"));
        }
        Location last = null;
        for (String provider : providers()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return Tasks.forResult(last);
    }

    /** The next location an enabled provider reports. */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        // In this stub the priority is ignored, and with no provider enabled the task never
        // completes unless it is cancelled; Play services honors the priority and may answer with
        // null or a recent cached fix.
        TaskCompletionSource<Location> result = new TaskCompletionSource<>(token);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                locationManager.removeUpdates(this);
                result.trySetResult(location);
            }
        };
        token.onCanceledRequested(() -> locationManager.removeUpdates(listener));
        for (String provider : providers()) {
            locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
        }
        return result.getTask();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        // In this stub every enabled provider is asked for updates at the request's shortest
        // interval; Play services paces updates by the request's interval and priority.
        for (String provider : providers()) {
            locationManager.requestLocationUpdates(provider, request.getMinUpdateIntervalMillis(), 0f, callback.listener, looper);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        locationManager.removeUpdates(callback.listener);
        return Tasks.forResult(null);
    }

    /** The enabled providers, the passive one left out: none when location is off. */
    List<String> providers() {
        List<String> providers = locationManager.getProviders(true);
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }
}
