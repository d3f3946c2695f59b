package com.dorbevex.android.internal.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import norlenor.config.AnalyticsConsumer;
import norlenor.config.AnalyticsDispatcher;
import com.dorbevex.config.SdkComponents;
import app.integration.util.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Job that watches connectivity by registering the shared connectivity receiver at runtime.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetworkStateService extends JobService implements AnalyticsConsumer {

    private static Logger logger = new Logger(NetworkJobInfoHolder.class);
    /**
     * Process-wide flag recording that the receiver was registered here; FaSdkReceiver reads it to
     * decide whether to unregister.
     */
    private static AtomicBoolean receiverRegistered = new AtomicBoolean(false);
    private BroadcastReceiver connectivityReceiver;

    public static void setReceiverRegistered(boolean registered) {
        NetworkStateService.receiverRegistered.set(registered);
    }

    public static boolean isReceiverRegistered() {
        return receiverRegistered.get();
    }

    @Override
    public void run(SdkComponents c) {
        this.connectivityReceiver = c.getReceiver();
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        if (!AnalyticsDispatcher.whenInitialised(this)) {
            Log.d(NetworkStateService.class.getName(), "Acme SDK not initialized...");
            // Returning false tells the scheduler that there is no work left running for this job.
            return false;
        }

        logger.debug("Job : " + params.getJobId() + " has started.");
        try {
            // registerReceiver throws if the receiver is already registered; that case is handled
            // in the catch block. The application context outlives this job, which ends below.
            getApplicationContext().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            setReceiverRegistered(true);
        } catch (Exception e) {
            logger.debug("BroadcastReceiver already registered.");
            // Even when registration fails, the flag is set and the receiver is handed a
            // connectivity intent so the current state still gets processed; an app may not send
            // that system broadcast itself.
            setReceiverRegistered(true);
            connectivityReceiver.onReceive(getApplicationContext(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        logger.debug("Job : " + params.getJobId() + " has stopped.");
        // Returning true asks the scheduler to reschedule the job if it is stopped before it
        // finishes.
        return true;
    }
}
