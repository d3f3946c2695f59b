package app.push.notification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.service.CampaignDisplayManager;
import com.dorbevex.android.internal.service.RequestHandler;

import norlenor.inapp.AnalyticsEventListener;
import com.dorbevex.config.SdkSettings;
import d.g.a.a.badge.BadgeCounter;
import app.lifecycle.ForegroundDetector;
import app.log.AnalyticsLog;
import app.log.PushData;
import app.campaign.Campaign;
import app.analytics.network.ImageDownloadTask;
import app.notification.Notification;
import app.notification.NotificationFilter;
import app.session.SessionManager;
import app.storage.db.DataStore;
import app.integration.util.Clock;
import app.integration.util.Logger;
import sdk.SdkInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Manages Push Notification
 * This includes showing notifications, logging their opening and forwarding received messages to the client.
 */
public class PushManager {

    private final static Logger logger = new Logger(PushManager.class);
    private final Context context;
    private final SessionManager analytics;
    private final NotificationFilter messageStore;
    private final AnalyticsEventListener actionHandler;
    private final DataStore campaignStore;
    private final ForegroundDetector foregroundDetector;
    private final BadgeCounter badgeCounter;
    private final CampaignDisplayManager campaignTracker;
    private final NotificationChannel defaultChannel;
    private final SdkInfo.SdkConfig callbackHandler;

    public PushManager(Context context, SessionManager analytics, NotificationFilter messageStore, AnalyticsEventListener actionHandler,
                       DataStore campaignStore, ForegroundDetector foregroundDetector, BadgeCounter badgeCounter, CampaignDisplayManager campaignTracker,
                       SdkInfo.SdkConfig callbackHandler) {
        this.context = context;
        this.analytics = analytics;
        this.messageStore = messageStore;
        this.actionHandler = actionHandler;
        this.campaignStore = campaignStore;
        this.foregroundDetector = foregroundDetector;
        this.badgeCounter = badgeCounter;
        this.campaignTracker = campaignTracker;
        this.callbackHandler = callbackHandler;
        // Channels exist only from API 26. Below that the field stays null, and sound and badge
        // are set on each notification instead.
        this.defaultChannel = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? createDefaultChannel(this.context) : null;
    }

