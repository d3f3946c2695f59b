/*
 * Dialog button listener that finishes the DialogActivity; its overridden finish also dismisses
 * the dialog.
 */
package com.dorbevex.android.internal.activities;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener {
    final DialogActivity dialogActivity;


    FinishClickListener(DialogActivity dialogActivity) {
        this.dialogActivity = dialogActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialogActivity.finish();
    }
}
