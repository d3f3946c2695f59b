/*
 * Button listener that finishes the hosting activity whichever button index was clicked; it does
 * not dismiss the dialog itself.
 */
package com.dorbevex.android.internal.activities;

import android.content.DialogInterface;

class DialogCloseListener implements DialogInterface.OnClickListener {
    final DialogActivity activity;

    DialogCloseListener(DialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
