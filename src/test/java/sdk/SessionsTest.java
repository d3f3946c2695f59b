package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.dorbevex.android.internal.service.BackgroundWork;
import com.dorbevex.config.SdkComponents;

import app.log.Session;

import java.util.Collections;

import org.junit.After;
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

    @Test
    public void theEndOfSessionAlarmClosesTheSessionOnceTheAppIsInTheBackground() throws Exception {
        SdkComponents sdk = TestSdk.start();
        TestSdk.offline(sdk);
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
        TestSdk.offline(sdk);
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        BackgroundWork.run();
        long session = sdk.getCampaignCenter().getCurrentSession().getSessionLocalId();

        TestSdk.reset();
        SdkComponents restarted = TestSdk.start();

        assertEquals(session, restarted.getCampaignCenter().getCurrentSession().getSessionLocalId());
        assertEquals(1, Collections.frequency(TestSdk.logNames(restarted), "FALogNameStartSession"));
    }
}
