/*
 * Loads the URL from the EXTRA_FA_URL extra into a full-window InAppWebView on a white background,
 * with a close button attached by CloseButtons. The back key walks back through the page history
 * and finishes the activity only when there is nothing left to go back to.
 */
package com.dorbevex.android.internal.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RelativeLayout;

import norlenor.inapp.InAppWebView;
import app.inapp.ui.CloseButtons;

public class FaWebViewActivity extends Activity {

    private InAppWebView webView;


    public InAppWebView getWebView() {
        return webView;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as the platform requires for window features.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        String globalUrl = getIntent().getStringExtra("EXTRA_FA_URL");

        RelativeLayout layout = new RelativeLayout(this);
        layout.setBackgroundColor(Color.WHITE);
        webView = new InAppWebView(this);
        layout.addView(webView);
        CloseButtons.attachCloseButton(this);
        this.setContentView(layout);

        webView.loadUrl(globalUrl);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for handled back presses stops the default handling, which would finish
        // the activity at once.
        if (( event.getAction() == KeyEvent.ACTION_DOWN )
                && ( keyCode == KeyEvent.KEYCODE_BACK )) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }
}
