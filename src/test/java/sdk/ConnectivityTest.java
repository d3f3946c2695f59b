/*
 * Starts the SDK, runs its scheduled NetworkStateService job by hand, and checks that this
 * registers the SDK's receiver. After that, a connectivity change and a boot completion each queue
 * one background run of pending actions, and that run stores a new last-run time.
 */
package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;

import com.dorbevex.android.internal.service.BackgroundWork;
import com.dorbevex.android.internal.service.NetworkStateService;
import com.dorbevex.config.SdkComponents;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

    /**
     * Preference key under which a pending run records when it happened; an absent or zero value
     * means no run has happened.
     */
    private static final String LAST_RUN = "com.dorbevex.prefs.PREFS_LAST_PENDING_EXECUTION_TIME";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pending = app.getSharedPreferences("dorbevex_pending", Context.MODE_PRIVATE);

    @After
    public void tearDown() throws Exception {
        TestSdk.reset();
    }

    @Test
    public void theJobRegistersTheReceiverAndConnectivityAndBootRunPendingActions() throws Exception {
        // authorised a moment ago, so the pending run makes no request first
        pending.edit().putLong("com.dorbevex.prefs.auth.timestamp", System.currentTimeMillis()).commit();
        SdkComponents sdk = TestSdk.start();
        // Drops the work queued by starting the SDK, so the counts below cover only what the
        // broadcasts queue.
        BackgroundWork.clear();

        // The job is found by its service class among all pending jobs and started as the OS
        // would, with the scheduled job's id.
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            if (job.getService().getClassName().equals(NetworkStateService.class.getName())) {
                BackgroundWork.startJob(NetworkStateService.class, params(job.getId()));
            }
        }
        // The receiver registered for CONNECTIVITY_ACTION must be the SDK's own instance.
        assertSame(sdk.getReceiver(), shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).get(0));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(1, BackgroundWork.run());
        assertNotEquals(0, pending.getLong(LAST_RUN, 0));

        // Removed so that a non-zero value after the boot broadcast can only come from that run.
        pending.edit().remove(LAST_RUN).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, BackgroundWork.run());
        assertNotEquals(0, pending.getLong(LAST_RUN, 0));
    }

    /** The parameters the OS hands to a started job; their constructor is hidden. */
    private static JobParameters params(int jobId) throws Exception {
        // Looks up the hidden constructor by its exact parameter list and passes null, zero or
        // false for everything except the job id.
        return JobParameters.class.getConstructor(IBinder.class, String.class, int.class, PersistableBundle.class,
                Bundle.class, ClipData.class, int.class, boolean.class, boolean.class, boolean.class, Uri[].class,
                String[].class, Network.class)
                .newInstance(null, null, jobId, null, null, null, 0, false, false, false, null, null, null);
    }
}
