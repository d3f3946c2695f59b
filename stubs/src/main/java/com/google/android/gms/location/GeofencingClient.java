/*
 * Stand-in for Google Play services' GeofencingClient: these machines have no Play services; only
 * the members the SDK calls. It records the added geofences by request id and drops them on
 * removal; both always succeed. Nothing watches the device's position, so no transition is ever
 * sent to the PendingIntent.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {

    private final Map<String, Geofence> geofences = new LinkedHashMap<>();

    GeofencingClient() {
    }

    /**
     * The PendingIntent is ignored, and no permission or location-setting check is made, though
     * the real client requires both.
     */
    public synchronized Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence geofence : request.getGeofences()) {
            geofences.put(geofence.getRequestId(), geofence);
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> removeGeofences(List<String> requestIds) {
        geofences.keySet().removeAll(requestIds);
        return Tasks.forResult(null);
    }
}
