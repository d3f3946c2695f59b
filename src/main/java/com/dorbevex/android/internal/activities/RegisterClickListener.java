/*
 * Starts device registration. An empty or null name only shows an error toast. Otherwise the
 * listener shows a cancelable progress dialog wired to the activity's onCancel. It stores the
 * dialog and a new RegisterTask on the activity for onCancel and onPostExecute, then runs the task
 * with the name as params[0].
 */
package com.dorbevex.android.internal.activities;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

class RegisterClickListener implements View.OnClickListener {

    final DeviceIdActivity activity;

    RegisterClickListener(DeviceIdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if(TextUtils.isEmpty(activity.registrationName)) {
            Toast.makeText(this.activity, "Unknown error occurred", Toast.LENGTH_LONG).show();
        } else {
            activity.progressDialog = ProgressDialog.show(activity, "Device registration", " Waiting", true);
            activity.progressDialog.setCancelable(true);
            activity.progressDialog.setOnCancelListener(activity);
            activity.registerTask = activity.new RegisterTask();
            activity.registerTask.execute(activity.registrationName);
        }
    }
}
