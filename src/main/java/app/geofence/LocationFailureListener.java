/*
 * Handles a failed fused-location task by logging the exception and then calling the same success
 * callback with null. The caller therefore sees a failure the same way as no usable location.
 */
package app.geofence;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

class LocationFailureListener implements OnFailureListener {

    final LocationTracker tracker;
    final OnSuccessListener callback;

    LocationFailureListener(LocationTracker tracker, OnSuccessListener callback) {
        this.tracker = tracker;
        this.callback = callback;
    }

    @Override
    public void onFailure(Exception e) {
        tracker.logger.error("Location could not retrieved with Google Play Services. Result : " + e.toString());
        callback.onSuccess(null);
    }
}
