/*
 * Filters the fused provider's last-location result. It logs what Play Services returned, then
 * passes the location on only when it is non-null and recent (under two hours old, per isRecent).
 * Otherwise it passes null.
 */
package app.geofence;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;

class LocationSuccessListener implements OnSuccessListener<Location> {

    final LocationTracker tracker;
    final OnSuccessListener callback;

    LocationSuccessListener(LocationTracker tracker, OnSuccessListener callback) {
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
