/*
 * Rate button of a rating campaign dialog: it logs an automatic event whose value is the campaign
 * identifier, opens the store through the activity and then finishes it.
 */
package com.dorbevex.android.internal.activities;

import android.content.DialogInterface;

import app.log.AnalyticsLog;
import app.campaign.RatingCampaign;

class DialogRateListener implements DialogInterface.OnClickListener {
    final DialogActivity activity;
    final RatingCampaign campaign;

    DialogRateListener(DialogActivity activity, RatingCampaign campaign) {
        this.activity = activity;
        this.campaign = campaign;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.eventLogger.logEventWithValue(
                AnalyticsLog.LogType.AUTOMATIC,
                "FALogNameInAppEvaluationRatePressed",
                campaign.getIdentifier());
        // The event is logged first, so it is already recorded even if opening the store throws.
        activity.openPlayStore();
        activity.finish();
    }
}