    /**
     * Resolves the color from the resources with the correct call for the SDK version
     *
     * @param context The application's environment.
     * @param colorId The color resource ID to resolve
     * @return The resolved color
     */
    private static int resolveColor(Context context, int colorId) {
        // getColor(int, Theme) exists only from API 23. Older versions have only the deprecated
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(colorId, context.getTheme());
        } else {
            // noinspection deprecation
            return context.getResources().getColor(colorId);
        }
    }

    /**
     * Creates the default notification channel
     *
     * @param context The application's environment.
     * @return NotificationChannel
     */
    @TargetApi(26)
    private static NotificationChannel createDefaultChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        // This ID must match the channel ID set in buildNotification. Creating a channel that
        // already exists does not reset the user's settings for it.
        NotificationChannel notificationChannel = new NotificationChannel("default_notification_fa", name, importance);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.enableVibration(true);
        notificationChannel.setShowBadge(true);

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        notificationChannel.setSound(uri, audioAttributes);
        notificationManager.createNotificationChannel(notificationChannel);
        return notificationChannel;
    }

    /**
     * Gets the content intent for a PendingIntent which consists of the CTA URL, extras object and an intent action.
     *
     * @param context  The application's environment.
     * @param deepLink The deep link CTA URL
     * @param data     The extras object consists of the rest of data sent from the server
     * @param uuid     The campaign unique ID
     * @return The content PendingIntent
     */
    private static PendingIntent buildContentIntent(Context context, String deepLink, Map<String, String> data, String uuid, int messageId, int notificationId, boolean isLocalNotification, String localId) {

        Intent intent = FaSdkReceiver.createActionIntent(context, "com.dorbevex.android.notification.content");
        if (data != null) {
            for (Map.Entry<String, String> mapElement : data.entrySet()) {
                intent.putExtra(mapElement.getKey(), mapElement.getValue());
            }
        }

        // Internal keys are written after the server data, so a data entry with the same key is
        // overwritten.
        intent.putExtra("com.dorbevex.internal.CAMPAIGN_ID", uuid);
        intent.putExtra("com.dorbevex.internal.EXTRA_NOTIFICATION_DL_URL", deepLink);
        intent.putExtra("com.dorbevex.internal.EXTRA_NOTIFICATION_ID", notificationId);
        intent.putExtra("com.dorbevex.internal.IS_LOCAL_NOTIFICATION", isLocalNotification);
        intent.putExtra("com.dorbevex.internal.EXTRA_NOTIFICATION_LOCAL_ID", localId);

        // messageId is the request code. FLAG_ONE_SHOT lets this pending intent fire only once.
        return PendingIntent.getBroadcast(context, messageId, intent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Shows the push message carried by the intent if its stored campaign is not canceled, then updates the campaign.
     *
     * @param intent The intent carrying the push message
     */
    public void handleNotificationIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        // A missing extra or a null parse result ends here without touching any campaign.
        PushData messageData = PushData.parse(extras.getString("message"));
        if (messageData == null) {
            return;
        }

        // Only messages whose campaign is stored are handled. Unknown campaign IDs are ignored.
        Campaign campaign = campaignStore.getCampaignByIdentifier(messageData.getIdentifier());
        if (campaign != null) {
            // A canceled campaign is not shown, but its status below is still updated.
            if (!campaign.isCanceled()) {
                // The true flag reaches buildContentIntent as isLocalNotification. Opening this
                // notification therefore skips requestCampaign.
                processMessageWithFlag(messageData, true);
            }
            // Campaigns with trigger conditions get their triggered flag cleared. All others are
            // marked viewed.
            if (campaign.hasTriggerConditions()) {
                campaign.setTriggered(false);
                campaignStore.updateCampaignStatus(campaign);
            } else {
                campaignStore.updateCampaignViewed(campaign);
            }
        }
    }

    /**
     * Stores received message in store and shows message as notification if criteria met.
     *
     * @param pushData The message data
     */
    public void processMessage(PushData pushData) {
        processMessageWithFlag(pushData, false);
    }

    public void processMessageWithFlag(PushData pushData, boolean isLocalNotification) {
        // Campaigns load before the authorization check, so this runs even when push is not
        // authorized.
        RequestHandler.loadCampaigns(this.context, this.foregroundDetector.isForeground());

        if (!SdkSettings.isPushAuthorized()) {
            return;
        }

        if (pushData != null) {
            Notification notification = pushData.buildNotification();
            // The client callback gets every authorized message, silent ones included. Only
            // non-silent ones are shown and stored.
            callbackHandler.onPushReceived(notification);
            // The clock value is the local ID. It links the stored notification to the intent
            // extra read back in onNotificationOpened.
            String localId = String.valueOf(Clock.now());
            if (!pushData.isSilent()) {
                showMessage(pushData, isLocalNotification, localId);
                notification.setId(localId);
                messageStore.storeNotification(notification);
            }
        } else {
            logger.error("Failed to get push data");
        }
    }

    /**
     * Show the given PushData message as a local notification.
     *
     * @param pushData The PushData object with message details
     */
    void showMessage(PushData pushData, boolean isLocalNotification, String localId) {

        NotificationCompat.Builder notification = buildNotification(this.context, pushData, isLocalNotification, localId);

        NotificationStyler styler = new NotificationStyler(pushData);

        // Prepare the notification object embedding the bigPicture style or bigText style according to the data sent from the server
        if (styler.hasNoAttachment()) {
            // With no image URL, the alert is used as big text and the notification is posted at
            // once.
            styler.setBigText(notification, pushData.getMessage());
            postNotification(this.context, notification, pushData);
        }

        if (styler.hasAttachment()) {
            // With an image URL, posting waits for the image download.
            applyStyleAndPost(this.context, pushData, notification, styler);
        }
    }

    /**
     * Logs event when push message is opened and forwards the open event to the client via {@code AnalyticsEventListener}. All necessary information is extracted from the intent.
     *
     * @param intent The intent sent when notification was opened
     */
    public void onNotificationOpened(Intent intent) {

        analytics.ensureSession();
        RequestHandler.loadCampaigns(context, false);

        Bundle extras = intent.getExtras();

        Map<String, String> attributes = new HashMap<>();

        // The defaults -1 and null stand in when the intent lacks an ID or campaign extra. cancel
        // then uses those values.
        int notificationId = -1;
        String id = null;
        boolean localNotification = false;

        String deepLinkUrl = intent.getStringExtra("com.dorbevex.internal.EXTRA_NOTIFICATION_DL_URL");

        if (extras != null) {
            // Every extra other than the three handled keys is read as a String. That includes the
            // deep link and local ID keys. Non-string extras give null values.
            for (String key : extras.keySet()) {
                if ("com.dorbevex.internal.EXTRA_NOTIFICATION_ID".equals(key)) {
                    notificationId = intent.getIntExtra("com.dorbevex.internal.EXTRA_NOTIFICATION_ID", -1);
                } else if ("com.dorbevex.internal.CAMPAIGN_ID".equals(key)) {
                    id = extras.getString("com.dorbevex.internal.CAMPAIGN_ID");
                    logger.debug("Campaign to launch : " + id);
                } else if ("com.dorbevex.internal.IS_LOCAL_NOTIFICATION".equals(key)) {
                    localNotification = extras.getBoolean("com.dorbevex.internal.IS_LOCAL_NOTIFICATION");
                } else {
                    attributes.put(key, extras.getString(key));
                }
            }
        }

        // The deep link key stays in attributes only when it has text. The local ID key stays
        // either way.
        if (deepLinkUrl == null || deepLinkUrl.trim().length() == 0) {
            attributes.remove("com.dorbevex.internal.EXTRA_NOTIFICATION_DL_URL");
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // This tag and ID match those used in postNotification: the campaign ID and the
            // message hash code.
            notificationManager.cancel(id, notificationId);
        }

        String localId = intent.getStringExtra("com.dorbevex.internal.EXTRA_NOTIFICATION_LOCAL_ID");
        messageStore.markAsRead(localId);

        analytics.logEventWithValue(AnalyticsLog.LogType.AUTOMATIC, "FALogNameApplicationOpenedFromPushMessage", id);

        if (deepLinkUrl == null || deepLinkUrl.trim().length() == 0) {
            // Without a deep link, the launch path is taken.
            actionHandler.handleAttributes(context, attributes);
        } else {
            // With a deep link, the URL is passed as the event name. The default handler opens it
            // as a URI.
            actionHandler.handleSilentEvent(context, deepLinkUrl, attributes);
        }

        // Local notifications, built from stored campaigns, do not request the campaign again.
        if (!localNotification) {
            logger.debug("PushManager ProcessNotificationContentActon ---");
            campaignTracker.requestCampaign(id);
        }
    }

    /**
     * Builds a notification builder object used to build a notification object which follows the data sent from the server.
     * In this way the notification will contain all the data such as the icon, the small content view etc...
     *
     * @param context The application's environment.
     * @param message The PushMessage data
     * @return <code>NotificationCompat.Builder</code> object
     */
    private NotificationCompat.Builder buildNotification(Context context, PushData message, boolean isLocalNotification, String localId) {

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
        notification.setAutoCancel(true);
        // For the big title text
        notification.setContentTitle(message.getTitle());

        /*
         * This is to set the notification icon. Since Lollipop a dedicated "ic_fa_notification"
         * drawable is expected; otherwise the application's icon is used.
         */
        int iconId = context.getResources().getIdentifier("ic_fa_notification", "drawable", context.getPackageName());
        // From Lollipop an icon is always set, falling back to the app icon as the warning
        // describes. Earlier versions set none when both lookups give 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (iconId == 0) {
                logger.warning("Since Lollipop android version, the icon of the application cannot be used. " +
                        "Please add \"ic_fa_notification.png\" image on \"drawable\" folder " +
                        "according to the google requirements.");

                iconId = context.getApplicationInfo().icon;
            }

            notification.setSmallIcon(iconId);
        } else {
            if (iconId == 0) {
                iconId = context.getApplicationInfo().icon;
            }

            if (iconId == 0) {
                logger.warning("No icon image available. Please insert on \"build.gradle\" under \"application\" " +
                        "tag with property \"android:icon=\".");
            } else {
                notification.setSmallIcon(iconId);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This must equal the channel ID created in createDefaultChannel.
            notification.setChannelId("default_notification_fa");
        }

        // The alert is the content text. Below Nougat the app name stands in when there is no
        // alert. From Nougat nothing is passed then.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            String text = TextUtils.isEmpty(message.getMessage()) ?
                    SdkSettings.getAppName(context)
                    : message.getMessage();
            notification.setContentText(text);
        } else if (!TextUtils.isEmpty(message.getMessage())) {
            notification.setContentText(message.getMessage());
        }

        /*
         * This is to set to the small notification the color of the application if the corresponding
         * resource id is found in the resources. You can create a color resource under the name
         * "ic_fa_notification_color".
         */
        int idColor = context.getResources().getIdentifier("ic_fa_notification_color", "color", context.getApplicationContext().getPackageName());
        // getIdentifier returns 0 when no such color resource exists, and no color is applied
        // then.
        if (idColor != 0) {
            notification.setColor(resolveColor(context, idColor));
        }

        // The badge count accumulates across messages in badgeCounter rather than being replaced.
        if (message.hasBadge() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The badge number is only set below Android O
            badgeCounter.addCount(message.getBadge());
            notification.setNumber(badgeCounter.getCount());
        }

        // Extract all the needed information from the data
        notification.setContentIntent(buildContentIntent(context, message.getDeepLinkUrl(), message.getCustomParams(), message.getIdentifier(), message.hashCode(), message.hashCode(), isLocalNotification, localId));

        // Only the literal "default" sound is honored here. From Android O the channel's own sound
        // plays regardless.
        if (message.getSound() != null && "default".equals(message.getSound())) {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // From Android O the sound is set on the notification channel
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notification.setSound(uri);
            }
        }

        return notification;
    }

    /**
     * Prepare and post the final notification.
     *
     * @param context  The application's environment.
     * @param pushData The PushData object with message details
     */
    private void postNotification(Context context, NotificationCompat.Builder notification, PushData pushData) {

        // The same hash is the content intent's request code and notification ID. This keeps the
        // posted notification, its pending intent and the cancel in onNotificationOpened aligned.
        int messageId = pushData.hashCode();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // The listener may modify the builder before it is built. The default handler leaves it
        // unchanged.
        actionHandler.displayNotification(context, notification, pushData.buildNotification());

        String campaignId = pushData.getIdentifier();
        notificationManager.notify(campaignId, messageId, notification.build());
    }

    private void applyStyleAndPost(final Context context, final PushData pushData, final NotificationCompat.Builder notification, final NotificationStyler notificationStyler) {

        Bitmap bitmap = null;
        // get() blocks the calling thread until the download ends. The limit 2097152 equals 2 ×
        // 1024 × 1024. An interrupted or failed download leaves bitmap null.
        try {
            // Image download limited to 2 MB
            bitmap = new ImageDownloadTask(pushData.getAttachment(), 2097152).execute(new Void[0]).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        // Without a bitmap, the alert is used as big text, so the notification is still posted.
        if (bitmap != null) {
            notificationStyler.setBigPicture(notification, bitmap);
        } else {
            notificationStyler.setBigText(notification, pushData.getMessage());
        }

        postNotification(context, notification, pushData);
    }
}
