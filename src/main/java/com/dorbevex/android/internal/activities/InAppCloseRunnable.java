/*
 * Runnable that closes an in-app template activity through onClose, but does nothing while the
 * activity is paused.
 */
package com.dorbevex.android.internal.activities;

class InAppCloseRunnable implements Runnable {
    final InAppTemplateActivity activity;

    InAppCloseRunnable(InAppTemplateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if(!activity.paused) {
            activity.onClose();
        }
    }
}
