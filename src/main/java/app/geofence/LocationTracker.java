/*
 * Supplies the device location in two ways: requestLocation delivers it to a callback, and
 * getCurrentLocation blocks until it has one. Both need fine or coarse location permission. Both
 * prefer the fused provider's last location when Play Services are available, use a recent GPS or
 * network fix otherwise, and fall back to lastLocation. lastLocation is loaded from shared
 * preferences at construction and replaced only through updateLastLocation, which also persists
 * it; isValidLocation measures new fixes against it.
 */
package app.geofence;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import app.integration.util.Clock;
import app.integration.util.Logger;
import app.integration.util.PlayServicesCheck;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Allows to track user's location.
 */
public class LocationTracker {

    /**
     * One hour in milliseconds: 1 * 60 * 60 = 3600 s, converted to 3,600,000 ms. isValidLocation
     * compares time gaps against it.
     */
    static final long MIN_INTERVAL = TimeUnit.SECONDS.toMillis(1 * 60 * 60);
    static final Logger logger = new Logger(LocationTracker.class);
    private final Context context;
    private final LocationStorage storage;
    private final LocationManager locationManager;
    /**
     * Package-private so that LastLocationFallback can read it. It is null when nothing was ever
     * stored.
     */
    Location lastLocation;
    private final FusedLocationProviderClient fusedClient;

    public LocationTracker(Context context) {
        this(context, new LocationStorage(context));
    }

    LocationTracker(Context context, LocationStorage locationStorage) {
        this.context = context;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        this.storage = locationStorage;
        this.lastLocation = this.storage.loadLocation();
        fusedClient = LocationServices.getFusedLocationProviderClient(this.context);
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * On success, LocationSuccessListener turns a null or stale fix into null. On failure,
     * LocationFailureListener passes null. So resultCallback sees null both for no fix and for an
     * error.
     */
    private void requestFusedLocation(OnSuccessListener<Location> resultCallback) {
        Task<Location> task = this.fusedClient.getLastLocation();
        task.addOnSuccessListener(new LocationSuccessListener(this, resultCallback));
        task.addOnFailureListener(new LocationFailureListener(this, resultCallback));
    }

    /**
     * Turns the asynchronous fused request into a blocking call. The latch listener stores the
     * result and counts down, and await has no timeout. An interrupt makes the method return null.
     */
    private Location requestLocationBlocking() {
        CountDownLatch latch = new CountDownLatch(1);
        Location[] result = {null};
        requestFusedLocation(new LocationLatchListener(this, result, latch));

        try {
            latch.await();
        } catch (InterruptedException e) {
            this.logger.error(e.toString());
            result[0] = null;
        }
        return result[0];
    }

    // Create a location with the following parameters.
    public Location createLocation(double latitude, double longitude) {

        Location location = new Location("Northwind");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix carries the current Clock time, so isRecent treats it as fresh.
        location.setTime(Clock.now());
        return location;
    }

    /**
     * Requests the current location and passes it to the callback.
     */
    @SuppressLint("MissingPermission")
    public void requestLocation(OnSuccessListener<Location> resultCallback) {

        boolean locationPermissionFine = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean locationPermissionCoarse = hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (locationPermissionFine || locationPermissionCoarse) {
            if (PlayServicesCheck.isPlayServicesAvailable(context)) {
                // The fallback wraps the callback so that a null from either fused listener
                // becomes lastLocation.
                requestFusedLocation(new LastLocationFallback(this, resultCallback));
            } else {
                // On this path the callback runs synchronously, before requestLocation returns.
                Location location = getLastKnownLocation();
                resultCallback.onSuccess(location != null ? location : lastLocation);
            }
        } else {
            // Without either permission the callback is never called.
            logger.debug("Location permission is not granted");
        }
    }

    /**
     * Checks whether the location is far enough or late enough from the last location to be processed.
     *
     * @param location whom its validity has to be checked
     */
    public boolean isValidLocation(Location location) {

        boolean valid = true;

        // A fix is rejected only when all three conditions hold. For example, 50 m away and 30
        // minutes later is rejected; 50 m and 2 hours later passes; 150 m and 1 minute later
        // passes. This method does not update lastLocation.
        if (lastLocation != null // We should always save the first Location.
                && lastLocation.distanceTo(location) < (100.0f) // We should process location when the user move to at least 100.0 meters
                && (location.getTime() - lastLocation.getTime()) < MIN_INTERVAL) {// or at least after an hour
            valid = false;
            long timeDiff = TimeUnit.MILLISECONDS.toSeconds(location.getTime() - lastLocation.getTime());
            logger.debug("The following location (" + location.getLatitude() + "," + location.getLongitude() + ") is not valid - Too close from last location (Time interval: " + timeDiff + " s / Distance interval: " + lastLocation.distanceTo(location) + " m)");
        }
        return valid;
    }

    /**
     * Uses the recent 'GPS_PROVIDER' location, else the recent 'NETWORK_PROVIDER' location.
     *
     * @return last known location
     */
    Location getLastKnownLocation() {

        // The GPS fix is tried first. The network fix is used only when the GPS fix is missing or
        // not recent, and it must be recent too.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (location != null && isRecent(location)) {
            return location;
        } else {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (location != null && isRecent(location)) {
                return location;
            }
        }

        return null;
    }

