package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Parcel;

import com.dorbevex.android.internal.service.BackgroundWork;
import com.dorbevex.config.SdkComponents;

import app.log.Session;
import app.storage.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.stream.Collectors;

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
        Session session = sdk.getSessionManager().getCurrentSession();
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
    public void storedLogsWhoseDetailsAreNotAnObjectReadBackEmptyAfterTheUpgradeTo14() throws Exception {
        SQLiteDatabase v13 = new DatabaseHelper(RuntimeEnvironment.getApplication(), 13) { }.getWritableDatabase();
        v13.execSQL("INSERT INTO logs(session_local_id, log_type, log_details, log_name, log_date, log_sent)"
                + " VALUES (1, 0, ?, 'opened', 1, 0)", new Object[]{"{\"TYPE\":\"JSON\",\"DETAILS\":\"x\"}"});
        v13.close();

        SdkComponents sdk = TestSdk.start();
        TestSdk.database(sdk).execSQL("INSERT INTO logs(session_local_id, log_type, log_details, log_name, log_date, log_sent)"
                + " VALUES (1, 0, 'not json', 'closed', 2, 0)");

        assertEquals("[{}, {}]", sdk.getStore().getLogsForSession(1).stream()
                .map(log -> log.getDetails().toString()).collect(Collectors.toList()).toString());
    }

    @Test
    public void twoCopiesOfANewSessionAreEqual() {
        TestSdk.start();
        Session session = new Session(120);
        session.setLogs(new ArrayList<>());
        Parcel parcel = Parcel.obtain();
        session.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        assertTrue(session.equals(new Session(parcel)));
        parcel.recycle();
    }

    @Test
    public void aRestartWithinTheTimeoutRestoresTheSession() throws Exception {
        SdkComponents sdk = TestSdk.start();
        TestSdk.offline(sdk);
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        BackgroundWork.run();
        long session = sdk.getSessionManager().getCurrentSession().getSessionLocalId();

        TestSdk.reset();
        SdkComponents restarted = TestSdk.start();

        assertEquals(session, restarted.getSessionManager().getCurrentSession().getSessionLocalId());
        assertEquals(1, Collections.frequency(TestSdk.logNames(restarted), "FALogNameStartSession"));
    }
}
