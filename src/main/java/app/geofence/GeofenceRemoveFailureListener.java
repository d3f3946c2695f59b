package app.geofence;

import d.i.a.c.i.d_2;

/**
 * Only logs; the stored geofence ids stay unchanged when removal fails.
 */
class GeofenceRemoveFailureListener implements d_2 {

    final GeofenceManager manager;

    GeofenceRemoveFailureListener(GeofenceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onFailure(Exception e) {
        GeofenceManager.logger.error("Failed to remove geofences :" + e.toString());
    }
}
