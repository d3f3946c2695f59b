/*
 * Builds and wires the SDK's services from one Context and SdkConfig and exposes them through
 * getters. Construction order carries dependencies. SdkSettings is initialised and given the app
 * key before the DataStore and the services that use it are built. ConfigLoader seeds the stored
 * policy during construction, and the crash handler becomes the process-wide default
 * uncaught-exception handler. Nothing talks to the network until start(), which runs the startup
 * requests in a fixed order. sessionManager and geofenceManager are package-visible so
 * SdkForegroundListener can reach them.
 */
package com.dorbevex.config;

import android.annotation.TargetApi;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;

import sdk.SdkInfo;
import app.manifest.ManifestReader;
import norlenor.config.HeapDumpOptOutPreferences;
import norlenor.config.OptOutPreferences;
import norlenor.inapp.AnalyticsEventListener;
import com.dorbevex.attribute.AttributeManager;
import d.g.a.a.badge.BadgeCounter;
import d.g.a.a.crash.CrashHandler;
import d.g.a.a.crash.HeapDumpManager;
import app.geofence.GeofenceManager;
import app.geofence.LocationTracker;
import app.lifecycle.ForegroundDetector;
import app.analytics.network.CampaignStorage;
import app.analytics.network.ServerApi;
import app.notification.NotificationFilter;
import app.push.notification.PushManager;
import app.session.SessionManager;
import app.storage.db.DataStore;
import app.token.TokenManager;
import d.g.a.a.trigger.TaskScheduler;
import d.g.a.a.trigger.TriggerManager;
import app.integration.util.Logger;

import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.service.CampaignDisplayManager;
import com.dorbevex.android.internal.service.NetworkJobInfoHolder;
import com.dorbevex.android.internal.service.RequestHandler;

/**
 * All SDK components are defined in this class
 */
public class SdkComponents {

    private static final Logger LOG = new Logger(SdkComponents.class);

    private final FaSdkReceiver receiver = new FaSdkReceiver();
    private final NotificationFilter notificationFilter;
    private final CampaignDisplayManager campaignDisplayManager;
    private final EndpointConfig endpointConfig;
    private final DataStore store;
    private final TriggerManager triggerManager;
    private final LocationTracker locationTracker;
    private final PushManager pushManager;
    private final ServerApi serverApi;
    private final RequestHandler requestHandler;
    private final SdkInfo.SdkConfig sdkConfig;
    private final OptOutPreferences optOutPreferences;
    private final HeapDumpOptOutPreferences heapDumpOptOutPreferences;
    private final HeapDumpManager heapDumpManager;
    private final SdkSettings sdkSettings;
    private Context context;
    final GeofenceManager geofenceManager;
    private final ConfigLoader configLoader;
    private final AttributeManager attributeManager;
    private AnalyticsEventListener eventListener;
    private final ForegroundDetector foregroundDetector;
    private final TaskScheduler taskScheduler;
    private final BadgeCounter badgeCounter;
    private final CrashHandler crashHandler;
    private final TokenManager tokenManager;

    SessionManager sessionManager;

    public SdkComponents(Context context, SdkInfo.SdkConfig sdkConfig) {

        this.context = context;
        this.sdkConfig = sdkConfig;
        optOutPreferences = new OptOutPreferences(context, this.sdkConfig);
        heapDumpOptOutPreferences = new HeapDumpOptOutPreferences(context, this.sdkConfig);
        // init only takes effect on its first call with non-null preferences, so a second
        // SdkComponents keeps the first context and preferences.
        SdkSettings.init(context, SdkSettings.getPreferences(context));
        // Unlike init, the app key is assigned on every construction, so the newest config's key
        // wins.
        SdkSettings.setAppKey(sdkConfig.getAppKey());
        sdkSettings = SdkSettings.INSTANCE;
        endpointConfig = new EndpointConfig(context, this.sdkConfig.getDefaultProtocol(), this.sdkConfig.getDefaultEnvironment(), this.sdkConfig.getDefaultDomain());
        endpointConfig.loadRedirectionToken();
        eventListener = ManifestReader.getDeeplinkingHandler(context);
        store = new DataStore(context, eventListener);
        notificationFilter = new NotificationFilter(store, this.sdkConfig.getPrimaryFilter(), this.sdkConfig.getSecondaryFilter());
        // On a watch, campaigns are switched off in the stored preferences as well;
        // isCampaignEnabled already returns false there.
        if (SdkSettings.isWatch()) {
            SdkSettings.disableCampaigns();
        }
        // The listener reads sessionManager and geofenceManager, which are assigned further down.
        // Detection only begins in start().
        foregroundDetector = ForegroundDetector.create(context, new SdkForegroundListener(this));
        taskScheduler = new TaskScheduler();
        campaignDisplayManager = new CampaignDisplayManager(context, foregroundDetector, taskScheduler, store);
        // Runs before ConfigLoader and the network services exist, so it can rely only on the
        // store and the settings singleton.
        campaignDisplayManager.applyDisplayedFlag(sdkSettings);
        // The ConfigLoader constructor reads the asset and may write the store synchronously, so
        // the store must already be built.
        configLoader = new ConfigLoader(context, store, this.sdkConfig);
        // ServerApi receives this instance while later fields such as requestHandler are still
        // unassigned, so anything read from it before the constructor finishes sees them as null.
        serverApi = new ServerApi(this);
        tokenManager = new TokenManager(context, serverApi);
        locationTracker = new LocationTracker(context);
        sessionManager = new SessionManager(context, store, optOutPreferences, this.sdkConfig.getSessionConfig(), locationTracker);
        heapDumpManager = new HeapDumpManager(context, serverApi);
        crashHandler = new CrashHandler(context, sessionManager, optOutPreferences, heapDumpManager);
        // Replaces the process default handler with the crash handler from this point on, which is
        // why the session manager and heap dump manager are built just above.
        Thread.setDefaultUncaughtExceptionHandler(this.crashHandler);
        attributeManager = new AttributeManager(context, store, sessionManager, optOutPreferences);
        triggerManager = new TriggerManager(store, sessionManager);
        geofenceManager = new GeofenceManager(context, triggerManager, store);
        // Takes most earlier components as arguments, so it must come after all of them.
        requestHandler = new RequestHandler(context, store, campaignDisplayManager, endpointConfig, tokenManager, serverApi, notificationFilter, attributeManager, optOutPreferences, heapDumpOptOutPreferences, heapDumpManager, geofenceManager);
        badgeCounter = new BadgeCounter(context);
        // Depends on the foreground detector, badge counter and display manager created above.
        pushManager = new PushManager(context, sessionManager, notificationFilter, eventListener, store, foregroundDetector, badgeCounter, campaignDisplayManager, this.sdkConfig);
        CampaignStorage.init(context);
    }

