/*
 * Stores a campaign that has two geofencing areas, then brings an activity to the foreground so
 * the SDK registers those areas. It then replays location transitions through the receiver's own
 * geofence PendingIntent and checks which logs they produce. The shared preferences file written
 * at registration shows that the load happened, and TestSdk.logNames reads back what the receiver
 * logged. TestSdk.reset after each test clears the SDK, so every test starts it afresh.
 */
package sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.config.SdkComponents;
import com.google.android.gms.location.Geofence;

import app.campaign.Campaign;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Areas of a stored campaign are registered with Play services; its transitions come back to the receiver. */
@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {

    /**
     * The two areas come in a fixed order, home then shop, and the registered ids stored in
     * preferences must match that order.
     */
    private static final String CAMPAIGN = "{type:'rich', identifier:'c1', name:'near', start_date:0, end_date:4102444800,"
            + " contents:{inapp_content_url:'https://example.com', inapp_content_title:'Near'},"
            + " triggers_conf:{every_time:false, geofencing_areas:["
            + "{area_id:'home', latitude:48.85, longitude:2.35, radius:50},"
            + "{area_id:'shop', latitude:48.86, longitude:2.36, radius:200}]}}";

    @After
    public void tearDown() throws Exception {
        TestSdk.reset();
    }

    @Test
    public void campaignAreasAreRegisteredAndTheirTransitionsLogged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted before the SDK starts and before the foreground event, so the
        // permission is already present when registration runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SdkComponents sdk = TestSdk.start();
        sdk.getStore().saveCampaign(Campaign.fromJson(new JSONObject(CAMPAIGN), sdk.getEventListener()), sdk.getNotificationFilter());

        // Coming to the foreground reloads the geofences.
        Robolectric.buildActivity(Activity.class).setup();
        // The registered area ids are stored joined by commas in campaign order, which gives
        // home,shop.
        assertEquals("home,shop", app.getSharedPreferences("dorbevex_geofencing", 0).getString("LOADED_GEOFENCES", null));

        // Play services fills the registered PendingIntent in with the event.
        transition(app, Geofence.GEOFENCE_TRANSITION_ENTER, "home");
        transition(app, Geofence.GEOFENCE_TRANSITION_EXIT, "shop");
        // This transition code is neither enter nor exit. The final check on the last two names
        // shows that it adds no log after the exit.
        transition(app, 4, "home");
        List<String> names = TestSdk.logNames(sdk);
        // Only the tail of the log list is compared, because starting the SDK and the foreground
        // visit may have logged earlier entries.
        assertEquals(Arrays.asList("FALogNameUserEnteredArea", "FALogNameUserExitedArea"), names.subList(names.size() - 2, names.size()));
    }

    /**
     * Builds the extras that Play services would add and sends the SDK's geofence PendingIntent
     * with them, so the receiver gets them merged into its intent. Idling the main looper delivers
     * the broadcast before the method returns, so logs are in place for the caller.
     */
    private static void transition(Application app, int transition, String areaId) throws Exception {
        Intent event = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putStringArrayListExtra("com.google.android.location.intent.extra.geofence_list",
                        new ArrayList<>(Collections.singletonList(areaId)));
        FaSdkReceiver.createGeofencePendingIntent(app).send(app, 0, event);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
