/*
 * Opens a stored rich campaign in InAppUrlActivity and drives the script bridges registered on its
 * InAppWebView through Robolectric's shadow. It checks their effects on the inboxes, the database,
 * the logs, the user attributes and the activity itself. It also checks how the page's
 * WebViewClient splits links between the page and external activities. The find helper locates the
 * web view in the activity's view tree for both tests.
 */
package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.dorbevex.android.internal.activities.InAppUrlActivity;
import com.dorbevex.attribute.AttributeValue;
import com.dorbevex.config.SdkComponents;

import app.bridge.CampaignBridge;
import app.bridge.DeviceInfoBridge;
import app.bridge.InboxBridge;
import app.bridge.SecondaryInboxBridge;
import app.bridge.UserAttributesBridge;
import app.campaign.Campaign;
import app.campaign.InAppUrlCampaign;
import app.log.PushData;
import norlenor.inapp.InAppWebView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The script bridges of a campaign page reach the inboxes, the campaign on screen and the SDK. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {

    /**
     * The rich campaign's content URL is on example.com. That site decides which links stay inside
     * the page in the second test.
     */
    private static final String CAMPAIGN = "{type:'rich', identifier:'r1', name:'rich', start_date:0, end_date:4102444800,"
            + " contents:{inapp_content_url:'https://example.com/page', inapp_content_title:'Rich'}}";

    @After
    public void tearDown() throws Exception {
        TestSdk.reset();
    }

    @Test
    public void thePageReadsMarksAndDeletesMessagesLogsTheCampaignActionAndClosesIt() throws Exception {
        SdkComponents sdk = TestSdk.start();
        InAppUrlCampaign campaign = (InAppUrlCampaign) Campaign.fromJson(new JSONObject(CAMPAIGN), sdk.getEventListener());
        sdk.getStore().saveCampaign(campaign, sdk.getNotificationFilter());
        // Push p1 goes to the secondary inbox, which the page later reads through the Push bridge.
        sdk.getLocationSender().processMessage(PushData.parse(PushTest.payload("p1", "", "")));
        Activity screen = Robolectric.buildActivity(InAppUrlActivity.class,
                InAppUrlActivity.createIntent(RuntimeEnvironment.getApplication(), campaign)).setup().get();
        InAppWebView page = find(screen.getWindow().getDecorView());

        // The shadow returns the object the page registered under each script name. Each name is
        // cast to its bridge class.
        InboxBridge inApp = (InboxBridge) shadowOf(page).getJavascriptInterface("InApp");
        // The stored rich campaign appears as the first message of the InApp inbox, as a JSON
        // array from getAll.
        JSONObject message = new JSONArray(inApp.getAll()).getJSONObject(0);
        assertEquals("r1", message.getString("inbox_campaignId"));
        String id = message.getString("inbox_id");
        assertEquals("Rich", new JSONObject(inApp.get(id)).getString("inbox_title"));
        inApp.markAsRead(id);
        // After markAsRead, the message's state column in fa_push_message is 0.
        assertEquals(0, DatabaseUtils.longForQuery(TestSdk.database(sdk), "SELECT state FROM fa_push_message WHERE id = ?", new String[]{id}));
        inApp.delete(id);
        // Deleting the only message leaves an empty JSON array.
        assertEquals("[]", inApp.getAll());
        SecondaryInboxBridge push = (SecondaryInboxBridge) shadowOf(page).getJavascriptInterface("Push");
        assertEquals("Sale", new JSONArray(push.getAll()).getJSONObject(0).getString("inbox_title"));

        ((DeviceInfoBridge) shadowOf(page).getJavascriptInterface("NorleNor")).logEvent("page read");
        ((UserAttributesBridge) shadowOf(page).getJavascriptInterface("UserAttributes")).setString("plan", "gold");
        CampaignBridge current = (CampaignBridge) shadowOf(page).getJavascriptInterface("CurrentCampaign");
        current.logAction("tap");
        List<String> names = TestSdk.logNames(sdk);
        // The last two logs are the bridge's event followed by the campaign action, in call order.
        assertEquals(Arrays.asList("page read", "FALogNameCampaignAction"), names.subList(names.size() - 2, names.size()));
        assertTrue(attributes(sdk).contains("plan=gold"));
        current.close();
        // Closing through the CurrentCampaign bridge finishes the activity.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aLinkToAnotherSiteOpensOutsideThePageAndALinkOfItsOwnSiteStays() throws Exception {
        SdkComponents sdk = TestSdk.start();
        InAppUrlCampaign campaign = (InAppUrlCampaign) Campaign.fromJson(new JSONObject(CAMPAIGN), sdk.getEventListener());
        sdk.getStore().saveCampaign(campaign, sdk.getNotificationFilter());
        Activity screen = Robolectric.buildActivity(InAppUrlActivity.class,
                InAppUrlActivity.createIntent(RuntimeEnvironment.getApplication(), campaign)).setup().get();
        InAppWebView page = find(screen.getWindow().getDecorView());
        WebViewClient client = shadowOf(page).getWebViewClient();

        // False keeps a link on the campaign's own site inside the page. True means the client
        // handled the link itself by starting an activity whose data is the other site's URL.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://example.com/next"));
        assertTrue(client.shouldOverrideUrlLoading(page, "https://other.example/x"));
        assertEquals("https://other.example/x", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    /**
     * Joins each attribute as key=value followed by a space, so a plain contains check can find
     * one pair.
     */
    private static String attributes(SdkComponents sdk) {
        StringBuilder text = new StringBuilder();
        for (AttributeValue value : sdk.getStore().getUserAttributes()) {
            text.append(value.getKey()).append('=').append(value.getValue()).append(' ');
        }
        return text.toString();
    }

    /**
     * Searches depth first in child order and returns the first InAppWebView found, or null when
     * the tree has none.
     */
    private static InAppWebView find(View view) {
        if (view instanceof InAppWebView) {
            return (InAppWebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                InAppWebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
