/*
 * Work queue that passes each enqueued intent to the request handler, which it receives through
 * run. Intents that arrive before the SDK is initialised are dropped. Job id 4444 keeps all
 * request work in one queue.
 */
package com.dorbevex.android.internal.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import norlenor.config.AnalyticsConsumer;
import norlenor.config.AnalyticsDispatcher;
import com.dorbevex.config.SdkComponents;

public class RequestService extends JobIntentService implements AnalyticsConsumer {

    private RequestHandler requestHandler;

    public static void start(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, RequestService.class, 4444, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (!AnalyticsDispatcher.whenInitialised(this)) {
            Log.d(RequestService.class.getName(), "Acme SDK not initialized...");
            return;
        }

        requestHandler.handleIntent(intent);
    }

    @Override
    public void run(SdkComponents c) {
        this.requestHandler = c.getServiceManager();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // When the service is started directly, START_REDELIVER_INTENT asks the system to restart
        // it and redeliver the intent if the process is killed. The superclass call still runs;
        // only its return value is replaced.
        return Service.START_REDELIVER_INTENT;
    }
}
