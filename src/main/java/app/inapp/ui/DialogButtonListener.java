/*
 * Handles a tap on a campaign button in a dialog by closing the dialog activity and then running
 * the button's action.
 */
package app.inapp.ui;

import android.view.View;

import app.buttons.CampaignButton;

import com.dorbevex.android.internal.activities.DialogActivity;

class DialogButtonListener implements View.OnClickListener {

    final DialogView dialog;
    final DialogActivity activity;
    final CampaignButton action;

    DialogButtonListener(DialogView dialog, DialogActivity activity, CampaignButton action) {
        this.dialog = dialog;
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        // The activity is finished before the action runs, but it is still passed to the action.
        activity.finish();
        action.performAction(activity);
    }
}
