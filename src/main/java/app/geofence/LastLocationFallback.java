package app.geofence;

import android.location.Location;

import d.i.a.c.i.e_2;

/**
 * Substitutes the tracker's saved lastLocation when the fused result is null. The delegate can
 * still receive null if nothing was saved.
 */
class LastLocationFallback implements e_2<Location> {

    final LocationTracker locationTracker;
    final e_2 delegate;

    LastLocationFallback(LocationTracker locationTracker, e_2 delegate) {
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
