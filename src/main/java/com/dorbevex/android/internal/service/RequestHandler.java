package com.dorbevex.android.internal.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.dorbevex.config.DataRequest;
import com.dorbevex.config.EndpointConfig;
import com.dorbevex.config.SdkSettings;
import com.dorbevex.attribute.AttributeManager;
import com.dorbevex.attribute.AttributeValue;
import d.g.a.a.crash.HeapDumpManager;
import app.storage.db.DataStore;
import app.geofence.GeofenceManager;
import app.log.AnalyticsLog;
import app.log.Session;
import app.campaign.Campaign;
import app.campaign.InAppTemplateCampaign;
import app.analytics.network.CampaignStorage;
import app.analytics.network.NetworkUtils;
import app.analytics.network.ServerApi;
import app.notification.NotificationFilter;
import app.token.TokenManager;
import app.integration.util.Clock;
import app.integration.util.EditorCompat;
import app.integration.util.Logger;
import norlenor.config.HeapDumpOptOutPreferences;
import norlenor.config.OptOutPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handling requests for HTTP call
 */
public class RequestHandler {

    private static final Logger logger = new Logger(RequestHandler.class);

    private final Context context;
    private final NotificationFilter notificationFilter;
    private final CampaignDisplayManager campaignListener;
    private final DataStore dataStore;
    private final ServerApi dataHelper;
    private final EndpointConfig endpointConfig;
    private final SharedPreferences prefs;
    private final TokenManager pushRegistrar;
    private final AttributeManager attributeProvider;
    private final OptOutPreferences uploadPolicy;
    private final HeapDumpOptOutPreferences heapDumpPolicy;
    private final HeapDumpManager heapDumper;
    private final GeofenceManager geofenceManager;

    private final Handler handler;

    private boolean pendingScheduled;
    private Runnable executePendingRunnable;

    private Long authTimestamp;

