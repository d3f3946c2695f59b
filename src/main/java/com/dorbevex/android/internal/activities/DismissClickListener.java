/*
 * Returns to the host app. The click starts the package's launcher activity with flags that clear
 * its task and start it fresh. When the package has no launch intent, the click does nothing.
 */
package com.dorbevex.android.internal.activities;

import android.content.Intent;
import android.view.View;

class DismissClickListener implements View.OnClickListener {

    final DeviceIdActivity activity;

    DismissClickListener(DeviceIdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent launchIntent = v.getContext().getPackageManager().getLaunchIntentForPackage(v.getContext().getPackageName());
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            v.getContext().startActivity(launchIntent);
        }
    }
}
