package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.dorbevex.android.internal.service.BackgroundWork;
import com.dorbevex.config.SdkComponents;

import app.log.Session;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SessionsTest {

    @After
    public void tearDown() throws Exception {
        TestSdk.reset();
    }

    /**
     * This machine has no backend: authorised a moment ago and with the SDK's request delay set,
     * the request work ends before it sends anything, while the storage work runs.
     */
    @Before
    public void holdRequests() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("dorbevex_pending", Context.MODE_PRIVATE).edit()
                .putLong("com.dorbevex.prefs.auth.timestamp", System.currentTimeMillis()).commit();
        app.getSharedPreferences("dorbevex_preferences", Context.MODE_PRIVATE).edit()
                .putLong("com.norlenor.android.delay", 3600000L).commit();
    }

    @Test
    public void theEndOfSessionAlarmClosesTheSessionOnceTheAppIsInTheBackground() throws Exception {
        SdkComponents sdk = TestSdk.start();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        BackgroundWork.run();
        Session session = sdk.getCampaignCenter().getCurrentSession();
        // As the sessions request does once the server has given the session its id.
        session.setSessionId("s1");
        sdk.getStore().updateSessionId(session);

        activity.pause().stop();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        BackgroundWork.run();

        assertTrue(sdk.getStore().getSessionByLocalId(session.getSessionLocalId()).isClosed());
        assertEquals(1, Collections.frequency(TestSdk.logNames(sdk), "FALogNameStartSession"));
        assertTrue(TestSdk.logNames(sdk).contains("FALogNameEnterBackground"));
        assertTrue(TestSdk.logNames(sdk).contains("FALogNameEndSession"));
    }

    @Test
    public void aRestartWithinTheTimeoutRestoresTheSession() throws Exception {
        SdkComponents sdk = TestSdk.start();
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        BackgroundWork.run();
        long session = sdk.getCampaignCenter().getCurrentSession().getSessionLocalId();

        TestSdk.reset();
        SdkComponents restarted = TestSdk.start();

        assertEquals(session, restarted.getCampaignCenter().getCurrentSession().getSessionLocalId());
        assertEquals(1, Collections.frequency(TestSdk.logNames(restarted), "FALogNameStartSession"));
    }
}