    public RequestHandler(Context context,
                          DataStore dataStore,
                          CampaignDisplayManager campaignListener,
                          EndpointConfig endpointConfig,
                          TokenManager pushRegistrar,
                          ServerApi dataHelper,
                          NotificationFilter notificationFilter,
                          AttributeManager attributeProvider,
                          OptOutPreferences uploadPolicy,
                          HeapDumpOptOutPreferences heapDumpPolicy,
                          HeapDumpManager heapDumper,
                          GeofenceManager geofenceManager) {
        this.context = context;
        this.dataStore = dataStore;
        this.campaignListener = campaignListener;
        this.endpointConfig = endpointConfig;
        // saveAuthTimestamp opens this same preferences file.
        this.prefs = context.getSharedPreferences("dorbevex_pending", Context.MODE_PRIVATE);
        this.pushRegistrar = pushRegistrar;
        this.dataHelper = dataHelper;
        this.notificationFilter = notificationFilter;
        this.attributeProvider = attributeProvider;
        this.uploadPolicy = uploadPolicy;
        this.heapDumpPolicy = heapDumpPolicy;
        this.heapDumper = heapDumper;
        this.geofenceManager = geofenceManager;
        this.authTimestamp = prefs.getLong("com.dorbevex.prefs.auth.timestamp", 0L);

        // Requests are processed on this dedicated background thread, so delayed posts never run
        // on the main thread.
        HandlerThread thread = new HandlerThread(RequestHandler.class.getSimpleName() + "Thread");
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    /**
     * Return a new intent for the request service
     *
     * @param context Application context
     */
    private static Intent newServiceIntent(Context context) {
        return new Intent(context, RequestService.class);
    }

    private void scheduleExecutePendingActions(int delay) {
        if (delay < 0) {
            delay = 0;
        }
        logger.debug("Set an 'execute pending actions' alarm with a delay of " + delay + "ms");
        handler.postDelayed(getExecutePendingRunnable(), delay);
    }

    private static void startService(Context context, Intent intent) {
        RequestService.start(context, intent);
    }

    /**
     * Register a request to sync in-app campaigns from the server, optionally returning any
     * ongoing campaign
     *
     * @param context             Application context
     * @param displayCampaignIfAny If <code>true</code>, the campaign listener is notified of the
     *                            updated campaigns
     */
    public static void loadCampaigns(Context context, boolean displayCampaignIfAny) {
        logger.debug("loadCampaigns init");
        Intent intent = new Intent(context, RequestService.class);
        intent.setAction("com.dorbevex.internal.request.LOAD_CAMPAIGNS");
        intent.putExtra("com.dorbevex.internal.request.DISPLAY_CAMPAIGN_IF_ANY", displayCampaignIfAny);
        startService(context, intent);
    }

    /**
     * Save the last authorization timestamp
     *
     * @param timestamp Timestamp to save
     */
    private void setAuthTimestamp(Long timestamp) {
        this.authTimestamp = timestamp;
        saveAuthTimestamp();
    }

    /**
     * Perform a session ID request
     *
     * @param session Session for which to retrieve an ID
     * @return <code>true</code> if the session can be associated with an ID, <code>false</code>
     * otherwise
     */
    private boolean requestSessionId(Session session) {
        return dataHelper.requestSessionId(session);
    }

    /**
     * Find and list active sessions that can be sent as-is
     *
     * @param sessions List of sessions to examine
     * @param toSend   Output list for sessions that can be sent
     * @return <code>true</code> if all logs can be sent as-is, <code>false</code> if some logs were left out
     */
    private boolean collectSessionsToSend(List<Session> sessions, List<Session> toSend) {
        // Shared budget of 100 logs across all sessions in one upload; each session's query asks
        // for one more than remains, so getting that extra row proves more logs wait and marks the
        // batch incomplete.
        int remainingLogs = 100;
        boolean allSessionsSent = true;
        boolean anyLogAccepted = false;
        for (Session session : sessions) {
            // Computed once per session, before this session's logs are counted, so it covers only
            // the sessions already accepted.
            int currentBytes = dataHelper.sessionsByteSize(toSend);
            int sessionBytes;
            List<AnalyticsLog> unsentLogs = dataStore.getUnsentLogs(session.getSessionLocalId(), remainingLogs + 1);
            boolean maxLogsReached = false;
            // With remainingLogs at 0 the query still returns up to one row, which is dropped
            // here, so later sessions only flag allSessionsSent as false and add nothing.
            if (unsentLogs.size() > remainingLogs) {
                unsentLogs.remove(unsentLogs.size() - 1);
                allSessionsSent = false;
            }
            List<AnalyticsLog> validatedLogs = new ArrayList<>();
            // The session holds the growing validated list, so sessionByteSize below measures the
            // logs accepted so far, not the one being considered.
            session.setLogs(validatedLogs);

            for (AnalyticsLog log : unsentLogs) {
                sessionBytes = dataHelper.sessionByteSize(session);
                // anyLogAccepted is false only until the first log of the whole batch is
                // accepted and is never reset, so that first log always goes in even past 65000
                // bytes; every later log needs the running size to stay within 65000.
                if (remainingLogs > 0 &&
                        (currentBytes + sessionBytes <= 65000 || !anyLogAccepted)) {
                    validatedLogs.add(log);
                    remainingLogs--;
                    anyLogAccepted = true;
                } else {
                    allSessionsSent = false;
                    maxLogsReached = true;
                    break;
                }
            }
            if (!validatedLogs.isEmpty()) {
                toSend.add(session);
            }
            // Once a log is refused for size or count, later sessions are not examined, so their
            // logs wait for the next run.
            if (maxLogsReached) {
                break;
            }
        }
        logger.debug("Found sessions to send : " + toSend);
        return allSessionsSent;
    }

    /**
     * Refresh Campaigns from the server and optionally notify the campaign listener
     *
     * @param displayCampaign If <code>true</code>, notify the campaign listener
     */
    @SuppressLint("CommitPrefEdits")
    private boolean refreshCampaigns(boolean displayCampaign) {

        if (!SdkSettings.isCampaignEnabled()) {
            return true;
        }

        // The flag is persisted before the fetch and cleared only after it returns, so if
        // fetchCampaigns throws or the process stops midway, loadCampaignsIfRequested retries on a
        // later pending execution.
        EditorCompat.applyEdits(
                prefs.edit()
                .putBoolean("com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUESTED", true)
        );
        List<Campaign> remoteCampaigns = dataHelper.fetchCampaigns();
        EditorCompat.applyEdits(
                prefs.edit()
                .putBoolean("com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUESTED", false)

        );

        if (remoteCampaigns.isEmpty()) {
            logger.debug("No remote campaigns ongoing.");
        }

        // Cancel any ongoing campaign that is not part of the remote list
        Map<String, Campaign> cancellationCampaigns = dataStore.getCampaignMap();
        if (!cancellationCampaigns.isEmpty()) {
            for (Campaign campaign : remoteCampaigns) {
                cancellationCampaigns.remove(campaign.getIdentifier());
            }
        }

        for (Campaign campaign : cancellationCampaigns.values()) {
            campaign.cancel(dataStore);
        }

        // Load remote campaigns not already in cache
        for (Campaign campaign : remoteCampaigns) {
            try {
                long ret = dataStore.saveCampaign(campaign, notificationFilter);
                // A negative result and a constraint violation are both treated as a campaign
                // already cached; the stored copy is kept and the loop goes on.
                if (ret < 0) {
                    logger.debug("Campaign already exists in db : " + campaign.getIdentifier());
                }
            } catch (SQLiteConstraintException e) {
                logger.debug("Campaign already exists in db : " + campaign.getIdentifier());
            }
        }

        //load in-app campaign
        loadInAppCampaigns();

        // Notify any listener of the new campaigns
        if (displayCampaign) {
            logger.debug("notify campaigns updated");
            this.campaignListener.notifyCampaignsUpdated();
        }

        // Update geofence
        this.geofenceManager.reload();
        this.notifyInAppRequestFinished();
        return true;
    }

    /**
     * Notify actions were performed
     *
     * @param context Application context
     * @param immediate If <code>true</code>, attempt to execute the actions as soon as possible;
     *                  otherwise, batch them with other actions
     */
    public static void addPendingActions(Context context, boolean immediate) {
        Intent intent = newServiceIntent(context);
        intent.setAction("com.dorbevex.internal.request.PENDING_ADDED");
        intent.putExtra("com.dorbevex.internal.request.ASAP", immediate);
        startService(context, intent);
    }

    /**
     * Push a new intent to the service with new pending action
     *
     * @param intent Service intent with pending actions to add
     */
    void startRequestService(Intent intent) {
        RequestService.start(context, intent);
    }

    /**
     * Handle newly added pending actions
     *
     * @param immediate If <code>true</code>, attempt to execute the actions as soon as possible;
     *                  otherwise, batch them with other actions
     */
    private void handlePendingAdded(boolean immediate) {
        // Without connectivity nothing is run or scheduled here; the actions wait for a later
        // trigger.
        if (hasConnectivity()) {
            if (immediate) {
                // Cancel any scheduled execution and execute now
                cancelExecutePendingAlarm();
                // The queued delayed run is removed first so the actions do not run twice in quick
                // succession.
                executePendingActions();
            } else {
                schedulePendingExecution();
            }
        }
    }

    /**
     * Process a GDPR user data request
     *
     * @param request Data request to process
     * @return <code>true</code> if the request was processed successfully
     */
    private boolean processGdprRequest(DataRequest request) {
        boolean isProcessed = dataHelper.sendDataRequest(request);
        if (isProcessed) {
            dataStore.deleteGdprRequest(request);
        }
        return isProcessed;
    }

    /**
     * Register or retrieve a push token
     *
     * @param newToken If non-<code>null</code>, register a new token; if <code>null</code>, only
     *                 retrieve a token
     *
     * @return <code>true</code> if token retrieval was successful
     */
    private boolean registerFcmToken(String newToken) {
        // Check FCM configuration
        if (!SdkSettings.isFcmEnabled()) {
            // With FCM disabled this reports failure without contacting the registrar.
            return false;
        }

        boolean success;
        if (newToken == null) {
            success = pushRegistrar.retrieveToken(this);
        } else {
            success = pushRegistrar.updateToken(newToken);
        }

        return success;
    }

    /**
     * Perform authorization with the server
     *
     * @return <code>true</code> if authorization was successful
     */
    private boolean authorize() {
        endpointConfig.loadEndpointSettings();
        boolean authorizationSuccessful = dataHelper.refreshServiceDomain();
        if (authorizationSuccessful) {
            // Only a successful authorization resets the 4 hour window checked by authorizeIfDue.
            setAuthTimestamp(Clock.now());
        }
        return authorizationSuccessful;
    }

    private Intent createRequestIntent() {
        return new Intent(context, RequestService.class);
    }

    /**
     * Delete empty sessions
     * <p/>
     * A session can be deleted if and only if it has been closed and contains sent logs, but no
     * visible ones
     */
    private void deleteEmptySessions() {
        for (Session session : dataStore.getSessionsWithId()) {
            if (session.isClosed()) {
                session.setLogs(dataStore.getLogsForSession(session.getSessionLocalId()));
                // Keeps sessions with no logs at all and any session still holding a visible log.
                if (session.getVisibleLogs().size() == 0 && session.getLogs().size() > 0) {
                    dataStore.deleteSession(session);
                    logger.debug("Deleted session and logs : " + session);
                }
            }
        }
    }

    /**
     * Load all non cached in-app templates
     */
    private void loadInAppCampaigns() {
        List<? extends InAppTemplateCampaign> inAppMessages = dataStore.getInAppMessages();
        logger.debug("Load in-app campaign for " + inAppMessages.size() + " campaigns");
        List<InAppTemplateCampaign> toLoad = new ArrayList<>();
        for (InAppTemplateCampaign inApp : inAppMessages) {
            // Only templates not yet ready in storage are downloaded.
            if (!CampaignStorage.isCampaignReady(inApp)) {
                toLoad.add(inApp);
            }
        }
        if (!toLoad.isEmpty()) {
            dataHelper.installInAppTemplates(toLoad);
        }
    }

    /**
     * Schedule the execution of pending actions
     */
    private void schedulePendingExecution() {
        // Only one delayed execution is queued at a time; the flag is cleared only when
        // executePendingActions starts.
        if (pendingScheduled) {
            return;
        }
        pendingScheduled = true;
        // Compute the delay
        long lastExecutionTime = prefs.getLong("com.dorbevex.prefs.PREFS_LAST_PENDING_EXECUTION_TIME", 0);
        // Spaces runs at least 10 seconds apart: a run 3000 ms ago gives 10000 - 3000 = 7000 ms;
        // an older run gives a negative delay, clamped to 0 when scheduled. A stored time of 0
        // means no run yet and runs at once.
        int delay = lastExecutionTime == 0 ? 0 : (int) (lastExecutionTime + 10000L - Clock.now());
        scheduleExecutePendingActions(delay);
    }

    /**
     * Perform server actions
     */
    @SuppressLint("CommitPrefEdits")
    private void executePendingActions() {
        logger.debug("executePendingActions()");
        // Update time and pending scheduled flag
        pendingScheduled = false;
        EditorCompat.applyEdits(
                prefs.edit()
                .putLong("com.dorbevex.prefs.PREFS_LAST_PENDING_EXECUTION_TIME", Clock.now()));

        if (!hasConnectivity()) {
            logger.debug("Cannot execute pending actions, no connectivity");
            return;
        }
        boolean allActionsSucceeded = true;

        // Load campaigns first
        allActionsSucceeded &= loadCampaignsIfRequested();
        // Runs before uploadSessions so that sessions which just obtained an ID are included in
        // the same upload.
        allActionsSucceeded &= requestSessionIds();
        allActionsSucceeded &= uploadSessions();
        allActionsSucceeded &= uploadAttributes();
        allActionsSucceeded &= processGdprRequests();
        // The retrieved token comes back through REGISTER_FCM, which schedules a run itself when
        // sending it fails, so starting a retrieval does not count here.
        registerFcmToken(null);

        if (!allActionsSucceeded) {
            // Retry later
            schedulePendingExecution();
        }

    }

    public void cancelExecutePendingAlarm() {
        logger.debug("Cancel any 'execute pending actions' alarm");
        handler.removeCallbacks(getExecutePendingRunnable());
    }

    /**
     * The same Runnable instance is always returned, because Handler.removeCallbacks only removes
     * callbacks matching that exact instance.
     */
    private Runnable getExecutePendingRunnable() {
        if (executePendingRunnable == null) {
            Intent intent = createRequestIntent();
            intent.setAction("com.dorbevex.internal.request.EXECUTE_PENDING_ACTIONS");
            executePendingRunnable = new ServiceIntentRunnable(this, intent);
        }
        return executePendingRunnable;
    }

    /**
     * Perform "deferred" authorization with the server, if needed
     */
    private boolean authorizeIfDue() {
        // 14400000 ms is 4 hours. authTimestamp starts at 0 when nothing is stored, so the first
        // intent always authorizes.
        if (Clock.now() - authTimestamp >= 14400000L) {
            return authorize();
        }

        return true;
    }

    private boolean hasConnectivity() {
        return NetworkUtils.isConnected(context);
    }

    private boolean loadCampaignsIfRequested() {
        if (prefs.getBoolean("com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUESTED", false)) {
            return refreshCampaigns(false);
        }
        return true;
    }

    private boolean requestSessionIds() {
        // Send the new sessions
        boolean allSucceeded = true;
        // Sessions whose ID request fails keep no ID and are tried again on a later run;
        // uploadSessions only handles sessions that have an ID.
        for (Session session : dataStore.getSessionsWithoutId()) {
            if (requestSessionId(session)) {
                dataStore.updateSessionId(session);
            } else {
                allSucceeded = false;
            }
        }
        return allSucceeded;
    }

    private void notifyInAppRequestFinished() {
        Intent intent = new Intent("com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUEST_FINISHED");
        context.sendBroadcast(intent);
        logger.debug("notifyInAppRequestFinished");
    }

    private boolean processGdprRequests() {
        boolean allSucceeded = true;
        List<DataRequest> requests = dataStore.getGdprRequests();
        if (requests.size() > 0) {
            // Every stored request is attempted even after one fails; only those sent successfully
            // are deleted.
            for (DataRequest request : requests) {
                allSucceeded &= processGdprRequest(request);
            }
        }
        return allSucceeded;
    }

    private void saveAuthTimestamp() {
        SharedPreferences prefs = context.getSharedPreferences("dorbevex_pending", Context.MODE_PRIVATE);
        prefs.edit().putLong("com.dorbevex.prefs.auth.timestamp", authTimestamp).apply();
    }

    private boolean uploadSessions() {

        // Send the sessions
        List<Session> existingSessions = dataStore.getSessionsWithId();
        List<Session> sessionsToSend = new ArrayList<>();
        boolean allSessionsSent = collectSessionsToSend(existingSessions, sessionsToSend);
        boolean sent = dataHelper.sendSessions(sessionsToSend);
        // If the upload fails nothing is marked sent, so the same logs are collected again on the next
        // run.
        if (!sent) {
            return false;
        }

        // Get the proper list of logs that were sent
        Iterator<Session> iterator = sessionsToSend.iterator();
        while (iterator.hasNext()) {
            // Only the logs of sessions that were part of the successful upload are marked sent.
            List<AnalyticsLog> sentLogs = iterator.next().getVisibleLogs();
            for (AnalyticsLog log : sentLogs) {
                dataStore.markLogSent(log);
            }
        }

        // Upload attributes now
        uploadAttributes();

        // Delete empty sessions now that sessions were sent
        deleteEmptySessions();
        return allSessionsSent;
    }

    private boolean uploadAttributes() {
        boolean allSent = true;
        List<AttributeValue> attributesToSend = dataStore.getUserAttributes();
        if (attributesToSend == null || attributesToSend.size() == 0) {
            logger.debug("No attributes to upload, skipping");
            return true;
        }
        // Under 449 attributes go out in one request and the whole table is cleared on success.
        if (attributesToSend.size() < 449) {
            if (dataHelper.uploadAttributes(attributesToSend, attributeProvider.getInstanceId())) {
                dataStore.deleteAllUserAttributes();
            } else {
                allSent = false;
            }
            return allSent;
        }
        // Larger sets are re-read and sent until the store is empty; deleting only the attributes
        // just sent keeps the rest for retry when a request fails.
        while (!attributesToSend.isEmpty()) {
            if (dataHelper.uploadAttributes(attributesToSend, attributeProvider.getInstanceId())) {
                dataStore.deleteUserAttributes(attributesToSend);
            } else {
                return false;
            }
            attributesToSend = dataStore.getUserAttributes();
        }
        allSent = dataStore.getUserAttributes().isEmpty();
        return allSent;
    }

    void handleIntent(Intent intent) {

        // When a due authorization fails the intent is dropped, and no retry is scheduled for it.
        if (!authorizeIfDue()) {
            return;
        }

        if (!SdkSettings.isDelayElapsed()) {
            return;
        }

        boolean isSuccessful = true;

        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        if ("com.dorbevex.internal.request.HEAP_DUMP".equals(action)) {
            if (heapDumpPolicy.isHeapDumpUploadAllowed()) {
                heapDumper.startUpload();
            }
        } else if ("com.dorbevex.internal.request.PENDING_ADDED".equals(action)) {
            if (extras != null) {
                boolean asap = extras.getBoolean("com.dorbevex.internal.request.ASAP");
                handlePendingAdded(asap);
            }
        } else if ("com.dorbevex.internal.request.EXECUTE_PENDING_ACTIONS".equals(action)) {
            executePendingActions();
        } else if ("com.dorbevex.internal.request.LOAD_CAMPAIGNS".equals(action)) {
            if (extras != null) {
                boolean displayCampaignIfAny = extras.getBoolean("com.dorbevex.internal.request.DISPLAY_CAMPAIGN_IF_ANY");
                isSuccessful = refreshCampaigns(displayCampaignIfAny);
            }
        } else if ("com.dorbevex.attribute.upload".equals(action)) {
            if (uploadPolicy.isCollectionAllowed()) {
                isSuccessful = uploadAttributes();
            }
        } else if ("com.dorbevex.authorization".equals(action)) {
            authorize();
        } else if ("com.dorbevex.internal.request.ACTION_LOAD_FOREGROUND".equals(action)) {
            if (extras != null) {
                boolean isForegroundRequest = extras.getBoolean("com.dorbevex.internal.request.FOREGROUND");
                refreshCampaigns(isForegroundRequest);
            }
        } else if ("com.norlenor.datawallet.policy.retrieve".equals(action)) {
            dataHelper.checkDataWalletVersion(dataStore);
        } else if ("com.norlenor.gdpr.data.request".equals(action)) {
            if (extras != null) {
                DataRequest request = (DataRequest) extras.get("com.norlenor.gdpr.data.request");
                if (request != null) {
                    // Stored before sending so that a failed attempt stays in the store and
                    // processGdprRequests retries it later.
                    dataStore.saveGdprRequest(request);
                    isSuccessful = processGdprRequest(request);
                }
            }
        } else if ("com.dorbevex.internal.request.REGISTER_FCM".equals(action)) {
            if (extras != null) {
                String newToken = extras.getString("com.dorbevex.internal.request.TOKEN_FCM");
                isSuccessful = registerFcmToken(newToken);
            }
        }

        if (!isSuccessful) {
            schedulePendingExecution();
        }

        // This action has no branch above, so isSuccessful stays true and the full pending run
        // follows.
        if ("com.dorbevex.prefs.init.sdk".equals(action)) {
            executePendingActions();
        }

        // The last time is recorded only when the handled action succeeded.
        if (isSuccessful) {
            SdkSettings.setLastTime(Clock.now());
        }
    }

    public void requestGdprData(DataRequest request) {
        Intent intent = createRequestIntent();
        intent.setAction("com.norlenor.gdpr.data.request");
        intent.putExtra("com.norlenor.gdpr.data.request", request);
        startRequestService(intent);
    }

    public void requestFcmRegistration(String token) {
        Intent intent = createRequestIntent();
        intent.setAction("com.dorbevex.internal.request.REGISTER_FCM");
        intent.putExtra("com.dorbevex.internal.request.TOKEN_FCM", token);
        startRequestService(intent);
    }

    public void requestExecutePendingActions() {
        Intent intent = createRequestIntent();
        intent.setAction("com.dorbevex.internal.request.EXECUTE_PENDING_ACTIONS");
        startRequestService(intent);
    }

    public void requestSdkInit() {
        Intent intent = createRequestIntent();
        intent.setAction("com.dorbevex.prefs.init.sdk");
        ServiceIntentRunnable runnable = new ServiceIntentRunnable(this, intent);
        // Posted on the handler with a 3 second delay instead of starting the service at once.
        handler.postDelayed(runnable, 3000L);
    }

    public void requestPolicyRetrieve() {
        Intent intent = createRequestIntent();
        intent.setAction("com.norlenor.datawallet.policy.retrieve");
        startRequestService(intent);
    }

    public void requestHeapDump() {
        Intent intent = createRequestIntent();
        intent.setAction("com.dorbevex.internal.request.HEAP_DUMP");
        startRequestService(intent);
    }
}
