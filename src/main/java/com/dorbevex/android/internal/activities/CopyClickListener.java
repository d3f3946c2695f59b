/*
 * Handles DeviceIdActivity's copy button. A click puts the SDK device id on the system clipboard
 * as plain text, using the id as both the clip label and its content, then shows a short toast.
 * When the clipboard service is unavailable, the click does nothing.
 */
package com.dorbevex.android.internal.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.dorbevex.config.SdkSettings;

class CopyClickListener implements View.OnClickListener {
    final DeviceIdActivity activity;

    CopyClickListener(DeviceIdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(SdkSettings.getDeviceId(),SdkSettings.getDeviceId());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(v.getContext(), "Device Id copied", Toast.LENGTH_SHORT).show();
        }
    }
}
