/*
 * Receives the result of a location request and forwards its latitude and longitude to the session
 * manager for logging; a null location is ignored.
 */
package app.session;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;

class LocationListener implements OnSuccessListener<Location> {

    final SessionManager sessionManager;

    LocationListener(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public void onSuccess(Location location) {
        if (location == null) {
            return;
        }
        this.sessionManager.trackLocation(location.getLatitude(), location.getLongitude());
    }
}
