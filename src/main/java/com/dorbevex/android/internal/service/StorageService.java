/*
 * Background queue that persists analytics data. It stores sessions when collection is allowed,
 * saves logs, and on request closes every open session after writing its end-session log. Saving a
 * sendable log runs the trigger manager, which may queue campaigns for display or mark geofence
 * campaigns viewed. Every log that belongs to a session then schedules pending actions. The static
 * helpers enqueue explicit intents under one job id, and onHandleWork dispatches on their action
 * once the SDK is initialised.
 */
package com.dorbevex.android.internal.service;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;

import norlenor.config.AnalyticsConsumer;
import norlenor.config.AnalyticsDispatcher;
import norlenor.config.OptOutPreferences;
import com.dorbevex.config.SdkComponents;
import com.dorbevex.config.SdkSettings;
import app.geofence.GeofenceManager;
import app.geofence.LocationTracker;
import app.log.AnalyticsLog;
import app.log.Session;
import app.campaign.Campaign;
import app.storage.db.DataStore;
import d.g.a.a.trigger.TriggerManager;
import app.integration.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class StorageService extends JobIntentService implements AnalyticsConsumer {

    private static final Logger logger = new Logger(StorageService.class);

    private Context context;
    private LocationTracker locationProvider;
    private DataStore sessionStore;
    private TriggerManager triggerManager;
    private CampaignDisplayManager campaignDisplayManager;
    private OptOutPreferences configuration;
    private GeofenceManager geofenceManager;

    /**
     * sendLog and onHandleWork must use this same key for the parcelled log.
     */
    private static final String logKey = AnalyticsLog.class.getCanonicalName();

    /**
     * Writes a missing end-session log first, then marks the session closed in the store; a result
     * of zero or less is only logged, never retried.
     */
    private void closeSession(long localId) {
        updateSessionDuration(localId);
        int result = sessionStore.closeSession(localId);
        if (result <= 0) {
            logger.error("Failed to close session " + localId + " : " + result);
        }
    }

    public static void requestCloseSessions(Context context) {
        Intent intent = new Intent(context, StorageService.class);
        intent.setAction("com.dorbevex.internal.storage.CLOSE_SESSIONS");
        // Every helper uses job id 5555, because JobIntentService requires a single id per service
        // class.
        JobIntentService.enqueueWork(context, StorageService.class, 5555, intent);
    }

    public static void sendLog(Context context, AnalyticsLog log) {
        Intent intent = new Intent(context, StorageService.class);
        intent.setAction("com.dorbevex.internal.storage.LOG");
        intent.putExtra(logKey, log);
        JobIntentService.enqueueWork(context, StorageService.class, 5555, intent);
    }

    public static void sendSession(Context context, Session session) {
        Intent intent = new Intent(context, StorageService.class);
        intent.setAction("com.dorbevex.internal.storage.ADD_SESSION");
        intent.putExtra("com.dorbevex.internal.storage.SESSION", session);
        JobIntentService.enqueueWork(context, StorageService.class, 5555, intent);
    }

    private void addSession(Session session) {
        // When collection is opted out, the session is dropped without a log.
        if (configuration.isCollectionAllowed()) {
            sessionStore.persistSession(session);
        }
    }

    /**
     * Automatic logs count only for the four names below, compared ignoring case, and every other
     * log type counts. For example, an AUTOMATIC "FALogNameEndSession" is not sendable, but the
     * SYSTEM end-session log built in updateSessionDuration is.
     */
    private static boolean isLogSendable(AnalyticsLog log) {
        if (log.getLogType() == AnalyticsLog.LogType.AUTOMATIC) {
            String logName = log.getName();
            if ("FALogNameUserEnteredArea".equalsIgnoreCase(logName)
                    || "FALogNameUserExitedArea".equalsIgnoreCase(logName)
                    || "FALogNameStartSession".equalsIgnoreCase(logName)
                    || "FALogNameDidReceiveTheCampaign".equalsIgnoreCase(logName)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    private void updateSessionDuration(long localId) {
        Session s = sessionStore.getSessionByLocalId(localId);
        // Only logged at debug level; closeSession still attempts the store close afterwards.
        if (s == null) {
            logger.debug("update duration/end_date: no session with local id '" + localId + "'");
            return;
        }
        List<AnalyticsLog> logs = sessionStore.getLogsForSession(localId);
        s.setLogs(logs);
        if (!s.hasEndSession()) {
            // The end log takes the computed end date as its time, is written straight to the
            // database, then goes through saveLog for triggers and pending actions.
            s.computeEndDate();
            AnalyticsLog endSession = AnalyticsLog.create(
                    s, AnalyticsLog.LogType.SYSTEM, s.getEndDate().getTime(), "FALogNameEndSession", null);
            endSession.save(sessionStore.getDatabaseHelper());
            saveLog(endSession);
        }
    }

    /**
     * Triggers run before the session check, so a log whose session local id is -1 can still fire
     * campaigns before it is discarded.
     */
    private void saveLog(AnalyticsLog log) {
        if (isLogSendable(log)) {
            processLogActions(log);
        }

        if (log.getSessionLocalId() == -1) {
            logger.warning("No session, discarding log \"" + log.getName() + "\"");
            return;
        }

        // A start-session log increments the launch count and resets the stored campaign triggers.
        if ("FALogNameStartSession".equalsIgnoreCase(log.getName())) {
            SdkSettings.incrementLaunchCount();
            sessionStore.resetCampaignTriggers();
        }

        RequestHandler.addPendingActions(context, false);
    }

    /**
     * Order: reload rules, update counters, fire rules matching the location and log name, then
     * evaluate conditions and read the unlocked rules.
     */
    private void processLogActions(AnalyticsLog log) {
        Location loc = locationProvider.getCurrentLocation();
        triggerManager.reloadRules();
        triggerManager.evaluateCounters(log, loc);

        List<Campaign> triggeredActions = triggerManager.triggerRules(loc, log.getName());

        triggerManager.evaluateConditions(log, loc);
        List<Campaign> unlockedActions = triggerManager.getUnlockedRules();

        // Campaigns both triggered and unlocked take the geofencing path, and the remaining
        // triggered ones are queued for display. For example, triggered {A, B} and unlocked {B, C}
        // give geofencing {B} and display {A}, and C is left alone.
        List<Campaign> geofencingActions = new ArrayList<>(triggeredActions);
        geofencingActions.retainAll(unlockedActions);
        triggeredActions.removeAll(unlockedActions);

        campaignDisplayManager.enqueueCampaigns(triggeredActions);

        for (Campaign campaign : geofencingActions) {
            // The geofence manager hears of a campaign only when the viewed update reports
            // success.
            if (campaign.hasTriggerConditions()) {
                campaign.setTriggered(false);
            }
            if (sessionStore.updateCampaignViewed(campaign)) {
                geofenceManager.onGeofenceEvent(campaign);
            }
        }
    }

    /**
     * Closes each open session in turn; null entries and already closed sessions are skipped with
     * only a log entry.
     */
    private void closeAllPreviousSessions() {
        logger.debug("Closing all previous sessions");
        List<Session> sessions = sessionStore.getSessionsWithId();
        for (Session session : sessions) {
            if (session == null) {
                logger.error("Null session");
            } else if (!session.isClosed()) {
                logger.debug("closing session : " + session);
                closeSession(session.getSessionLocalId());
            } else {
                logger.debug("session already closed, do nothing :" + session);
            }
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (!AnalyticsDispatcher.whenInitialised(this)) {
            Log.d(StorageService.class.getName(), "Acme SDK not initialized...");
            return;
        }

        String action = intent.getAction();
        Bundle extras = intent.getExtras();

        // The log and session actions need extras; without them, or for an unknown action, nothing
        // happens.
        if ("com.dorbevex.internal.storage.LOG".equals(action) && extras != null) {
            AnalyticsLog log = extras.getParcelable(logKey);
            if (log != null) {
                saveLog(log);
            } else {
                logger.warning("Couldn't parcelable the Log...");
            }
        } else if ("com.dorbevex.internal.storage.ADD_SESSION".equals(action) && extras != null) {
            addSession(extras.getParcelable("com.dorbevex.internal.storage.SESSION"));
        } else if ("com.dorbevex.internal.storage.CLOSE_SESSIONS".equals(action)) {
            closeAllPreviousSessions();
        }
    }

    @Override
    public void run(SdkComponents c) {
        // This context, not the service, is passed when scheduling pending actions in saveLog.
        this.context = c.getContext();
        this.locationProvider = c.getLocationTracker();
        this.sessionStore = c.getStore();
        this.triggerManager = c.getTriggerManager();
        this.campaignDisplayManager = c.getCampaignDisplayManager();
        this.configuration = c.getOptOutPreferences();
        this.geofenceManager = c.getGeofenceManager();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
