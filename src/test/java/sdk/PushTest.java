/*
 * Feeds push payloads to the SDK's message handler and checks the notifications posted in the
 * shadow NotificationManager and the secondary inbox entries. It then sends a notification's
 * content intent to act as a tap and checks the logs and the activity or handler that received the
 * deep link. The payload helper builds a standard push with optional extras and is also used by
 * other tests. TestSdk.reset after each test clears the SDK, and SDK_INT is restored in a finally
 * block wherever it is changed.
 */
package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.dorbevex.config.SdkComponents;

import app.log.PushData;
import app.push.notification.PushActionHandler;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/** A push payload becomes a notification and an inbox message; opening it logs and hands on its deep link. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @After
    public void tearDown() throws Exception {
        TestSdk.reset();
    }

    @Test
    public void aPushIsShownStoredAndOpenedOnItsDeepLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app's icon stands in for the small icon when the app has no ic_fa_notification.
        app.getApplicationInfo().icon = android.R.drawable.ic_dialog_info;
        SdkComponents sdk = TestSdk.start();

        sdk.getLocationSender().processMessage(PushData.parse(payload("p1", "", "")));

        // The push id is the notification tag, and its hashCode is the notification id.
        Notification posted = notifications(app).getNotification("p1", "p1".hashCode());
        assertEquals(android.R.drawable.ic_dialog_info, posted.getSmallIcon().getResId());
        assertEquals("Sale", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half price", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The big text repeats the alert, so the expanded notification shows the same words.
        assertEquals("Half price", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The push is also stored as a secondary inbox message under its title.
        assertEquals("Sale", SdkInfo.secondaryInbox.getAll().get(0).getTitle());

        // A push with only an alert shows the alert.
        sdk.getLocationSender().processMessage(PushData.parse("{aps:{alert:'Back in stock', other:{FA:{i:'a1'}}}}"));
        Notification alertOnly = notifications(app).getNotification("a1", "a1".hashCode());
        assertEquals("Back in stock", alertOnly.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Back in stock", alertOnly.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // Sending the content intent and idling the main looper acts as a tap.
        posted.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(TestSdk.logNames(sdk).contains("FALogNameApplicationOpenedFromPushMessage"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The deep link becomes the data of a VIEW intent, and each c parameter becomes a string
        // extra.
        assertEquals("app://sale", view.getDataString());
        assertEquals("red", view.getStringExtra("color"));
    }

    @Test
    public void aPushWithoutIdOrDeepLinkIsShownAndOpensTheAppOnTopOfItsStack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().icon = android.R.drawable.ic_dialog_info;
        // Registers a launcher activity, because with no deep link the tap has to open the app's
        // launcher.
        ComponentName main = new ComponentName(app, "example.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        SdkComponents sdk = TestSdk.start();

        sdk.getLocationSender().processMessage(PushData.parse("{aps:{alert:'Hi', other:{FA:{}}}}"));
        // A push with no id is posted with a null tag and id 0.
        notifications(app).getNotification(null, 0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(main, launch.getComponent());
        // Only the CLEAR_TOP bit is masked out, since other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void aSilentPushIsNotShownAndTheBadgeAddsUpBelowOreo() {
        Application app = RuntimeEnvironment.getApplication();
        SdkComponents sdk = TestSdk.start();

        // The fa_silence parameter set to true keeps the push out of both the notification list
        // and the inbox.
        sdk.getLocationSender().processMessage(PushData.parse(payload("s1", "", ", {k:'fa_silence', v:'true'}")));
        assertEquals(0, notifications(app).size());
        assertTrue(SdkInfo.secondaryInbox.getAll().isEmpty());

        // From Oreo the channel shows the badge; below it the count is set on each notification.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            // The finally block restores SDK_INT, even when processing throws, so later tests run
            // on the normal level.
            sdk.getLocationSender().processMessage(PushData.parse(payload("b1", ", badge_delta:2", "")));
            sdk.getLocationSender().processMessage(PushData.parse(payload("b2", ", badge_delta:3", "")));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        // Below Oreo the number adds up across pushes: 2 for b1, then 2 + 3 = 5 for b2.
        assertEquals(2, notifications(app).getNotification("b1", "b1".hashCode()).number);
        assertEquals(5, notifications(app).getNotification("b2", "b2".hashCode()).number);
    }

    @Test
    public void theAppsHandlerNamedInTheManifestGetsTheDeepLinkAndParameters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        // The manifest metadata under this key names the handler class by its full name.
        metaData.putString("com.norlenor.deeplinking.handler", AppHandler.class.getName());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        SdkComponents sdk = TestSdk.start();

        sdk.getLocationSender().processMessage(PushData.parse(payload("p1", "", "")));
        notifications(app).getNotification("p1", "p1".hashCode()).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("app://sale", AppHandler.link);
        assertEquals("red", AppHandler.parameters.get("color"));
        // The handler received the link, and no activity was started for it.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** An app's listener, as the manifest names it. */
    public static class AppHandler extends PushActionHandler {
        /**
         * The fields are static because the test never holds the handler instance, which is named
         * only by its class.
         */
        static String link;
        static Map<String, String> parameters;

        @Override
        public void handleSilentEvent(Context context, String name, Map<String, String> attributes) {
            link = name;
            parameters = attributes;
        }
    }

    private static ShadowNotificationManager notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** A payload with the title "Sale", the alert "Half price", the deep link app://sale and the parameter color=red, plus the given extras. */
    static String payload(String id, String faExtra, String params) {
        // faExtra goes inside FA after the deep link, and params goes inside the c array after
        // color, so each needs a leading comma, or is empty.
        return "{aps:{title:'Sale', alert:'Half price', other:{FA:{i:'" + id + "', dlu:'app://sale'" + faExtra
                + ", c:[{k:'color', v:'red'}" + params + "]}}}}";
    }
}
