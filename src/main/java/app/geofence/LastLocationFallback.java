/*
 * Wraps a location callback so that a null result is replaced by the tracker's last saved location
 * before the delegate runs. The delegate still gets null when no location was ever saved.
 */
package app.geofence;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;

class LastLocationFallback implements OnSuccessListener<Location> {

    final LocationTracker locationTracker;
    final OnSuccessListener delegate;

    LastLocationFallback(LocationTracker locationTracker, OnSuccessListener delegate) {
        this.locationTracker = locationTracker;
        this.delegate = delegate;
    }

    @Override
    public void onSuccess(Location location) {

        Location result = location;

        if (result == null) {
            result = locationTracker.lastLocation;
        }
        delegate.onSuccess(result);
    }
}
