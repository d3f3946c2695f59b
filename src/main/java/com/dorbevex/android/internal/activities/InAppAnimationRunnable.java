/*
 * Runnable that starts the display option's exit animation on the activity's content view, with
 * the activity as its listener.
 */
package com.dorbevex.android.internal.activities;

import android.view.animation.Animation;

class InAppAnimationRunnable implements Runnable {
    final InAppTemplateActivity activity;

    InAppAnimationRunnable(InAppTemplateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Animation animation = activity.displayOption.createExitAnimation(activity);
        animation.setAnimationListener(activity);
        activity.contentView.startAnimation(animation);
        // finish is called straight after the animation starts, not from the listener's end
        // callback.
        activity.finish();
    }
}
