/*
 * Stand-in for Google Play services' LocationServices: these machines have no Play services; only
 * the members the SDK calls.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        // Ignores context; each call returns a new client holding no geofences.
        return new GeofencingClient();
    }
}