    boolean isRecent(Location location) {
        // 2 h = 7,200,000 ms. A fix 90 minutes old gives 5,400,000 < 7,200,000, so it counts as
        // recent.
        long timeInMillis = TimeUnit.HOURS.toMillis(2);
        // A timestamp later than Clock.now() gives a negative difference and counts as recent.
        boolean valid = Clock.now() - location.getTime() < timeInMillis;

        if (!valid) {
            logger.debug("Location is not recent, Northwind SDK won't process it.");
        }
        return valid;
    }

    @SuppressLint("MissingPermission")
    public Location getCurrentLocation() {

        boolean locationPermissionFine = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean locationPermissionCoarse = hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

        Location locToUse;

        if (locationPermissionFine || locationPermissionCoarse) {
            if (PlayServicesCheck.isPlayServicesAvailable(context)) {
                // Blocks the calling thread until the fused task delivers a result.
                locToUse = requestLocationBlocking();
            } else {
                locToUse = getLastKnownLocation();
            }
            // Covers both a null from the provider and a stale fix filtered to null. The result is
            // still null if nothing was ever saved.
            if (locToUse == null) {
                locToUse = lastLocation;
            }
        } else {
            locToUse = null;
            logger.debug("Location permission is not granted");
        }
        return locToUse;
    }

    public boolean updateLastLocation(Location location) {

        // The field is set before the write, so lastLocation changes even when commit returns
        // false. location must be non-null, because storeLocation reads its fields.
        lastLocation = location;

        boolean success = storage.storeLocation(location);

        logger.debug("Location saved in SharedPreferences.");

        return success;
    }

    /**
     * Persists only the provider, latitude, longitude and time. Other properties of a Location are
     * not restored by loadLocation.
     */
    final static class LocationStorage {

        private final SharedPreferences preferences;

        LocationStorage(Context context) {
            this.preferences = getPreferences(context);
        }

        SharedPreferences getPreferences(Context context) {
            return context.getSharedPreferences("norlenor.preferences.falocationmanager", Context.MODE_PRIVATE);
        }

        Location loadLocation() {
            String provider = preferences.getString("provider", null);
            // Coordinates are stored as their long bit pattern, so they read back exactly.
            double latitude = Double.longBitsToDouble(preferences.getLong("latitude", Double.doubleToLongBits(0.0)));
            double longitude = Double.longBitsToDouble(preferences.getLong("longitude", Double.doubleToLongBits(0.0)));
            long time = preferences.getLong("time", 0);

            Location location = null;
            // The provider key decides whether a location was stored. Without it null is returned,
            // whatever the other keys hold.
            if (null != provider) {
                location = new Location(provider);
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                location.setTime(time);
            }

            return location;
        }

        boolean storeLocation(Location location) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("provider", location.getProvider());
            editor.putLong("latitude", Double.doubleToRawLongBits(location.getLatitude()));
            editor.putLong("longitude", Double.doubleToRawLongBits(location.getLongitude()));
            editor.putLong("time", location.getTime());
            // commit writes synchronously and returns whether the write succeeded;
            // updateLastLocation returns that value.
            return editor.commit();
        }

    }

}
