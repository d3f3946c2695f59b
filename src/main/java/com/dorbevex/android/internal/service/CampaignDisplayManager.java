/*
 * Decides when and how campaigns are shown. Campaign identifiers wait in a FIFO queue.
 * displayNextCampaign checks foreground state, the SDK pause flag and the displaying flag, then
 * turns the head of the queue into a DISPLAY intent for CampaignService. handleIntent dispatches
 * DISPLAY, STOPPED, UPDATED and RESUME actions. For DISPLAY, displayCampaign loads the campaign
 * and, by its type, sets an alarm, schedules a delayed task on the TaskScheduler keyed by the
 * campaign identifier, or skips on to the next campaign.
 */
package com.dorbevex.android.internal.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.activities.InAppTemplateActivity;
import com.dorbevex.android.internal.activities.InAppUrlActivity;
import com.dorbevex.android.internal.listener.FaSdkReceiver;

import com.dorbevex.config.SdkSettings;
import app.analytics.network.CampaignStorage;
import app.campaign.Campaign;
import app.campaign.InAppTemplateCampaign;
import app.campaign.InAppUrlCampaign;
import app.campaign.LocalNotificationCampaign;
import app.lifecycle.ForegroundDetector;
import d.g.a.a.trigger.TaskScheduler;
import app.storage.db.DataStore;
import app.integration.util.Clock;
import app.integration.util.Logger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public class CampaignDisplayManager {

    private static final Logger logger = new Logger(CampaignDisplayManager.class);

    /**
     * Delayed display tasks are registered under the campaign identifier, which is what lets
     * cancelCampaign remove them with scheduler.cancel(identifier).
     */
    final TaskScheduler scheduler;

    private final Context context;
    final DataStore campaignRepository;
    private final ForegroundDetector foregroundDetector;
    /**
     * Checked by requestCampaign and displayNextCampaign; while it is true, neither sends a
     * DISPLAY intent.
     */
    public final AtomicBoolean displaying = new AtomicBoolean();

    /**
     * Campaign identifiers waiting for display, in arrival order; displayNextCampaign removes the
     * head only once every check passes.
     */
    private final Queue<String> pendingCampaignIds = new LinkedList<>();

    /**
     * Alarms set for local notification campaigns, keyed by campaign identifier, so cancelCampaign
     * can cancel the same PendingIntent later.
     */
    private final Map<String, PendingIntent> pendingAlarms = new HashMap<>();

    /**
     * Static, so it is shared by every instance; applyDisplayedFlag copies it into the SDK pause
     * state.
     */
    public static boolean campaignDisplayed = false;

    public CampaignDisplayManager(Context context, ForegroundDetector foregroundDetector, TaskScheduler scheduler, DataStore campaignRepository) {
        this.foregroundDetector = foregroundDetector;
        this.scheduler = scheduler;
        this.campaignRepository = campaignRepository;
        this.context = context;
    }


    /**
     * Adds FLAG_ACTIVITY_NEW_TASK only when the context is the Application, because Android needs
     * a new task to start an activity from outside an activity. setFlags replaces any flags
     * already on the intent, and the same intent is returned.
     */
    public static Intent withNewTaskFlag(Context context, Intent i) {
        final boolean isApplicationContext = context instanceof Application;
        if (isApplicationContext) {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return i;
    }

    private void showDialog(long campaignId) {
        Intent intent = DialogActivity.createIntent(context, campaignId);
        context.startActivity(intent);

    }

    // Accessors used by the delayed display tasks.
    static void accessShowDialog(CampaignDisplayManager manager, long campaignId) {
        manager.showDialog(campaignId);
    }

    static void accessShowInAppTemplate(CampaignDisplayManager manager, InAppTemplateCampaign campaign) {
        manager.showInAppTemplate(campaign);
    }

    static void accessSendRichCampaignBroadcast(CampaignDisplayManager manager, InAppUrlCampaign campaign) {
        manager.sendRichCampaignBroadcast(campaign);
    }

    /**
     * Undoes an earlier scheduled display of the same campaign. Banner and embedded templates
     * return at once. Other templates have no break, so they fall through to the CLASSIC cases and
     * their scheduler task is cancelled. Local notifications cancel the stored alarm only when
     * push is authorized and an alarm was recorded. Any other type advances the queue instead.
     */
    private void cancelCampaign(Campaign campaign) {
        switch (campaign.getType()) {
            case IN_APP_TEMPLATE:
                InAppTemplateCampaign templateInApp = (InAppTemplateCampaign) campaign;

                if (templateInApp.isBanner() || templateInApp.isEmbedded()) {
                    return;
                }
            case CLASSIC:
            case EVALUATION:
            case IN_APP_URL:
                scheduler.cancel(campaign.getIdentifier());
                break;
            case LOCAL_NOTIFICATION:
                PendingIntent pendingAlarm = pendingAlarms.get(campaign.getIdentifier());
                if (!SdkSettings.isPushAuthorized() || pendingAlarm == null) {
                    return;
                }
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    alarmManager.cancel(pendingAlarm);
                    pendingAlarms.remove(campaign.getIdentifier());
                }
                break;
            default:
                displayNextCampaign();
                break;
        }
    }

    private void showInAppTemplate(InAppTemplateCampaign campaign) {
        InAppTemplateActivity.launch(context, campaign.getIdentifier());
    }

    private void scheduleInAppTemplate(InAppTemplateCampaign campaign, long delay) {
        final InAppTemplateActionTask task = new InAppTemplateActionTask(this, campaign);
        // The delay is scaled by 1000 before scheduling, so a campaign delay of 5 becomes 5000;
        // the identifier is the cancellation key.
        scheduler.schedule(task, 1000L * delay, campaign.getIdentifier());
    }

    private void sendRichCampaignBroadcast(InAppUrlCampaign campaign) {

        // The action given to the constructor is overwritten on the next line by the campaign's
        // own broadcast action, so receivers match on that value.
        Intent intent = new Intent("BROADCAST_RICH_CAMPAIGN_DATA");
        intent.setAction(campaign.getBroadcastAction(context));
        intent.putExtra("EXTRA_FA_URL", campaign.getContentUrl());
        intent.putExtra("EXTRA_FA_TITLE", campaign.getContentTitle());
        intent.putExtra("EXTRA_FA_CUSTOM_PARAMS", campaign.getParameters());
        withNewTaskFlag(context, intent);
        context.sendBroadcast(intent);
        logger.debug("Broadcast sent");
    }

    private void scheduleRichCampaign(InAppUrlCampaign campaign, long delay) {
        final InAppActionTask task = new InAppActionTask(this, campaign);
        scheduler.schedule(task, 1000L * delay, campaign.getIdentifier());
    }

    private void startCampaignService(Intent intent) {
        CampaignService.start(context, intent);
    }

    /**
     * A static bridge, like the accessors above, that lets delayed tasks reach the private launch
     * method.
     */
    static void accessStartRichCampaignActivity(CampaignDisplayManager manager, InAppUrlCampaign campaign) {
        manager.startRichCampaignActivity(campaign);
    }

    private void startRichCampaignActivity(InAppUrlCampaign campaign) {
        Intent intent = InAppUrlActivity.createIntent(context, campaign);

        // resolveActivity returns null when no installed activity matches the intent, for example
        // when the manifest lacks the intent filter that the log message describes.
        ComponentName handlerComponent = intent.resolveActivity(context.getPackageManager());
        logger.debug("Component found for handling rich campaign: " + handlerComponent);
        if (handlerComponent == null) {
            logger.debug("Unable to resolve handler for \n Please add the following configuration to AndroidManifest.xml : \n" +
                    "\n <activity android:name=\"com.dorbevex.android.internal.activities.InAppUrlActivity\"\n" +
                    "            android:theme=\"@android:style/Theme.Translucent.NoTitleBar\"\n" +
                    "            android:configChanges=\"keyboardHidden|orientation\">\n" +
                    "            <intent-filter>\n" +
                    "                <action android:name=\"%YOUR_APP_PACKAGE_NAME%.RICH_CAMPAIGN_VIEW\"/>\n" +
                    "                <category android:name=\"android.intent.category.BROWSABLE\" />\n" +
                    "                <category android:name=\"android.intent.category.DEFAULT\" />\n" +
                    "            </intent-filter>\n" +
                    "        </activity>\n" +
                    " Trying to use the default handler instead");

            // An explicit intent that names InAppUrlActivity needs no intent filter, so it can
            // start even when the implicit one failed to resolve.
            intent = new Intent(context, InAppUrlActivity.class);
            InAppUrlActivity.putCampaignExtra(intent, campaign);
            withNewTaskFlag(context, intent);
        }

        context.startActivity(intent);
    }

    /**
     * Resolves the identifier, where null means the first active campaign, then acts by type. If
     * the lookup returns null, the method ends here without advancing the queue.
     */
    private void displayCampaign(String campaignIdentifier) {
        final Campaign campaign = findCampaign(campaignIdentifier);

        if (campaign == null) {
            return;
        }

        logger.debug("Displaying " + campaign.getIdentifier());

        // For triggered campaigns, any earlier schedule under the same identifier is cancelled
        // before the new one is made, and the campaign is recorded as viewed.
        if (campaign.hasTriggerConditions()) {
            cancelCampaign(campaign);
            campaignRepository.updateCampaignViewed(campaign);
        }

        switch (campaign.getType()) {
            case LOCAL_NOTIFICATION:
                if (SdkSettings.isPushAuthorized()) {
                    LocalNotificationCampaign localNotificationCampaign = (LocalNotificationCampaign) campaign;
                    Intent intent = FaSdkReceiver.createActionIntent(context, "com.dorbevex.android.notification.locale");
                    intent.putExtra("message", localNotificationCampaign.getJson());
                    // The request code is the identifier's hashCode. With FLAG_UPDATE_CURRENT, a
                    // second call for the same campaign reuses that PendingIntent with the new
                    // extras instead of creating another. The intent is stored even when no
                    // AlarmManager is available.
                    PendingIntent pendingAlarm = PendingIntent.getBroadcast(context, campaign.getIdentifier().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    if (alarmManager != null) {
                        // getDelay() is scaled by 1000 and added to the clock, so a delay of 60
                        // fires the RTC_WAKEUP alarm 60000 ms after now.
                        long triggerTime = Clock.now() + campaign.getDelay() * 1000;
                        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingAlarm);
                    }
                    pendingAlarms.put(campaign.getIdentifier(), pendingAlarm);
                }
                break;
            case IN_APP_TEMPLATE:
                // Templates whose content is not yet ready are skipped, and the next queued
                // campaign is tried at once.
                if (!CampaignStorage.isCampaignReady(campaign)) {
                    displayNextCampaign();
                    return;
                }
                final InAppTemplateCampaign inAppTemplateCampaign = (InAppTemplateCampaign) campaign;
                SdkSettings.setCampaignListener(inAppTemplateCampaign);

                // Only popup or fullscreen templates get a delayed launch here; other formats stop
                // once the listener is registered.
                if (inAppTemplateCampaign.isPopupOrFullscreen()) {
                    scheduleInAppTemplate(inAppTemplateCampaign, inAppTemplateCampaign.getDelay());
                }
                break;

            case CLASSIC:
            case EVALUATION:
                ActionProcessTask localTask = new ActionProcessTask(this, campaignIdentifier);
                scheduler.schedule(localTask, campaign.getDelay() * 1000, campaignIdentifier);
                break;

            case IN_APP_URL:
                scheduleRichCampaign((InAppUrlCampaign) campaign, campaign.getDelay());
                break;
            default:
                break;
        }
    }

    private Intent newCampaignServiceIntent() {
        return new Intent(context, CampaignService.class);
    }

    private void sendDisplayIntent(String campaignIdentifier) {
        Intent intent = newCampaignServiceIntent();
        intent.setAction("com.dorbevex.internal.campaigns.DISPLAY");
        intent.putExtra("com.dorbevex.internal.CAMPAIGN_ID", campaignIdentifier);
        startCampaignService(intent);
    }

    /**
     * A null identifier picks the first of getActiveCampaigns(false), logging and ignoring the
     * rest, or returns null when none are active. Otherwise the identifier lookup result is
     * returned as is, possibly null.
     */
    final Campaign findCampaign(String campaignIdentifier) {
        Campaign campaign;
        if (campaignIdentifier == null) {
            final List<Campaign> campaigns = campaignRepository.getActiveCampaigns(false);
            if (campaigns.isEmpty()) {
                logger.debug("No campaigns");
                campaign = null;
            } else {
                if (campaigns.size() > 1) {
                    logger.debug("More than one campaign ! Will only treat the first one");
                }
                campaign = campaigns.get(0);
            }
        } else {
            campaign = campaignRepository.getCampaignByIdentifier(campaignIdentifier);
        }

        return campaign;
    }


    void notifyCampaignsUpdated() {
        Intent intent = newCampaignServiceIntent();
        intent.setAction("com.dorbevex.internal.campaigns.UPDATED");
        startCampaignService(intent);
    }

    /**
     * Dispatches on the intent action. DISPLAY shows the campaign named in the extras and does
     * nothing when there are no extras. STOPPED, UPDATED and RESUME all advance the queue, and
     * other actions are ignored.
     */
    void handleIntent(Intent intent) {
        final String action = intent.getAction();

        logger.debug("onReceive() - action:" + action + " campaignDisplayed? " );

        final Bundle extras = intent.getExtras();
        if ("com.dorbevex.internal.campaigns.DISPLAY".equals(action)) {
            if (extras != null) {
                String identifier = extras.getString("com.dorbevex.internal.CAMPAIGN_ID");
                logger.debug("Displaying " + identifier);
                displayCampaign(identifier);
            }
        } else if ("com.dorbevex.internal.campaigns.STOPPED".equals(action)) {
            displayNextCampaign();
        } else if ("com.dorbevex.internal.campaigns.UPDATED".equals(action)) {
            displayNextCampaign();
        } else if ("com.dorbevex.internal.campaigns.RESUME".equals(action)) {
            logger.debug("Campaign#resumeCampaignDisplayAndPaused");
            displayNextCampaign();
        }
    }

    public void applyDisplayedFlag(SdkSettings sdk) {
        sdk.setPaused(campaignDisplayed);
    }


    /**
     * Sends a DISPLAY intent for one campaign only if the app is in the foreground, the SDK is not
     * paused and nothing is displaying. Otherwise the request is dropped, not queued.
     */
    public void requestCampaign(final String campaignIdentifier) {
        if (!foregroundDetector.isForeground()) {
            return;
        }
        if (SdkSettings.isPaused()) {
            return;
        }
        if (displaying.get()) {
            return;
        }

        sendDisplayIntent(campaignIdentifier);
    }


    /**
     * Null or empty lists are ignored. Otherwise every identifier is appended in list order, and
     * one display attempt is made.
     */
    void enqueueCampaigns(final List<Campaign> campaigns) {
        if (campaigns == null || campaigns.isEmpty()) {
            return;
        }

        for (Campaign campaign : campaigns) {
            pendingCampaignIds.add(campaign.getIdentifier());
        }

        displayNextCampaign();
    }

    public void displayNextCampaign() {
        // Uses peek, not poll, so a head blocked by the checks below stays queued for a later
        // call.
        final String campaignIdentifier = pendingCampaignIds.peek();

        // Local notifications may be scheduled even while the app is in background.
        boolean headIsLocalNotification = false;
        if (campaignIdentifier != null) {
            Campaign campaign = campaignRepository.getCampaignByIdentifier(campaignIdentifier);
            headIsLocalNotification = campaign != null && campaign.getType().equals(Campaign.Type.LOCAL_NOTIFICATION);
        }
        // A background app blocks display unless the head is a local notification, whose alarm can
        // be set without a visible activity.
        if (!foregroundDetector.isForeground() && !headIsLocalNotification) {
            return;
        }
        if (SdkSettings.isPaused()) {
            return;
        }
        if (displaying.get()) {
            return;
        }
        // The head is removed only now. On an empty queue poll returns null, so the DISPLAY intent
        // carries no identifier and displayCampaign falls back to the first active campaign.
        sendDisplayIntent(pendingCampaignIds.poll());
    }

}
