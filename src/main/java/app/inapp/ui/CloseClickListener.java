/*
 * Reports the close of an in-app view to its callback when the close icon is tapped.
 */
package app.inapp.ui;

import android.app.Activity;
import android.view.View;

final class CloseClickListener implements View.OnClickListener {

    final InAppView view;

    CloseClickListener(InAppView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        // Without an Activity context the tap does nothing.
        if(view.getContext() instanceof Activity) {
            view.getEventListener().onClose();
        }
    }
}
