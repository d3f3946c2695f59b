package app.geofence;

import com.google.android.gms.common.api.b_2;

import d.i.a.c.i.d_2;

class GeofenceFailureListener implements d_2 {

    final GeofenceManager manager;

    GeofenceFailureListener(GeofenceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onFailure(Exception e) {

        // Only b_2 exceptions are logged. Codes 1000 to 1002 get specific messages, other codes
        // the generic one, and other exception types produce no log.
        if (e instanceof b_2) {
            final b_2 geoFenceException = (b_2) e;

            // Geofencing status codes
            switch (geoFenceException.a()) {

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
