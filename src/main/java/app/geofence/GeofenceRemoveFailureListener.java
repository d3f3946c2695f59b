/*
 * Logs any failure of a geofence removal task at error level with the exception text, and leaves
 * the stored identifier list as it was.
 */
package app.geofence;

import com.google.android.gms.tasks.OnFailureListener;

class GeofenceRemoveFailureListener implements OnFailureListener {

    final GeofenceManager manager;

    GeofenceRemoveFailureListener(GeofenceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onFailure(Exception e) {
        GeofenceManager.logger.error("Failed to remove geofences :" + e.toString());
    }
}
