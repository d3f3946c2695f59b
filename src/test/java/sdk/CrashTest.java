/*
 * Checks the SDK's crash handling: an uncaught exception is stored as a crash log, and an alarm is
 * set to broadcast a send to FaSdkReceiver later. The exception is also passed on to the handler
 * that was installed before the SDK started.
 */
package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.config.SdkComponents;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    /**
     * Captured when the test is constructed so that tearDown can restore it, since the SDK's
     * handler becomes the default once it starts.
     */
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(before);
        TestSdk.reset();
    }

    @Test
    public void anUncaughtExceptionIsStoredSentLaterAndHandedOn() {
        final Throwable[] handedOn = new Throwable[1];
        // Installed before TestSdk.start, so the SDK finds this handler and passes crashes on to
        // it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                handedOn[0] = throwable;
            }
        });
        SdkComponents sdk = TestSdk.start();
        RuntimeException crash = new RuntimeException("app crash");

        // Calls the now-installed handler directly instead of throwing, so the test thread keeps
        // running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertTrue(TestSdk.logNames(sdk).contains("FALogNameCrash"));
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm's PendingIntent holds the intent it will broadcast when the alarm fires.
        Intent send = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.dorbevex.android.send", send.getAction());
        assertEquals(FaSdkReceiver.class.getName(), send.getComponent().getClassName());
        assertSame(crash, handedOn[0]);
    }
}
