/*
 * Negative button of a rating campaign dialog: it logs an automatic event whose value is the
 * campaign identifier, then asks the activity for its follow-up negative dialog for the same
 * campaign.
 */
package com.dorbevex.android.internal.activities;

import android.content.DialogInterface;

import app.log.AnalyticsLog;
import app.campaign.RatingCampaign;

class DialogNegativeListener implements DialogInterface.OnClickListener {
    final DialogActivity activity;
    final RatingCampaign campaign;

    DialogNegativeListener(DialogActivity activity, RatingCampaign campaign) {
        this.activity = activity;
        this.campaign = campaign;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.eventLogger.logEventWithValue(
                AnalyticsLog.LogType.AUTOMATIC,
                "FALogNameInAppEvaluationNegPressed",
                campaign.getIdentifier());
        // Unlike the rate button, this path leaves the activity open.
        activity.showNegativeDialog(campaign);
    }
}
