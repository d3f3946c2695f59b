/*
 * Work queue that hands each enqueued intent to the campaign display manager, which it receives
 * through run. Work that arrives before the dispatcher reports the SDK initialised is dropped with
 * a debug log rather than retried.
 */
package com.dorbevex.android.internal.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import norlenor.config.AnalyticsConsumer;
import norlenor.config.AnalyticsDispatcher;
import com.dorbevex.config.SdkComponents;

public class CampaignService extends JobIntentService implements AnalyticsConsumer {

    private CampaignDisplayManager campaignHandler;

    public static void start(Context context, Intent intent) {
        // JobIntentService needs one fixed job id per service class, and 3333 is used for every
        // campaign intent.
        JobIntentService.enqueueWork(context, CampaignService.class, 3333, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (!AnalyticsDispatcher.whenInitialised(this)) {
            Log.d(CampaignService.class.getName(), "Acme SDK not initialized...");
            return;
        }

        campaignHandler.handleIntent(intent);
    }

    @Override
    public void run(SdkComponents c) {
        this.campaignHandler = c.getCampaignDisplayManager();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
