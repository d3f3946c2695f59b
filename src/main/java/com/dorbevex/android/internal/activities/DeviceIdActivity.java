/*
 * Shows the SDK device id and lets the user copy it, register it on the server under a name, or
 * return to the app. onCreate builds the screen in code and takes the name from the launch URI.
 * RegisterClickListener then stores a progress dialog and a RegisterTask on this activity and
 * starts the task. The task calls the server API in the background and hands the JSON reply to
 * showResult on the UI thread. Cancelling the progress dialog cancels the task through onCancel.
 */
package com.dorbevex.android.internal.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import norlenor.config.AnalyticsConsumer;
import norlenor.config.AnalyticsDispatcher;
import com.dorbevex.config.SdkComponents;
import com.dorbevex.config.SdkSettings;
import app.analytics.network.ServerApi;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("setText")
public class DeviceIdActivity extends Activity implements DialogInterface.OnCancelListener {

    /**
     * Set by RegisterClickListener before the task runs, and dismissed by onPostExecute on every
     * outcome.
     */
    ProgressDialog progressDialog;
    /**
     * Empty when the launch URI or its user info is missing; the register button then only shows
     * an error toast.
     */
    String registrationName;
    RegisterTask registerTask;
    private TextView statusView;

    /**
     * A reply whose "success" is not true is shown in red. When errorId is 3, the server message
     * is shown alone; any other error prefixes it with a generic sentence. For example,
     * {"success":false,"errorId":3,"error_message":"Name taken"} shows just "Name taken". On
     * success the name is read from result.device.name, and a missing key falls back to a generic
     * success text.
     */
    private void showResult(JSONObject res) {
        if(!res.optBoolean("success", false)) {
            statusView.setTextColor(Color.RED);
            if(res.optInt("errorId", 0) == 3) {
                statusView.setText(res.optString("error_message"));
            } else {
                statusView.setText(" An error occurred when registering your device id :" + res.optString("error_message"));
            }
        } else {
            try {
                statusView.setText("Your device is successfully registered under the name: \n\n "
                        + res.getJSONObject("result")
                        .getJSONObject("device")
                        .getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
                statusView.setText("Your device is successfully registered !");

            }
        }
    }

    /**
     * RegisterClickListener makes the progress dialog cancelable, and cancelling it stops the
     * task. A cancelled AsyncTask runs onCancelled instead of onPostExecute, so statusView keeps
     * its earlier text.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        registerTask.cancel(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 50, 50, 50);
        layout.setGravity(Gravity.CENTER);

        statusView = new TextView(this);
        statusView.setTextSize(18);
        LinearLayout.LayoutParams statusLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusLayoutParams.setMargins(0, 100, 0, 100);
        statusView.setLayoutParams(statusLayoutParams);
        statusView.setGravity(Gravity.CENTER);

        TextView deviceIdView = new TextView(this);
        deviceIdView.setTextSize(24);
        deviceIdView.setTextColor(Color.parseColor("#f05841"));
        LinearLayout.LayoutParams idLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        idLayoutParams.setMargins(0, 100, 0, 100);
        deviceIdView.setLayoutParams(idLayoutParams);
        deviceIdView.setGravity(Gravity.CENTER);
        deviceIdView.setText("Device ID : \n\n\n " + SdkSettings.getDeviceId());
        deviceIdView.setTextIsSelectable(true);
        // the registration name is the user part of the launch URI
        try {
            // Only the text before the first "@" of the user info is kept: user info "tester@lab"
            // gives "tester", and "@lab" gives an empty name.
            Uri uri = getIntent().getData();
            if (uri != null) {
                String userInfo = uri.getUserInfo();
                if (userInfo != null)
                    registrationName = userInfo.split("@")[0];
                else
                    registrationName = "";
            } else {
                registrationName = "";
            }
        } catch (Exception ignored) {
        }

        // Each button's listener holds this activity, which is how the listeners reach
        // registrationName, progressDialog and registerTask.
        Button registrationButton = new Button(this);
        LinearLayout.LayoutParams registrationButtonLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        registrationButtonLayout.setMargins(0, 100, 0, 100);
        registrationButton.setTextSize(20);
        registrationButton.setText("Register my device Id");
        registrationButton.setLayoutParams(registrationButtonLayout);
        registrationButton.setOnClickListener(new RegisterClickListener(this));

        Button copyButton = new Button(this);
        copyButton.setTextSize(20);
        copyButton.setText("Copy in clipboard");
        LinearLayout.LayoutParams copyButtonLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        copyButtonLayout.setMargins(0, 100, 0, 100);
        copyButton.setLayoutParams(copyButtonLayout);
        copyButton.setOnClickListener(new CopyClickListener(this));

        Button dismissButton = new Button(this);
        LinearLayout.LayoutParams dismissButtonLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dismissButtonLayout.setMargins(0, 100, 0, 100);
        dismissButton.setTextSize(20);
        dismissButton.setText("Dismiss");
        dismissButton.setLayoutParams(dismissButtonLayout);
        dismissButton.setOnClickListener(new DismissClickListener(this));

        layout.addView(statusView);
        layout.addView(deviceIdView);
        layout.addView(registrationButton);
        layout.addView(copyButton);
        layout.addView(dismissButton);

        // Scrolls when the views are taller than the window, as after a registration.
        ScrollView scrollView = new ScrollView(this);
        // Stretches the layout to the window height, so its CENTER gravity still centres the
        // content when it is shorter than the screen.
        scrollView.setFillViewport(true);
        scrollView.addView(layout);
        this.setContentView(scrollView);


    }

    /**
     * Passes itself to AnalyticsDispatcher.whenInitialised as an AnalyticsConsumer, and only its
     * run method assigns apiClient. When the SDK is reported as not initialised, or when
     * registerTestDevice returns null, the result is null.
     */
    class RegisterTask extends AsyncTask<String,String,JSONObject> implements AnalyticsConsumer {

        private ServerApi apiClient;

        @Override
        protected JSONObject doInBackground(String[] params) {
            JSONObject res;
            if (AnalyticsDispatcher.whenInitialised(this)) {
                res = apiClient.registerTestDevice(params[0]);
            } else {
                res = null;
                Log.d(RegisterTask.class.getName(), "Sampleco SDK not initialized...");
            }
            return res;
        }

        @Override
        public void run(SdkComponents sdkComponents) {
            apiClient= sdkComponents.getServerApi();
        }

        /**
         * Runs on the UI thread, so it can write to statusView. A null reply is reported in red as
         * a connection or initialisation problem, and the progress dialog is dismissed on every
         * path.
         */
        @Override
        protected void onPostExecute(JSONObject res) {
            super.onPostExecute(res);
            if(res != null){
                showResult(res);
            } else {
                statusView.setTextColor(Color.RED);
                statusView.setText("Could not connect to the server to register the device. Check your connection and the status initialization of Sampleco SDK.");
            }
            progressDialog.dismiss();
        }
    }
}
