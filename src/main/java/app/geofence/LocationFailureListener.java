package app.geofence;

import d.i.a.c.i.d_2;
import d.i.a.c.i.e_2;

/**
 * Logs the failure and reports it as a successful null result, so callers only handle onSuccess.
 */
class LocationFailureListener implements d_2 {

    final LocationTracker tracker;
    final e_2 callback;

    LocationFailureListener(LocationTracker tracker, e_2 callback) {
        this.tracker = tracker;
        this.callback = callback;
    }

    @Override
    public void onFailure(Exception e) {
        tracker.logger.error("Location could not retrieved with Google Play Services. Result : " + e.toString());
        callback.onSuccess(null);
    }
}
