/*
 * Drives each campaign type from storage to what appears on screen. Tests save campaign JSON built
 * by the helpers at the bottom, trigger display, and drain the SDK's background work. They then
 * build the activity from the intent the SDK started and inspect its views, logs or alarms. The
 * application's started-activity list is shared, so each nextActivity call consumes one intent in
 * start order. Other tests check parsing alone: display options, colour opacity, parcelling, and
 * trigger rules without display.
 */
package com.dorbevex.android.internal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.activities.InAppTemplateActivity;
import com.dorbevex.android.internal.activities.InAppUrlActivity;
import com.dorbevex.config.SdkComponents;
import com.dorbevex.config.SdkSettings;

import app.analytics.network.CampaignStorage;
import app.campaign.Campaign;
import app.campaign.ClassicCampaign;
import app.campaign.InAppUrlCampaign;
import app.campaign.LocalNotificationCampaign;
import app.display.ColorHelper;
import app.display.DisplayOption;
import app.inapp.ui.InAppView;
import app.log.AnalyticsLog;
import d.g.a.a.trigger.TriggerManager;
import norlenor.inapp.ViewIds;
import sdk.SdkInfo;
import sdk.TestSdk;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Campaigns are stored as the sync stores them (Campaign.fromJson, DataStore.saveCampaign, then
 * notifyCampaignsUpdated as after a sync that asks for display), and the SDK's own work displays
 * them: CampaignService runs through BackgroundWork, the display tasks on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignDisplayTest {

    @After
    public void tearDown() throws Exception {
        TestSdk.reset();
    }

    @Test
    public void classicCampaignOpensDialogActivityAndAButtonPerformsItsAction() throws Exception {
        SdkComponents sdk = startInForeground();
        store(sdk, campaign("c1", "classic", classic("Hello")));

        // The dialog's title comes from message_title, the content view from message_contents,
        // button1 from dismiss_btn and button2 from the campaign's single button.
        DialogActivity activity = displayDialog(sdk);
        AlertDialog dialog = activity.dialog;
        assertEquals("Hello", shadowOf(dialog).getTitle().toString());
        assertEquals("Welcome back", ((TextView) dialog.findViewById(ViewIds.content_view)).getText().toString());
        assertEquals("Later", ((Button) dialog.findViewById(ViewIds.button1)).getText().toString());
        Button open = dialog.findViewById(ViewIds.button2);
        assertEquals("Open", open.getText().toString());
        assertTrue(TestSdk.logNames(sdk).contains("FALogNameInAppDisplayed"));

        // Pressing the url button both finishes the dialog's activity and starts an ACTION_VIEW
        // intent on the button's url.
        open.performClick();
        assertTrue(activity.isFinishing());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/offer", view.getDataString());
    }

    @Test
    public void displayOptionsKeepAWindowThatFitsAndGiveEachOpacityItsAlpha() throws Exception {
        TestSdk.start();
        // The second value of getScreenSize() serves as the screen height, and the tall window
        // asks for twice that height.
        int screenHeight = SdkSettings.getScreenSize()[1];
        DisplayOption fits = DisplayOption.fromJson(new JSONObject("{sdk_options:{window:{size:{horizontal:200, vertical:300}}}}"));
        DisplayOption tall = DisplayOption.fromJson(new JSONObject("{sdk_options:{window:{size:{horizontal:200, vertical:"
                + 2 * screenHeight + "}}}}"));

        assertEquals(200, fits.getHorizontalSize());
        assertEquals(300, fits.getVerticalSize());
        // A window that fits keeps its 200 by 300 size. One taller than the screen is capped to
        // the screen height and reports a horizontal size of 100 instead of 200.
        assertEquals(screenHeight, tall.getVerticalSize());
        assertEquals(100, tall.getHorizontalSize());
        // The percentage scales 255 and rounds to the nearest alpha, placed above the colour's RGB
        // bits. For example, 29% gives 73.95, so 74 or 0x4A, and 57% gives 145.35, so 145 or 0x91.
        assertEquals(0x4AFF0000, ColorHelper.parseColorWithOpacity("29%", "#FF0000"));
        assertEquals(0x91FF0000, ColorHelper.parseColorWithOpacity("57%", "#FF0000"));
    }

    @Test
    public void campaignsRebuiltFromAParcelKeepTheirButtonActionsAndNotification() throws Exception {
        SdkComponents sdk = TestSdk.start();
        JSONObject contents = classic("Hello");
        // A second button with the rate_app action is added so that both kinds of button action
        // must survive the parcel round trip.
        contents.getJSONArray("buttons").put(new JSONObject().put("identifier", "b2").put("text", "Rate").put("action", "rate_app"));
        ClassicCampaign classic = parcelled(Campaign.fromJson(campaign("c1", "classic", contents), sdk.getEventListener()), ClassicCampaign.CREATOR);
        LocalNotificationCampaign local = parcelled(Campaign.fromJson(campaign("n1", "local_notif", new JSONObject(
                "{\"aps\":{\"alert\":\"Your cart waits\",\"other\":{\"FA\":{\"i\":\"n1\"}}}}")), sdk.getEventListener()),
                LocalNotificationCampaign.CREATOR);

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // performAction starts its intent from the given activity. The url button opens its url,
        // and the rate button opens a market details link for the app's own package.
        classic.getButtons().get(0).performAction(screen);
        assertEquals("https://example.com/offer", shadowOf(screen).getNextStartedActivity().getDataString());
        classic.getButtons().get(1).performAction(screen);
        assertEquals("market://details?id=" + screen.getPackageName(), shadowOf(screen).getNextStartedActivity().getDataString());
        assertNotNull(local.toPayload());
    }

    @Test
    public void evaluationCampaignOpensItsRatingDialogAndLogsTheAnswer() throws Exception {
        SdkComponents sdk = startInForeground();
        JSONObject contents = new JSONObject();
        // Each text key is set to its own name, so any title shown reveals which key fed it.
        for (String key : new String[]{"global_title", "global_contents", "global_pos", "global_neg", "global_dismiss",
                "pos_title", "pos_contents", "pos_rate", "pos_dismiss", "neg_title", "neg_contents", "neg_dismiss", "pos_rate_url"}) {
            contents.put(key, key);
        }
        store(sdk, campaign("e1", "evaluation", contents));

        DialogActivity activity = displayDialog(sdk);
        assertEquals("global_title", shadowOf(activity.dialog).getTitle().toString());

        activity.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestSdk.logNames(sdk).contains("FALogNameInAppEvaluationPosPressed"));
        // Pressing positive logs its own event and moves the activity's dialog to the pos_ texts.
        assertEquals("pos_title", shadowOf(activity.dialog).getTitle().toString());
    }

    @Test
    public void templateCampaignWithItsFilesShowsItsIndexWithACloseButton() throws Exception {
        SdkComponents sdk = startInForeground();
        // The template's index.html is written into the campaign's storage directory before
        // display. mkdirs returning true also shows that no earlier test left that directory
        // behind.
        File dir = CampaignStorage.getCampaignDir("t1");
        assertTrue(dir.mkdirs());
        try (FileWriter index = new FileWriter(new File(dir, "index.html"))) {
            index.write("<html><body>offer</body></html>");
        }
        store(sdk, campaign("t1", "faiatemplate", new JSONObject()));

        sdk.getCampaignDisplayManager().notifyCampaignsUpdated();
        BackgroundWork.run();

        InAppTemplateActivity activity = Robolectric.buildActivity(InAppTemplateActivity.class,
                nextActivity(InAppTemplateActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        InAppView content = content(activity);
        // The web view loads the URL that CampaignStorage gives for the campaign's index file, so
        // the test compares against that method rather than a path of its own.
        assertEquals(CampaignStorage.getIndexUrl("t1"), shadowOf(content.getWebView()).getLastLoadedUrl());
        assertTrue(TestSdk.logNames(sdk).contains("FALogNameInAppDisplayed"));

        View close = content.findViewById(ViewIds.button);
        // A template campaign shows a close button, and clicking it finishes the activity once the
        // main looper has run.
        assertTrue(content.isCloseButtonShown());
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void richUrlCampaignReachesInAppUrlActivity() throws Exception {
        SdkComponents sdk = startInForeground();
        store(sdk, campaign("u1", "rich", new JSONObject()
                .put("inapp_content_url", "https://example.com/page").put("inapp_content_title", "Page")));

        sdk.getCampaignDisplayManager().notifyCampaignsUpdated();
        BackgroundWork.run();

        Intent intent = shadowOf(application()).getNextStartedActivity();
        // The target is read through resolveActivity, so an intent that names no component but
        // resolves to InAppUrlActivity would also pass.
        assertEquals(InAppUrlActivity.class.getName(), intent.resolveActivity(application().getPackageManager()).getClassName());
        InAppUrlActivity activity = Robolectric.buildActivity(InAppUrlActivity.class, intent).setup().get();
        InAppView content = content(activity);
        assertEquals("https://example.com/page", shadowOf(content.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void localNotificationCampaignPostsItsNotificationThroughTheReceiver() throws Exception {
        SdkComponents sdk = startInForeground();
        store(sdk, campaign("n1", "local_notif", new JSONObject(
                "{\"aps\":{\"title\":\"Reminder\",\"alert\":\"Your cart waits\",\"other\":{\"FA\":{\"i\":\"n1\"}}}}")));

        sdk.getCampaignDisplayManager().notifyCampaignsUpdated();
        BackgroundWork.run();

        AlarmManager alarms = (AlarmManager) application().getSystemService(Context.ALARM_SERVICE);
        // The test fires the scheduled alarm's PendingIntent itself and idles the main looper so
        // the receiver can post the notification.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        // The posted notification's title is the aps title from the campaign's contents.
        assertEquals("Reminder", shadowOf(posted).getContentTitle().toString());
    }

    @Test
    public void pausedCampaignsWaitUntilResumed() throws Exception {
        SdkComponents sdk = startInForeground();
        sdk.setPaused(true);
        store(sdk, campaign("c1", "classic", classic("Hello")));

        sdk.getCampaignDisplayManager().notifyCampaignsUpdated();
        BackgroundWork.run();
        // Even though the background work is run while paused, no activity starts.
        assertNull(shadowOf(application()).getNextStartedActivity());

        sdk.setPaused(false);
        // No new notifyCampaignsUpdated call is made, so resuming alone leaves work that this run
        // turns into the dialog.
        BackgroundWork.run();
        nextActivity(DialogActivity.class);
    }

    @Test
    public void aQueuedCampaignRemovedMeanwhileDoesNotBlockTheOthers() throws Exception {
        SdkComponents sdk = startInForeground();
        sdk.setPaused(true);
        store(sdk, campaign("buy", "classic", classic("Thanks")).put("triggers_conf", triggeredBy("purchase")));
        // Logging purchase while paused triggers "buy" without showing it. The campaign is then
        // cancelled through the store, and cancel reports success before display resumes.
        assertTrue(SdkInfo.logEvent("purchase"));
        BackgroundWork.run();
        assertTrue(sdk.getStore().getCampaignByIdentifier("buy").cancel(sdk.getStore()));

        sdk.setPaused(false);
        BackgroundWork.run();
        store(sdk, campaign("c2", "classic", classic("Hello")));
        sdk.getCampaignDisplayManager().notifyCampaignsUpdated();
        BackgroundWork.run();

        // A later campaign still reaches a DialogActivity, showing that the cancelled one left in
        // line does not stop the display of others.
        nextActivity(DialogActivity.class);
    }

    @Test
    public void aCampaignScreenWhoseCampaignIsGoneFinishes() throws Exception {
        TestSdk.start();
        InAppUrlCampaign gone = (InAppUrlCampaign) Campaign.fromJson(campaign("u1", "rich", new JSONObject()
                .put("inapp_content_url", "https://example.com/page").put("inapp_content_title", "Page")), null);

        // The url campaign is parsed but never saved, and no campaign named "gone" exists. Both
        // screens therefore find no campaign and finish during setup.
        assertTrue(Robolectric.buildActivity(InAppTemplateActivity.class,
                InAppTemplateActivity.createIntent(application(), "gone")).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(InAppUrlActivity.class,
                InAppUrlActivity.createIntent(application(), gone)).setup().get().isFinishing());
    }

    @Test
    public void rulesWithoutATriggerListOrEventsAreStoredAndEvaluateToNothing() throws Exception {
        SdkComponents sdk = TestSdk.start();
        JSONObject noEvents = campaign("c1", "classic", classic("Hello"))
                .put("triggers_conf", new JSONObject("{every_time:true, triggers:[{boolean_logic:'and'}]}"));
        // A triggers_conf whose trigger has no events_conf is still saved and gives a null trigger
        // result. A conf with no triggers list gives a null result too and has no event
        // conditions.
        store(sdk, noEvents);
        Campaign noTriggerList = Campaign.fromJson(campaign("c2", "classic", classic("Hello"))
                .put("triggers_conf", new JSONObject("{every_time:false}")), null);

        assertNull(Campaign.fromJson(noEvents, null).getTriggerResult());
        assertNull(noTriggerList.getTriggerResult());
        assertTrue(noTriggerList.getEventConditions().isEmpty());
        // A campaign without any triggers_conf matches no geofencing area for an area entry log.
        assertTrue(Campaign.fromJson(campaign("c3", "classic", classic("Hello")), null)
                .getMatchingAreaNames(new Location("gps"), "FALogNameUserEnteredArea").isEmpty());
    }

    @Test
    public void aCampaignCancelledByItsUnlessEventTriggersAgainOnItsArea() throws Exception {
        SdkComponents sdk = TestSdk.start();
        TestSdk.offline(sdk);
        // The condition is an automatic IsInArea event whose detail_string names the area "home",
        // which is defined below at the spot the test later reports.
        JSONObject inArea = new JSONObject().put("identifier", "location_event").put("event", new JSONObject()
                .put("type", AnalyticsLog.LogType.AUTOMATIC.ordinal()).put("name", "IsInArea").put("detail_string", "home"));
        store(sdk, campaign("g1", "classic", classic("Hello")).put("triggers_conf", new JSONObject().put("every_time", true)
                .put("geofencing_areas", new JSONArray().put(new JSONObject("{area_id:'home', latitude:48.85, longitude:2.35, radius:50}")))
                .put("triggers", new JSONArray().put(new JSONObject().put("events_conf", new JSONArray().put(inArea))))));
        // The stored campaign is marked triggered and cancelled and then written back, so the
        // rules start from the cancelled state.
        Campaign cancelled = sdk.getStore().getCampaignByIdentifier("g1");
        cancelled.setTriggered(true);
        cancelled.setCanceled(true);
        sdk.getStore().updateCampaignStatus(cancelled);
        TriggerManager triggers = new TriggerManager(sdk.getStore(), sdk.getSessionManager());
        // reloadRules runs after the status update, so the rules it reads include the cancelled
        // campaign.
        triggers.reloadRules();
        Location home = new Location("gps");
        home.setLatitude(48.85);
        home.setLongitude(2.35);

        // Two entries at the area's centre, inside radius 50, log the trigger only once. The
        // campaign ends up no longer cancelled.
        triggers.triggerRules(home, "FALogNameUserEnteredArea");
        triggers.triggerRules(home, "FALogNameUserEnteredArea");

        assertEquals(1, Collections.frequency(TestSdk.logNames(sdk), "FALogNameTriggersReached"));
        assertFalse(sdk.getStore().getCampaignByIdentifier("g1").isCanceled());
    }

    @Test
    public void aLoggedEventDisplaysTheCampaignWhoseTriggerRuleMatchesIt() throws Exception {
        SdkComponents sdk = startInForeground();
        store(sdk, campaign("buy", "classic", classic("Thanks")).put("triggers_conf", triggeredBy("purchase")));
        store(sdk, campaign("refund", "classic", classic("Sorry")).put("triggers_conf", triggeredBy("refund")));

        // logEvent returns true for the custom purchase event, which meets the buy rule's ">= 1"
        // threshold but not the refund rule.
        assertTrue(SdkInfo.logEvent("purchase"));
        BackgroundWork.run();

        Intent started = nextActivity(DialogActivity.class);
        // The dialog's intent carries the campaign's database id, which the store maps back to
        // "buy". The absence of a second started intent shows that "refund" was not displayed.
        long id = started.getLongExtra("EXTRA_CAMPAIGN_DATABASE_ID", -1);
        assertEquals("buy", sdk.getStore().getCampaignById(id).getIdentifier());
        assertNull(shadowOf(application()).getNextStartedActivity());
    }

    /**
     * Starts the SDK offline and sets up a plain activity so the application is in the foreground.
     * It then runs the work queued by start-up, which leaves the queue empty for the test.
     */
    private static SdkComponents startInForeground() throws Exception {
        SdkComponents sdk = TestSdk.start();
        TestSdk.offline(sdk);
        Robolectric.buildActivity(Activity.class).setup();
        BackgroundWork.run();
        return sdk;
    }

    /** As the sync stores campaigns: parsed by Campaign.fromJson, saved by DataStore.saveCampaign. */
    private static void store(SdkComponents sdk, JSONObject json) throws Exception {
        Campaign campaign = Campaign.fromJson(json, sdk.getEventListener());
        // A non-positive result from saveCampaign fails the test.
        assertTrue(sdk.getStore().saveCampaign(campaign, sdk.getNotificationFilter()) > 0);
    }

    /**
     * Every campaign gets the same fixed start and end dates, and its name is derived from the
     * identifier, so tests differ only in identifier, type and contents.
     */
    private static JSONObject campaign(String id, String type, JSONObject contents) throws Exception {
        return new JSONObject().put("identifier", id).put("name", "campaign " + id).put("type", type)
                .put("start_date", 0).put("end_date", 4102444800L).put("contents", contents);
    }

    private static JSONObject classic(String title) throws Exception {
        // Builds classic contents whose dismiss_btn and single url button become the dialog's
        // button1 and button2, as the first test shows.
        return new JSONObject().put("message_title", title).put("message_contents", "Welcome back").put("dismiss_btn", "Later")
                .put("buttons", new JSONArray().put(new JSONObject()
                        .put("identifier", "b1").put("text", "Open").put("action", "url").put("url", "https://example.com/offer")));
    }

    /** A rule met once a custom event of this name has been logged. */
    private static JSONObject triggeredBy(String event) throws Exception {
        // A threshold of 1 with ">=" means a single logged event of this name meets the condition.
        JSONObject condition = new JSONObject().put("identifier", "event").put("threshold", 1).put("operator", ">=")
                .put("event", new JSONObject().put("type", AnalyticsLog.LogType.CUSTOM.ordinal()).put("name", event));
        return new JSONObject().put("every_time", false)
                .put("triggers", new JSONArray().put(new JSONObject().put("events_conf", new JSONArray().put(condition))));
    }

    private static <T extends Campaign> T parcelled(Campaign campaign, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        campaign.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound to 0 before reading. The copy
        // is built by the given CREATOR and is a separate object from the original.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private static DialogActivity displayDialog(SdkComponents sdk) {
        sdk.getCampaignDisplayManager().notifyCampaignsUpdated();
        BackgroundWork.run();
        // Notifying and then draining the background work makes the SDK start the dialog's intent,
        // and the activity is built and set up from that intent.
        return Robolectric.buildActivity(DialogActivity.class, nextActivity(DialogActivity.class)).setup().get();
    }

    private static Intent nextActivity(Class<? extends Activity> type) {
        // Each call takes the next intent from the application's started-activity list, so calls
        // follow the order of starts. A missing intent or one for a different class fails the
        // test.
        Intent intent = shadowOf(application()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static InAppView content(Activity activity) {
        // The campaign view is expected as the first child of the activity's content frame.
        return (InAppView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }
}
