package app.geofence;

import com.google.android.gms.location.c_2;
import com.google.android.gms.location.g_2;

import d.i.a.c.i.e_2;

import java.util.List;

/**
 * After a successful add, appends each requested geofence id to the stored list and saves it.
 * There is no duplicate check, and the loaded list must be mutable.
 */
class GeofenceAddSuccessListener implements e_2<Void> {

    final GeofenceManager manager;
    final g_2 request;

    GeofenceAddSuccessListener(GeofenceManager manager, g_2 request) {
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

        for (c_2 g : request.q()) {
            String id = g.o();

            sb.append("Geofence request identifier : ");
            sb.append(id);
            sb.append("\n");

            geofences.add(id);
        }

        sb.append("-------------");
        sb.append("\n");

        GeofenceManager.logger.debug(sb.toString());

        manager.storeGeofenceIds(geofences);
    }
}
