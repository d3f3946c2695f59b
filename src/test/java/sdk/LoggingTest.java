/*
 * Checks that the log callback in an app's SdkConfig receives debug lines from AnalyticsLog only
 * when verbose is set. It starts the SDK twice with the same recording callback and logs one event
 * each time. The list of lines is shared across both starts and is never cleared.
 */
package sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.log.AnalyticsLog;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    private final List<String> lines = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        TestSdk.reset();
    }

    @Test
    public void theLogCallbackGetsDebugLinesOnlyWhenVerbose() throws Exception {
        // The callback records the level followed by the first tag, so a debug line tagged with
        // AnalyticsLog's class name appears as exactly this text.
        String debug = "Debug " + AnalyticsLog.class.getName();
        TestSdk.start(config());
        SdkInfo.logEvent("opened");
        assertFalse(lines.contains(debug));

        // Resetting between the two starts lets the second config, with verbose on, take effect.
        // The first start recorded no such line, so the later contains check can only be met by
        // the verbose run.
        TestSdk.reset();
        TestSdk.start(config().setVerbose(true));
        SdkInfo.logEvent("opened");
        assertTrue(lines.contains(debug));
    }

    /** The app's configuration with its log callback, which keeps the level and tag of each line. */
    private SdkInfo.SdkConfig config() {
        return new SdkInfo.SdkConfig(RuntimeEnvironment.getApplication()) {
            @Override
            public void log(String message, SdkInfo.LogLevel level, String[] tags) {
                // Only tags[0] is kept, so a line whose first tag differs never matches the
                // expected text.
                lines.add(level + " " + tags[0]);
            }
        }.setAppKey("test-faid").setDefaultDomain("example.com");
    }
}
