package com.dorbevex.android.internal.activities;

import android.content.DialogInterface;

import app.log.AnalyticsLog;
import app.campaign.RatingCampaign;

/**
 * Click handler for the rate answer of a rating dialog.
 */
class DialogRateListener implements DialogInterface.OnClickListener {
    final DialogActivity activity;
    final RatingCampaign action;

    DialogRateListener(DialogActivity activity, RatingCampaign action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The event is logged before leaving, while the activity and its logger are still
        // available.
        activity.eventLogger.logEventWithValue(
                AnalyticsLog.LogType.AUTOMATIC,
                "FALogNameInAppEvaluationRatePressed",
                action.getIdentifier());
        activity.openPlayStore();
        // Finishes the activity after opening the store so that going back does not return to the
        // dialog.
        activity.finish();
    }
}
