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
    private final NotificationFilter campaignRepository;
    private final CampaignDisplayManager jobs;
    private final EndpointConfig sessionManager;
    private final DataStore store;
    private final TriggerManager eventSender;
    private final LocationTracker deviceDetails;
    private final PushManager locationSender;
    private final ServerApi clientStatus;
    private final RequestHandler serviceBus;
    private final SdkInfo.SdkConfig sdkConfig;
    private final OptOutPreferences optOutPreferences;
    private final HeapDumpOptOutPreferences heapDumpOptOutPreferences;
    private final HeapDumpManager heapDumpManager;
    private final SdkSettings sdkSettings;
    private Context context;
    final GeofenceManager campaignTracker;
    private final ConfigLoader configLoader;
    private final AttributeManager attributeManager;
    private AnalyticsEventListener app;
    private final ForegroundDetector eventBus;
    private final TaskScheduler taskScheduler;
    private final BadgeCounter badgeCounter;
    private final CrashHandler crashHandler;
    private final TokenManager notificationHandler;

    SessionManager campaignCenter;

    /**
     * Construction order matters. SdkSettings is set up before anything reads it, DataStore before
     * its users, and the session manager before the crash handler and attribute manager.
     */
    public SdkComponents(Context context, SdkInfo.SdkConfig sdkConfig) {

        this.context = context;
        this.sdkConfig = sdkConfig;
        optOutPreferences = new OptOutPreferences(context, this.sdkConfig);
        heapDumpOptOutPreferences = new HeapDumpOptOutPreferences(context, this.sdkConfig);
        // This must precede the isWatch call below, which reads the stored context.
        SdkSettings.init(context, SdkSettings.getPreferences(context));
        SdkSettings.setAppKey(sdkConfig.getAppKey());
        sdkSettings = SdkSettings.INSTANCE;
        sessionManager = new EndpointConfig(context, this.sdkConfig.getDefaultProtocol(), this.sdkConfig.getDefaultEnvironment(), this.sdkConfig.getDefaultDomain());
        sessionManager.loadRedirectionToken();
        app = ManifestReader.getDeeplinkingHandler(context);
        store = new DataStore(context, app);
        campaignRepository = new NotificationFilter(store, this.sdkConfig.getPrimaryFilter(), this.sdkConfig.getSecondaryFilter());
        // On watches, campaigns are switched off in preferences, and that persists across
        // launches.
        if (SdkSettings.isWatch()) {
            SdkSettings.disableCampaigns();
        }
        // The listener reads campaignCenter and campaignTracker, which are assigned further down.
        // Detection only begins in start().
        eventBus = ForegroundDetector.create(context, new SdkForegroundListener(this));
        taskScheduler = new TaskScheduler();
        jobs = new CampaignDisplayManager(context, eventBus, taskScheduler, store);
        jobs.applyDisplayedFlag(sdkSettings);
        configLoader = new ConfigLoader(context, store, this.sdkConfig);
        clientStatus = new ServerApi(this);
        notificationHandler = new TokenManager(context, clientStatus);
        deviceDetails = new LocationTracker(context);
        campaignCenter = new SessionManager(context, store, optOutPreferences, this.sdkConfig.getSessionConfig(), deviceDetails);
        heapDumpManager = new HeapDumpManager(context, clientStatus);
        crashHandler = new CrashHandler(context, campaignCenter, optOutPreferences, heapDumpManager);
        // Replaces the process-wide default uncaught exception handler.
        Thread.setDefaultUncaughtExceptionHandler(this.crashHandler);
        attributeManager = new AttributeManager(context, store, campaignCenter, optOutPreferences);
        eventSender = new TriggerManager(store, campaignCenter);
        campaignTracker = new GeofenceManager(context, eventSender, store);
        serviceBus = new RequestHandler(context, store, jobs, sessionManager, notificationHandler, clientStatus, campaignRepository, attributeManager, optOutPreferences, heapDumpOptOutPreferences, heapDumpManager, campaignTracker);
        badgeCounter = new BadgeCounter(context);
        locationSender = new PushManager(context, campaignCenter, campaignRepository, app, store, eventBus, badgeCounter, jobs, this.sdkConfig);
        CampaignStorage.init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scheduleJob() {
        // Schedules only on API 24 and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        JobScheduler scheduler = (JobScheduler) getContext().getSystemService("jobscheduler");
        // The scheduling result is only logged.
        int schedulerResult = scheduler.schedule(new NetworkJobInfoHolder(context).getJobInfo());
        LOG.debug("Job Service : " + NetworkJobInfoHolder.class.toString() + (schedulerResult == JobScheduler.RESULT_SUCCESS ? " SUCCESS" : " NO SUCCESS"));
    }


    public AttributeManager getNotifier() {
        return attributeManager;
    }

    public void setCountryCode(String countryCode) {
        // DataStore is updated only when the country code actually changed.
        if (sdkSettings.setCountryCode(getContext(), countryCode)) {
            store.updateCountryCode(countryCode);
        }
    }

    /**
     * Resuming immediately tries to show the next queued campaign, while pausing only sets the
     * flag.
     */
    public synchronized void setPaused(boolean pause) {
        sdkSettings.setPaused(pause);
        LOG.debug(pause ? "Campaigns are paused" : "Campaigns are resumed");
        if (!pause) {
            getJobs().displayNextCampaign();
        }
    }

    public BroadcastReceiver getReceiver() {
        return this.receiver;
    }

    public CampaignDisplayManager getJobs() {
        return jobs;
    }

    public TriggerManager getEventSender() {
        return eventSender;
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

    public LocationTracker getDeviceDetails() {
        return deviceDetails;
    }

    public SdkInfo.SdkConfig getConfig() {
        return sdkConfig;
    }

    public GeofenceManager getCampaignTracker() {
        return campaignTracker;
    }

    public NotificationFilter getCampaignRepository() {
        return campaignRepository;
    }

    public SessionManager getCampaignCenter() {
        return campaignCenter;
    }

    public AnalyticsEventListener getApp() {
        return app;
    }

    public OptOutPreferences getDeviceInfo() {
        return optOutPreferences;
    }

    public PushManager getLocationSender() {
        return locationSender;
    }

    public ServerApi getServiceBus() {
        return clientStatus;
    }

    public RequestHandler getServiceManager() {
        return serviceBus;
    }

    /**
     * The session is restored before the SDK init request. Foreground detection starts here, not
     * in the constructor. The consent policy is fetched only when enabled, and the push token is
     * requested last.
     */
    public void start() {
        campaignCenter.restoreSession();
        serviceBus.requestHeapDump();
        eventBus.start();
        serviceBus.requestSdkInit();
        configLoader.processWith(serviceBus);
        scheduleJob();
        notificationHandler.retrieveToken(serviceBus);
    }

    public EndpointConfig getSessionManager() {
        return this.sessionManager;
    }
}
