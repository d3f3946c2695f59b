/*
 * Runs when an add-geofences task succeeds. It logs the request identifier of each geofence in the
 * GeofencingRequest it was built with, adds those identifiers to the list loaded from the manager,
 * and passes the list back to the manager to store. The request given here must be the one the
 * task registered, because it is the only source of the identifiers.
 */
package app.geofence;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;

import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;

class GeofenceAddSuccessListener implements OnSuccessListener<Void> {

    final GeofenceManager manager;
    final GeofencingRequest request;

    GeofenceAddSuccessListener(GeofenceManager manager, GeofencingRequest request) {
        this.manager = manager;
        this.request = request;
    }

    @Override
    public void onSuccess(Void unused) {

        StringBuilder sb = new StringBuilder();

        sb.append("The following geofences were added with success : ");
        sb.append("\n");
        sb.append("-------------");
        sb.append("\n");

        List<String> geofences = manager.loadGeofenceIds();

        for (Geofence g : request.getGeofences()) {
            String id = g.getRequestId();

            sb.append("Geofence request identifier : ");
            sb.append(id);
            sb.append("\n");

            geofences.add(id);
        }

        sb.append("-------------");
        sb.append("\n");

        GeofenceManager.logger.debug(sb.toString());

        // The list is stored once, after the loop, so all identifiers of the request are saved in
        // one call.
        manager.storeGeofenceIds(geofences);
    }
}
