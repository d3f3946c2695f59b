/*
 * On creation, asks IntegrationReport to show its dialog over this activity, then sets its
 * crash-test flag to false in that order and logs a debug line.
 */
package com.dorbevex.android.internal.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

import app.integration.util.IntegrationReport;
import app.integration.util.Logger;

public class FaSDKValidatorActivity extends Activity {

    private static final Logger logger = new Logger(FaSDKValidatorActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 50, 50, 50);
        layout.setGravity(Gravity.CENTER);

        IntegrationReport.showDialog(this);
        IntegrationReport.setCrashTest(false);

        logger.debug("FaSDKValidatorActivity #onCreate");
    }

}
