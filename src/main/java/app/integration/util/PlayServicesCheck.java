/*
 * Checks whether Google Play services can be used on this device.
 */
package app.integration.util;

import android.content.Context;

public class PlayServicesCheck {

    public static boolean isPlayServicesAvailable(Context context) {
        // True only when the availability check returns status 0.
        return (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0);
    }
}
