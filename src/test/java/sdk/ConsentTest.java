/*
 * Tests the analytics opt-in switch: what is stored locally while collection is off, and that both
 * a log made after opting back in and the opt-out itself reach the test server once background
 * work runs. It also checks that a bundled consent policy asset is parsed.
 */
package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorbevex.android.internal.service.BackgroundWork;
import com.dorbevex.config.SdkComponents;

import app.consent.ConsentConfig;

import backend.Backend;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    private Backend backend;

    @After
    public void tearDown() throws Exception {
        TestSdk.reset();
        if (backend != null) {
            TestBackend.stop(backend);
        }
    }

    @Test
    public void withAnalyticsNotAllowedNothingAfterTheOptOutIsStored() {
        SdkComponents sdk = TestSdk.start();

        SdkInfo.setOptInAnalytics(false);
        Robolectric.buildActivity(Activity.class).setup();
        assertFalse(SdkInfo.logEvent("opened"));
        // A null event name is refused as well while collection is off.
        assertFalse(SdkInfo.logEvent(null));

        // Only the session start and the opt-out record were stored; neither of the refused logs
        // appears.
        assertEquals(Arrays.asList("FALogNameStartSession", "FALogNameUserOptedOut"), TestSdk.logNames(sdk));
    }

    @Test
    public void anEventLoggedAfterOptingBackInReachesTheServer() throws Exception {
        backend = TestBackend.start(TestBackend.EXAMPLE_DATA);
        // The server is started first so that the SDK's config can point at it.
        TestSdk.start(TestBackend.config());
        Robolectric.buildActivity(Activity.class).setup();

        SdkInfo.setOptInAnalytics(false);
        // A log while collection is off starts a session that is not stored.
        assertFalse(SdkInfo.logEvent("ignored"));
        SdkInfo.setOptInAnalytics(true);
        SdkInfo.logEvent("cart_opened");
        // Uploads now; without this the server would not yet have the log.
        BackgroundWork.run();

        assertTrue(backend.logs().toString().contains("cart_opened"));
    }

    @Test
    public void anOptOutBeforeAnyActivityReachesTheServer() throws Exception {
        backend = TestBackend.start(TestBackend.EXAMPLE_DATA);
        TestSdk.start(TestBackend.config());

        // No activity has started, yet the opt-out record must still reach the server.
        SdkInfo.setOptInAnalytics(false);
        BackgroundWork.run();

        assertTrue(backend.logs().toString().contains("FALogNameUserOptedOut"));
    }

    @Test
    public void theBundledPolicyIsLoadedAndReadBack() throws Exception {
        // Turns consent on and names the asset from which the loader reads the policy.
        SdkComponents sdk = TestSdk.start(TestSdk.config().setEnabled(true).setAssetFileName("policy.json"));

        ConsentConfig policy = sdk.getConfigLoader().getConfig();

        assertEquals("2.1", policy.getVersion());
        // Reading the policy back through toString and parsing the result as JSON checks that it
        // serialises its language texts.
        assertEquals("Your data", new JSONObject(policy.toString()).getJSONObject("languages").getJSONObject("en").getString("title"));
    }
}
