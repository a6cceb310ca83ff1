// Stand-in for Google Play services' FusedLocationProviderClient: the platform's LocationManager
// and its GPS provider give the positions.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    private final Context context;
    private final LocationManager manager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        listeners.put(callback, listener);
        // Only the interval and minimum distance are used here, and the request's priority is
        // ignored, unlike Play services.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis, request.minUpdateDistanceMeters, listener, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null)
            manager.removeUpdates(listener);
    }

    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        Task<Location> task = new Task<>();
        try {
            // Priority and the cancellation token are ignored here, unlike Play services.
            manager.getCurrentLocation(LocationManager.GPS_PROVIDER, null, context.getMainExecutor(), task::setResult);
        } catch (RuntimeException e) {
            task.setException(e);
        }
        return task;
    }
}
