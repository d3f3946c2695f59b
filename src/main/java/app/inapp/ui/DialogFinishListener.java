/*
 * Closes the dialog activity when its dismiss button is tapped, without running any campaign
 * action.
 */
package app.inapp.ui;

import android.view.View;

import com.dorbevex.android.internal.activities.DialogActivity;

class DialogFinishListener implements View.OnClickListener {

    final DialogView dialog;
    final DialogActivity activity;

    DialogFinishListener(DialogView dialog, DialogActivity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
