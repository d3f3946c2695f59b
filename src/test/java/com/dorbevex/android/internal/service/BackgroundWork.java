/*
 * Stands in for the job scheduler in Robolectric tests of the SDK's background work. Every enqueue
 * call is recorded in a static queue that all instances and tests share. run drains that queue
 * first in, first out, building a fresh service for each item and passing the item's intent to its
 * onHandleWork. Because the queue outlives a test, clear drops work left over from earlier ones.
 * startJob stands apart and calls a JobService's onStartJob directly.
 */
package com.dorbevex.android.internal.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the OS's part for the SDK's background work: Robolectric records the work enqueued on a
 * JobIntentService and the jobs scheduled with JobScheduler, but never runs them. This shadow keeps
 * the enqueued work, and {@link #run()} hands each item to the real service's onHandleWork.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class BackgroundWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final List<Object[]> queue = new ArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (queue) {
            // Only the JobInfo and the work's intent are kept, which is all handle needs to find
            // and feed the service.
            queue.add(new Object[]{job, work.getIntent()});
        }
        // Passing the call on to the parent keeps Robolectric's own record of the work and returns
        // the parent's result.
        return super.enqueue(job, work);
    }

    /** Runs the enqueued work, and the work that it enqueues, until none is left; returns how many items ran. */
    public static int run() {
        int count = 0;
        while (true) {
            // Idling the main looper before every check lets tasks posted there enqueue more work,
            // which this same loop then runs. The queue is read only after that idle.
            shadowOf(Looper.getMainLooper()).idle();
            Object[] item;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    return count;
                }
                item = queue.remove(0);
            }
            handle(((JobInfo) item[0]).getService().getClassName(), (Intent) item[1]);
            count++;
        }
    }

    /** Forgets work left from an earlier test. */
    public static void clear() {
        synchronized (queue) {
            queue.clear();
        }
    }

    private static void handle(String serviceClass, Intent intent) {
        try {
            // The named class must extend JobIntentService and declare onHandleWork itself,
            // because getDeclaredMethod does not see inherited methods. A reflection failure
            // becomes an AssertionError that fails the test.
            Class<? extends JobIntentService> type = Class.forName(serviceClass).asSubclass(JobIntentService.class);
            JobIntentService service = Robolectric.buildService(type).create().get();
            Method onHandleWork = type.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            onHandleWork.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the scheduled job of the given JobService class, as the OS does when its constraints are met. */
    public static boolean startJob(Class<? extends JobService> type, JobParameters params) {
        // Each call builds and creates a new service instance and returns whatever its onStartJob
        // returns.
        return Robolectric.buildService(type).create().get().onStartJob(params);
    }
}
