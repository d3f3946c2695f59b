/*
 * Opens the SDK's developer screens under Robolectric: the validator's report dialog, the web view
 * screen with a given URL, and the device id screen. On the device id screen the copy button must
 * put the id on the clipboard, and the copy and dismiss buttons must stay visible after a
 * registration link is followed.
 */
package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorbevex.android.internal.activities.DeviceIdActivity;
import com.dorbevex.android.internal.activities.FaSDKValidatorActivity;
import com.dorbevex.android.internal.activities.FaWebViewActivity;
import com.dorbevex.android.internal.service.BackgroundWork;

import backend.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DeveloperScreensTest {

    private Backend backend;

    @After
    public void tearDown() throws Exception {
        TestSdk.reset();
        if (backend != null) {
            TestBackend.stop(backend);
        }
    }

    @Test
    public void validatorWebViewAndDeviceIdScreensShowWhatTheyAreGiven() {
        Context app = RuntimeEnvironment.getApplication();
        // Set before the SDK starts, so both the validator report and the device id screen end
        // with this id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        TestSdk.start();

        Robolectric.buildActivity(FaSDKValidatorActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String report = shadowOf(dialog).getMessage().toString();
        // Report lines start with ✅ for a passed check or ❕ for a missing optional permission; the
        // report is passed to each assert so a failure shows all of it.
        assertTrue(report, report.contains("✅ ApiKey : test-faid"));
        assertTrue(report, report.contains("✅ SDK services are all declared"));
        assertTrue(report, report.contains("✅ SDK receivers are all declared"));
        assertTrue(report, report.contains("✅ SDK activities are all declared"));
        assertTrue(report, report.contains("❕ Fine location permission (geofencing features won't work)"));
        assertTrue(report, report.endsWith("device-42"));

        Intent open = new Intent(app, FaWebViewActivity.class).putExtra("EXTRA_FA_URL", "https://example.com/page");
        FaWebViewActivity web = Robolectric.buildActivity(FaWebViewActivity.class, open).setup().get();
        // The URL given in the extra is the one the web view was asked to load.
        assertEquals("https://example.com/page", shadowOf(web.getWebView()).getLastLoadedUrl());

        Activity ids = Robolectric.buildActivity(DeviceIdActivity.class).setup().get();
        ViewGroup screen = deviceIdLayout(ids);
        // Child 1 is the id text and child 3 the copy button, following the layout's fixed order.
        assertTrue(((TextView) screen.getChildAt(1)).getText().toString().endsWith("device-42"));
        screen.getChildAt(3).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("device-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void afterARegistrationTheDeviceIdScreenStillShowsCopyAndDismiss() throws Exception {
        // Async tasks run inline on the calling thread, so only their posted results wait for the
        // looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        backend = TestBackend.start(TestBackend.EXAMPLE_DATA);
        TestSdk.start(TestBackend.config());
        // Lets the SDK finish its startup work against the server before the screen opens.
        BackgroundWork.run();

        // The screen is opened with this data URI, which the click on child 2 then acts on.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), DeviceIdActivity.class)
                .setData(Uri.parse("app://example-invite@register"));
        Activity ids = Robolectric.buildActivity(DeviceIdActivity.class, open).setup().get();
        ViewGroup screen = deviceIdLayout(ids);
        screen.getChildAt(2).performClick();
        // Runs what the click posted to the main looper before the buttons are measured.
        shadowOf(Looper.getMainLooper()).idle();

        View copy = screen.getChildAt(3);
        View dismiss = screen.getChildAt(4);
        // Both buttons must keep a non-zero height and still be shown after the registration has
        // run.
        assertTrue(copy.getHeight() > 0 && dismiss.getHeight() > 0);
        assertTrue(copy.isShown() && dismiss.isShown());
        assertTrue(copy.performClick() && dismiss.performClick());
    }

    /** The LinearLayout that holds the device id screen's views. */
    static ViewGroup deviceIdLayout(Activity ids) {
        // The content frame's first child is a scroll view, and that view's first child is the
        // layout holding the indexed views.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) ids.findViewById(android.R.id.content)).getChildAt(0);
        return (ViewGroup) scroll.getChildAt(0);
    }
}
