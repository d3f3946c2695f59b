/*
 * Finishes the web-view activity when its close icon is tapped; attachCloseButton installs this
 * listener.
 */
package app.inapp.ui;

import android.view.View;

import com.dorbevex.android.internal.activities.FaWebViewActivity;

final class FinishClickListener implements View.OnClickListener {

    final FaWebViewActivity activity;

    FinishClickListener(FaWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }

}
