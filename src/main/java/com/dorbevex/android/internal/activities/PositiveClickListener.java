/*
 * Positive button of the rating question dialog. It logs the positive-press event with the
 * campaign identifier, then shows the positive follow-up dialog, which sets DialogActivity's
 * viewState to POSITIVE.
 */
package com.dorbevex.android.internal.activities;

import android.content.DialogInterface;

import app.log.AnalyticsLog;
import app.campaign.RatingCampaign;

class PositiveClickListener implements DialogInterface.OnClickListener {
    final DialogActivity dialogActivity;
    final RatingCampaign campaign;

    PositiveClickListener(DialogActivity dialogActivity, RatingCampaign campaign) {
        this.dialogActivity = dialogActivity;
        this.campaign = campaign;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialogActivity.eventLogger.logEventWithValue(AnalyticsLog.LogType.AUTOMATIC, "FALogNameInAppEvaluationPosPressed", campaign.getIdentifier());
        dialogActivity.showPositiveDialog(campaign);
    }
}
