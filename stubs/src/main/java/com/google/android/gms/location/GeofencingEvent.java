/*
 * Stand-in for Google Play services' GeofencingEvent: these machines have no Play services; only
 * the members the SDK calls. It reads the event from these intent extras:
 *   "gms_error_code"                                        int, the error code (-1 or absent: none)
 *   "com.google.android.location.intent.extra.transition"   int, 1 enter, 2 exit, 4 dwell
 *   "com.google.android.location.intent.extra.geofence_list" ArrayList<String>, the request ids of
 *                                                           the triggering geofences
 * fromIntent gives null when the intent holds neither an error code nor a geofence list.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    private final int errorCode;
    private final int geofenceTransition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, int geofenceTransition, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.geofenceTransition = geofenceTransition;
        this.triggeringGeofences = triggeringGeofences;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        int errorCode = intent.getIntExtra("gms_error_code", -1);
        int transition = intent.getIntExtra("com.google.android.location.intent.extra.transition", -1);
        if (transition != 1 && transition != 2 && transition != 4) {
            transition = -1;
        }
        ArrayList<String> ids = intent.getStringArrayListExtra("com.google.android.location.intent.extra.geofence_list");
        if (ids == null && errorCode == -1) {
            return null;
        }
        List<Geofence> geofences = null;
        if (ids != null) {
            geofences = new ArrayList<>();
            for (String id : ids) {
                // Each triggering geofence carries only its request id, with no region,
                // transitions or expiration as in the real event.
                geofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        return new GeofencingEvent(errorCode, transition, geofences);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getGeofenceTransition() {
        return geofenceTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
