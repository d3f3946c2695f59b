/*
 * Runs when a remove-geofences task succeeds. It logs each identifier it was given, then loads the
 * manager's stored identifier list, deletes those identifiers from it and stores the result.
 */
package app.geofence;

import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;

class GeofenceRemoveSuccessListener implements OnSuccessListener<Void> {

    final GeofenceManager manager;
    final List identifiers;

    GeofenceRemoveSuccessListener(GeofenceManager manager, List identifiers) {
        this.manager = manager;
        this.identifiers = identifiers;
    }

    @Override
    public void onSuccess(Void unused) {

        StringBuilder sb = new StringBuilder();
        sb.append("The following geofences were removed with success : ");
        sb.append("\n");
        sb.append("-------------");
        sb.append("\n");

        for (Object id : identifiers) {
            sb.append("Geofence request identifier : ");
            sb.append(id);
            sb.append("\n");
        }

        sb.append("-------------");
        sb.append("\n");

        GeofenceManager.logger.debug(sb.toString());

        List geofences = this.manager.loadGeofenceIds();

        for (Object id : identifiers) {
            // List.remove(Object) drops only the first equal element, so an identifier stored
            // twice keeps one copy. Identifiers that are not in the list are ignored.
            geofences.remove(id);
        }

        this.manager.storeGeofenceIds(geofences);
    }

}
