package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.dorbevex.config.SdkComponents;

import app.consent.ConsentConfig;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    @After
    public void tearDown() throws Exception {
        TestSdk.reset();
    }

    @Test
    public void withAnalyticsNotAllowedOnlyTheOptOutIsStored() {
        SdkComponents sdk = TestSdk.start();

        SdkInfo.setOptInAnalytics(false);
        Robolectric.buildActivity(Activity.class).setup();
        assertFalse(SdkInfo.logEvent("opened"));

        assertEquals(Collections.singletonList("FALogNameUserOptedOut"), TestSdk.logNames(sdk));
    }

    @Test
    public void theBundledPolicyIsLoadedAndReadBack() throws Exception {
        SdkComponents sdk = TestSdk.start(TestSdk.config().setEnabled(true).setAssetFileName("policy.json"));

        ConsentConfig policy = sdk.getConfigLoader().getConfig();

        assertEquals("2.1", policy.getVersion());
        assertEquals("Your data", new JSONObject(policy.toString()).getJSONObject("languages").getJSONObject("en").getString("title"));
    }
}
