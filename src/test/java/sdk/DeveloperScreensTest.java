package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorbevex.android.internal.activities.DeviceIdActivity;
import com.dorbevex.android.internal.activities.FaSDKValidatorActivity;
import com.dorbevex.android.internal.activities.FaWebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeveloperScreensTest {

    @After
    public void tearDown() throws Exception {
        TestSdk.reset();
    }

    @Test
    public void validatorWebViewAndDeviceIdScreensShowWhatTheyAreGiven() {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        TestSdk.start();

        Robolectric.buildActivity(FaSDKValidatorActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String report = shadowOf(dialog).getMessage().toString();
        assertTrue(report, report.contains("✅ ApiKey : test-faid"));
        assertTrue(report, report.contains("✅ SDK services are all declared"));
        assertTrue(report, report.contains("✅ SDK receivers are all declared"));
        assertTrue(report, report.contains("✅ SDK activities are all declared"));
        assertTrue(report, report.contains("❕ Fine location permission (geofencing features won't work)"));
        assertTrue(report, report.endsWith("device-42"));

        Intent open = new Intent(app, FaWebViewActivity.class).putExtra("EXTRA_FA_URL", "https://example.com/page");
        FaWebViewActivity web = Robolectric.buildActivity(FaWebViewActivity.class, open).setup().get();
        assertEquals("https://example.com/page", shadowOf(web.getWebView()).getLastLoadedUrl());

        Activity ids = Robolectric.buildActivity(DeviceIdActivity.class).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) ids.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) screen.getChildAt(1)).getText().toString().endsWith("device-42"));
        screen.getChildAt(3).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("device-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