    /**
     * Although annotated for Lollipop, the early return limits scheduling to Nougat (API 24) and
     * above.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scheduleJob() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        JobScheduler scheduler = (JobScheduler) getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The scheduler's result is only logged; a failed schedule is neither retried nor reported
        // to the caller.
        int schedulerResult = scheduler.schedule(new NetworkJobInfoHolder(context).getJobInfo());
        LOG.debug("Job Service : " + NetworkJobInfoHolder.class.toString() + (schedulerResult == JobScheduler.RESULT_SUCCESS ? " SUCCESS" : " NO SUCCESS"));
    }


    public AttributeManager getAttributeManager() {
        return attributeManager;
    }

    public void setCountryCode(String countryCode) {
        // The store is updated only when SdkSettings reports an actual change, so repeating the
        // same code writes nothing.
        if (sdkSettings.setCountryCode(getContext(), countryCode)) {
            store.updateCountryCode(countryCode);
        }
    }

    /**
     * Synchronized so pause and resume calls are applied one at a time. Resuming immediately asks
     * for the next campaign, while pausing only sets the flag.
     */
    public synchronized void setPaused(boolean pause) {
        sdkSettings.setPaused(pause);
        LOG.debug(pause ? "Campaigns are paused" : "Campaigns are resumed");
        if (!pause) {
            getCampaignDisplayManager().displayNextCampaign();
        }
    }

    public BroadcastReceiver getReceiver() {
        return this.receiver;
    }

    public CampaignDisplayManager getCampaignDisplayManager() {
        return campaignDisplayManager;
    }

    public TriggerManager getTriggerManager() {
        return triggerManager;
    }

    public Context getContext() {
        return context;
    }

    public ConfigLoader getConfigLoader() {
        return this.configLoader;
    }

    public DataStore getStore() {
        return store;
    }

    public LocationTracker getLocationTracker() {
        return locationTracker;
    }

    public SdkInfo.SdkConfig getConfig() {
        return sdkConfig;
    }

    public GeofenceManager getGeofenceManager() {
        return geofenceManager;
    }

    public NotificationFilter getNotificationFilter() {
        return notificationFilter;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public AnalyticsEventListener getEventListener() {
        return eventListener;
    }

    public OptOutPreferences getOptOutPreferences() {
        return optOutPreferences;
    }

    /**
     * Returns the push manager.
     */
    public PushManager getLocationSender() {
        return pushManager;
    }

    public ServerApi getServerApi() {
        return serverApi;
    }

    /**
     * Returns the request handler used for all service requests.
     */
    public RequestHandler getServiceManager() {
        return requestHandler;
    }

    /**
     * Must run after construction. The session is restored before foreground detection starts, and
     * the SDK init request is queued before the policy request, the network job and the token
     * retrieval that uses the same handler.
     */
    public void start() {
        sessionManager.restoreSession();
        requestHandler.requestHeapDump();
        foregroundDetector.start();
        requestHandler.requestSdkInit();
        configLoader.processWith(requestHandler);
        scheduleJob();
        tokenManager.retrieveToken(requestHandler);
    }

    public EndpointConfig getEndpointConfig() {
        return this.endpointConfig;
    }
}
