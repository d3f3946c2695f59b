package app.geofence;

import com.google.android.gms.common.api.ApiException;

import com.google.android.gms.tasks.OnFailureListener;

class GeofenceFailureListener implements OnFailureListener {

    final GeofenceManager manager;

    GeofenceFailureListener(GeofenceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onFailure(Exception e) {

        // Only ApiException exceptions are logged. Codes 1000 to 1002 get specific messages, other codes
        // the generic one, and other exception types produce no log.
        if (e instanceof ApiException) {
            final ApiException geoFenceException = (ApiException) e;

            // Geofencing status codes
            switch (geoFenceException.getStatusCode()) {

                case 1000:
                    GeofenceManager.logger.error("Geofence service is not available now.");
                    break;
                case 1001:
                    GeofenceManager.logger.error("Too many geofences registered.");
                    break;
                case 1002:
                    GeofenceManager.logger.error("Too many PendingIntents to the addGeofences() call.");
                    break;
                default:
                    GeofenceManager.logger.error("Unknown error: " + e.toString());
                    break;
            }
        }
    }
}
