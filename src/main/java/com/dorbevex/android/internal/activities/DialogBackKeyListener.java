/*
 * Key listener for a campaign dialog: Back dismisses the dialog and finishes its activity.
 */
package com.dorbevex.android.internal.activities;

import android.content.DialogInterface;
import android.view.KeyEvent;

class DialogBackKeyListener implements DialogInterface.OnKeyListener {
    final DialogActivity activity;

    DialogBackKeyListener(DialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
            activity.finish();
        }
        // Every key, Back included, is reported as unhandled, so the dialog's own key handling
        // still runs.
        return false;
    }
}
