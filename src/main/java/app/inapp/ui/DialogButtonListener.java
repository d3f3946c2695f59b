package app.inapp.ui;

import android.view.View;

import app.buttons.Button2;

import com.dorbevex.android.internal.activities.DialogActivity;

class DialogButtonListener implements View.OnClickListener {

    final DialogView dialog;
    final DialogActivity activity;
    final Button2 action;

    DialogButtonListener(DialogView dialog, DialogActivity activity, Button2 action) {
        this.dialog = dialog;
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        // finish() only requests the close, so the activity is still usable as the argument to
        // performAction right after.
        activity.finish();
        action.performAction(activity);
    }
}
