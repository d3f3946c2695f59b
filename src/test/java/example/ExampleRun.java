/*
 * Runs the example app end to end under Robolectric and checks the server side: a logged event
 * shows up in the backend's logs, and a user attribute is stored under the device's key.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.dorbevex.android.internal.service.BackgroundWork;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sdk.SdkInfo;
import sdk.TestBackend;
import sdk.TestSdk;

/**
 * The host of the example app: Robolectric creates ExampleApp, which starts the server and the
 * SDK; the app then comes to the foreground, logs an event, sets a user attribute and lets the
 * background work run, and what the server received is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

    /** The device's id, which the OS holds before the app is created (no content resolver exists yet). */
    @BeforeClass
    public static void device() {
        // The SDK reads this id while ExampleApp starts, and it becomes part of the attribute key
        // checked at the end of the test.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "example-device");
    }

    @After
    public void tearDown() throws Exception {
        // Resets the SDK so the next test can start it anew, then stops the server that ExampleApp
        // started.
        TestSdk.reset();
        TestBackend.stop(ExampleApp.backend);
    }

    @Test
    public void theAppStartsTheSdkAndTheServerReceivesItsWork() {
        Robolectric.buildActivity(Activity.class).setup();
        SdkInfo.logEvent("example_event");
        SdkInfo.userAttributes.setString("plan", "trial");
        // Runs the queued background work now, so the event and the attribute are uploaded before
        // the assertions read the server.
        BackgroundWork.run();

        System.out.println("sessions:   " + ExampleApp.backend.sessions().keySet());
        System.out.println("logs:       " + ExampleApp.backend.logs());
        System.out.println("attributes: " + ExampleApp.backend.attributes());
        assertTrue(ExampleApp.backend.logs().toString().contains("example_event"));
        // Attributes are kept per user key, which here is "device_id:" followed by the id set in
        // device().
        assertEquals("trial", ExampleApp.backend.attributes().get("device_id:example-device").get("plan").getAsString());
    }
}
