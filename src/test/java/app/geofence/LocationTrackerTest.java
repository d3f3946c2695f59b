/*
 * Exercises LocationTracker.getCurrentLocation and requestLocation against Robolectric's
 * LocationManager, and each test sets that manager's last known fixes through fix. Without a
 * location permission no fix is returned. When Play services is absent, the GPS fix wins over a
 * newer network fix. Once a package with the Play services name is installed, the newest fix wins.
 */
package app.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;

import app.integration.util.Clock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

    private Application app;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Registers the fix as the provider's last known location and stamps it age milliseconds
     * before Clock.now(), so a larger age makes an older fix. Longitude is always 2.35.
     */
    private Location fix(String provider, double latitude, long age) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(2.35);
        location.setTime(Clock.now() - age);
        shadowOf(locationManager).setLastKnownLocation(provider, location);
        return location;
    }

    @Test
    public void withoutPermissionThereIsNoLocation() {
        fix(LocationManager.GPS_PROVIDER, 48.85, 0);

        assertNull(new LocationTracker(app).getCurrentLocation());
    }

    @Test
    public void withoutPlayServicesTheGpsFixIsUsed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The GPS fix is a minute old and the network fix is fresh, yet the GPS one is returned,
        // and the coarse permission alone is enough to get it.
        fix(LocationManager.GPS_PROVIDER, 48.85, 60_000);
        fix(LocationManager.NETWORK_PROVIDER, 45.76, 0);

        assertEquals(48.85, new LocationTracker(app).getCurrentLocation().getLatitude(), 1e-9);
    }

    @Test
    public void withPlayServicesTheNewestFixIsUsed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        fix(LocationManager.GPS_PROVIDER, 48.85, 60_000);
        fix(LocationManager.NETWORK_PROVIDER, 45.76, 0);
        LocationTracker tracker = new LocationTracker(app);

        assertEquals(45.76, tracker.getCurrentLocation().getLatitude(), 1e-9);

        List<Location> answers = new ArrayList<>();
        // The callback has already run once with the fresh network fix by the time requestLocation
        // returns, since the size check follows without idling any looper.
        tracker.requestLocation(answers::add);
        assertEquals(1, answers.size());
        assertEquals(45.76, answers.get(0).getLatitude(), 1e-9);
    }
}
