package app.geofence;

import android.location.Location;

import d.i.a.c.i.e_2;

/**
 * Forwards the location only when it is under two hours old. Stale or null locations reach the
 * callback as null.
 */
class LocationSuccessListener implements e_2<Location> {

    final LocationTracker tracker;
    final e_2 callback;

    LocationSuccessListener(LocationTracker tracker, e_2 callback) {
        this.tracker = tracker;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Location location) {

        tracker.logger.debug("Location retrieved with Google Play Services. Result : " + (location != null ? location.toString() : null));

        Location result = location != null && tracker.isRecent(location) ? location : null;

        callback.onSuccess(result);
    }
}
