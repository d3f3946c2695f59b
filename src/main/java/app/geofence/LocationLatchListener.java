/*
 * Lets requestLocationBlocking wait for an asynchronous result. The location is written into the
 * shared one-element array before the latch is released, so the waiting thread sees it once await
 * returns.
 */
package app.geofence;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;

import java.util.concurrent.CountDownLatch;

class LocationLatchListener implements OnSuccessListener<Location> {

    final LocationTracker tracker;
    final Location[] result;
    final CountDownLatch latch;

    LocationLatchListener(LocationTracker tracker, Location[] result, CountDownLatch latch) {
        this.tracker = tracker;
        this.result = result;
        this.latch = latch;
    }

    @Override
    public void onSuccess(Location location) {
        result[0] = location;
        latch.countDown();
    }
}
