/*
 * Exposes the SDK to the host app as static calls over the single SdkComponents instance that init
 * builds. Every call reads the volatile components field into a local once, and while it is null
 * does nothing or answers a neutral value, so calls made before init are no-ops and calls after it
 * see the finished instance. Inbox and UserAttributes forward to the notification filter and the
 * attribute manager, SdkConfig gathers the settings that init passes on, and AppContext,
 * InboxMessage, LogLevel and Gender are the value types the public calls use.
 */
package sdk;

import android.content.Context;

import com.dorbevex.attribute.AttributeManager;
import com.dorbevex.config.SdkComponents;
import com.dorbevex.config.SdkSettings;

import app.integration.util.Logger;
import app.log.AnalyticsLog;
import app.log.Session;
import app.manifest.ManifestReader;
import app.notification.NotificationFilter;
import norlenor.config.AnalyticsDispatcher;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK's entry point. An app calls init once, from Application.onCreate. Before init every
 * static call answers null, false or an empty list, and writes are dropped.
 */
public final class SdkInfo {

    /**
     * The in-app message inbox, page script's "InApp".
     */
    public static final Inbox inbox = new Inbox(true);
    /**
     * The push message inbox, page script's "Push".
     */
    public static final Inbox secondaryInbox = new Inbox(false);
    /**
     * Writes go to the attribute manager of whatever components init built; before init every
     * setter answers false.
     */
    public static final UserAttributes userAttributes = new UserAttributes();

    /**
     * volatile, so a thread that reads it as non-null also sees the fully built components; it is
     * written once, inside the synchronized init.
     */
    private static volatile SdkComponents components;
    /**
     * Held only in this static field, so it is null again in a new process until the app sets it;
     * it does not depend on init.
     */
    private static volatile String trackerUserId;

    private SdkInfo() {
    }

    /**
     * Only the first call acts: the components replace the default uncaught exception handler and
     * register activity callbacks, so they are built once per process. They are published before
     * start(), because start() queues service work that is dropped until then.
     */
    public static synchronized void init(Context context, SdkConfig config) {
        // Checked under the class lock, so two threads calling init at once still build only one
        // set of components.
        if (components != null) {
            return;
        }
        // The application context is kept rather than the caller's, since the components outlive
        // any one Activity.
        Context appContext = context.getApplicationContext();
        Logger.setConfig(config);
        SdkComponents sdkComponents = new SdkComponents(appContext, config);
        components = sdkComponents;
        AnalyticsDispatcher.setAnalytics(sdkComponents);
        sdkComponents.start();
    }

    public static String getDeviceId() {
        // Goes to SdkSettings, not to components, so no init check applies here.
        return SdkSettings.getDeviceId();
    }

    public static String getUserId() {
        SdkComponents sdk = components;
        return sdk != null ? sdk.getAttributeManager().getUserId() : null;
    }

    public static void setUserId(String userId) {
        SdkComponents sdk = components;
        if (sdk != null) {
            sdk.getAttributeManager().setUserId(userId);
        }
    }

    /**
     * False logs the opt-out while collection is still on, then stops collection; true lets
     * collection run again, in a new session. The choice is kept across launches.
     */
    public static void setOptInAnalytics(boolean optIn) {
        SdkComponents sdk = components;
        if (sdk == null) {
            return;
        }
        // OptOutPreferences keeps true for collection allowed.
        if (!optIn) {
            // The current session is read before optOut, so the same session object is checked and
            // stored below.
            Session session = sdk.getSessionManager().getCurrentSession();
            sdk.getSessionManager().optOut();
            sdk.getOptOutPreferences().setCollectionAllowed(false);
            // The storage service drops a session that reaches it once collection is off, so the
            // session that holds the opt-out is stored here unless it already is.
            if (sdk.getStore().getSessionByLocalId(session.getSessionLocalId()) == null) {
                sdk.getStore().persistSession(session);
            }
        } else {
            // When collection was already allowed, nothing is closed and the running session goes
            // on.
            if (!sdk.getOptOutPreferences().isCollectionAllowed()) {
                // The current session started while collection was off and was never stored.
                sdk.getSessionManager().closeSession();
            }
            sdk.getOptOutPreferences().setCollectionAllowed(true);
        }
    }

    /**
     * getVersion, getSdkVersion and getSDKVersion all return the same SdkSettings value.
     */
    public static String getVersion() {
        return SdkSettings.getSdkVersion();
    }

    public static String getSdkVersion() {
        return SdkSettings.getSdkVersion();
    }

    public static String getSDKVersion() {
        return SdkSettings.getSdkVersion();
    }

    public static String getSDKPlatform() {
        return SdkSettings.getPlatform();
    }

    /**
     * True when the location was valid and its log was stored.
     */
    public static boolean logLocation(double latitude, double longitude) {
        SdkComponents sdk = components;
        // The && stops early, so before init the session manager is never reached and the answer
        // is false.
        return sdk != null && sdk.getSessionManager().trackLocation(latitude, longitude);
    }

    public static boolean logEvent(String name) {
        SdkComponents sdk = components;
        // Logged as CUSTOM; logError below sends the same two shapes with the ERROR type.
        return sdk != null && sdk.getSessionManager().logEvent(AnalyticsLog.LogType.CUSTOM, name);
    }

    public static boolean logEvent(String name, String value) {
        SdkComponents sdk = components;
        return sdk != null && sdk.getSessionManager().logEventWithValue(AnalyticsLog.LogType.CUSTOM, name, value);
    }

    public static boolean logError(String name) {
        SdkComponents sdk = components;
        return sdk != null && sdk.getSessionManager().logEvent(AnalyticsLog.LogType.ERROR, name);
    }

    public static boolean logError(String name, String location) {
        SdkComponents sdk = components;
        // location goes in as the event's value.
        return sdk != null && sdk.getSessionManager().logEventWithValue(AnalyticsLog.LogType.ERROR, name, location);
    }

    /**
     * The user id the app gave its attribution tracker; the integration report compares it with
     * the tracker's own. Null when not set.
     */
    public static String getTrackerUserId() {
        return trackerUserId;
    }

    public static void setTrackerUserId(String userId) {
        // Needs no components, so it works before init too.
        trackerUserId = userId;
    }

    /**
     * Read while the components are being built, so it comes from SdkSettings.
     */
    public static String getAppIdentifier() {
        return SdkSettings.getAppKey();
    }

    /**
     * Shared by the UserAttributes setters, each of which reads components once through it; null
     * before init.
     */
    private static AttributeManager attributes() {
        SdkComponents sdk = components;
        return sdk != null ? sdk.getAttributeManager() : null;
    }

    /**
     * One list of stored messages: the in-app list or the push list. Lookup by identifier and the
     * state changes work on any stored message.
     */
    public static final class Inbox {

        private final boolean inApp;

        Inbox(boolean inApp) {
            this.inApp = inApp;
        }

        /**
         * Static, since both inboxes go through one filter; only getAll tells them apart by inApp.
         */
        private static NotificationFilter filter() {
            SdkComponents sdk = components;
            return sdk != null ? sdk.getNotificationFilter() : null;
        }

        public void markAsRead(String... identifiers) {
            NotificationFilter filter = filter();
            if (filter != null) {
                // The identifiers are passed on as given; a call with none passes an empty array.
                filter.markAsRead(identifiers);
            }
        }

        public void markAsUnread(String... identifiers) {
            NotificationFilter filter = filter();
            if (filter != null) {
                filter.markAsUnread(identifiers);
            }
        }

        public void delete(String... identifiers) {
            NotificationFilter filter = filter();
            if (filter != null) {
                filter.deleteMessages(identifiers);
            }
        }

        public InboxMessage get(String identifier) {
            NotificationFilter filter = filter();
            return filter != null ? filter.getNotification(identifier) : null;
        }

        public List<InboxMessage> getAll() {
            NotificationFilter filter = filter();
            if (filter == null) {
                // Before init, an immutable empty list; after it, whatever list the filter
                // returns.
                return Collections.emptyList();
            }
            return inApp ? filter.getInAppNotifications() : filter.getNotifications();
        }
    }

    /**
     * The user's attributes. Each setter answers whether the value was stored.
     */
    public static final class UserAttributes {

        UserAttributes() {
        }

        /**
         * Each setter follows one pattern: false before init, otherwise the attribute manager's
         * answer.
         */
        public boolean setEmail(String email) {
            AttributeManager manager = attributes();
            return manager != null && manager.setEmail(email);
        }

        public boolean setFirstName(String name) {
            AttributeManager manager = attributes();
            return manager != null && manager.setFirstName(name);
        }

        public boolean setLastName(String name) {
            AttributeManager manager = attributes();
            return manager != null && manager.setLastName(name);
        }

        public boolean setRegion(String region) {
            AttributeManager manager = attributes();
            return manager != null && manager.setRegion(region);
        }

        public boolean setCity(String city) {
            AttributeManager manager = attributes();
            return manager != null && manager.setCity(city);
        }

        public boolean setCountry(String country) {
            AttributeManager manager = attributes();
            return manager != null && manager.setCountry(country);
        }

        /**
         * 1, 2 or 3 as in Gender; null clears the gender.
         */
        public boolean setGender(Integer gender) {
            AttributeManager manager = attributes();
            return manager != null && manager.setGender(gender);
        }

        public boolean setGender(Gender gender) {
            AttributeManager manager = attributes();
            return manager != null && manager.setGender(gender);
        }

        public boolean setBoolean(String name, Boolean value) {
            AttributeManager manager = attributes();
            return manager != null && manager.setBooleanAttribute(name, value);
        }

        public boolean setNumber(String name, Integer value) {
            AttributeManager manager = attributes();
            return manager != null && manager.setIntegerAttribute(name, value);
        }

        public boolean setNumber(String name, Long value) {
            AttributeManager manager = attributes();
            return manager != null && manager.setLongAttribute(name, value);
        }

        public boolean setNumber(String name, Double value) {
            AttributeManager manager = attributes();
            return manager != null && manager.setDoubleAttribute(name, value);
        }

        public boolean setString(String name, String value) {
            AttributeManager manager = attributes();
            return manager != null && manager.setStringAttribute(name, value);
        }

        public boolean setProfilePictureUrl(String url) {
            AttributeManager manager = attributes();
            return manager != null && manager.setProfilePictureUrl(url);
        }

        public boolean setDate(String name, Date value) {
            AttributeManager manager = attributes();
            return manager != null && manager.setDateAttribute(name, value);
        }

        public boolean setDateTime(String name, Date value) {
            AttributeManager manager = attributes();
            return manager != null && manager.setDateTimeAttribute(name, value);
        }

        /**
         * True only when every value was added.
         */
        public boolean addToSet(String name, String... values) {
            AttributeManager manager = attributes();
            if (manager == null) {
                return false;
            }
            boolean added = true;
            for (String value : values) {
                // &= rather than &&, so the remaining values are still offered after one fails.
                // Example: a, b, c where only b fails offers all three and answers false. With no
                // values the loop does not run and the answer is true.
                added &= manager.addToSet(name, value);
            }
            return added;
        }

        public boolean removeFromSet(String name, String value) {
            AttributeManager manager = attributes();
            return manager != null && manager.removeFromSet(name, value);
        }

        /**
         * Removes a single value attribute.
         */
        public boolean clear(String name) {
            AttributeManager manager = attributes();
            return manager != null && manager.removeAttribute(name);
        }

        /**
         * Empties a set attribute.
         */
        public boolean clearSet(String name) {
            AttributeManager manager = attributes();
            return manager != null && manager.unsetAttribute(name);
        }
    }

    /**
     * What the SDK reads from the app. Values start from the manifest meta-data ManifestReader
     * reads, and each may be set before init. Override the callbacks to receive pushes, log lines
     * and policy syncs.
     */
    public static class SdkConfig {

        private String appKey;
        private String defaultProtocol = "https";
        private String defaultEnvironment;
        private String defaultDomain;
        private boolean primaryFilter;
        private boolean secondaryFilter;
        /**
         * Seconds, so the default ends a session after two minutes in the background.
         */
        private int sessionConfig = 120;
        /**
         * Same sense as OptOutPreferences.isCollectionAllowed: true lets collection run.
         */
        private boolean optedOutByDefault = true;
        /**
         * Same sense as HeapDumpOptOutPreferences.isHeapDumpUploadAllowed: true lets heap dumps upload.
         */
        private boolean heapDumpOptedOutByDefault = true;
        /**
         * false unless setEnabled is called; the constructor does not read it from the manifest.
         */
        private boolean enabled;
        private String assetFileName;
        private AppContext appContext = new AppContext("");
        private boolean verbose;

        public SdkConfig(Context context) {
            appKey = ManifestReader.getFaid(context);
            String environment = ManifestReader.getEnvironment(context);
            // An empty environment adds no suffix to the host; null would fail there.
            defaultEnvironment = environment != null ? environment : "";
            // defaultDomain may stay null; unlike the environment it gets no fallback.
            defaultDomain = ManifestReader.getEnvironmentDomain(context);
            Boolean pushEnabled = ManifestReader.isPushEnabled(context);
            // A missing manifest value comes back as a null Boolean and counts as false; the same
            // holds for the in-app flag below.
            primaryFilter = pushEnabled != null && pushEnabled;
            Boolean inAppEnabled = ManifestReader.isInAppEnabled(context);
            secondaryFilter = inAppEnabled != null && inAppEnabled;
        }

        /**
         * The FAID sent with every request.
         */
        public String getAppKey() {
            return appKey;
        }

        /**
         * Setters return this so calls chain before init, as in new
         * SdkConfig(context).setVerbose(true).
         */
        public SdkConfig setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public String getDefaultProtocol() {
            return defaultProtocol;
        }

        public SdkConfig setDefaultProtocol(String protocol) {
            this.defaultProtocol = protocol;
            return this;
        }

        /**
         * Non-null; "dev" makes hosts like "token-dev.domain".
         */
        public String getDefaultEnvironment() {
            return defaultEnvironment;
        }

        /**
         * Stores the value as given, so a null here is not replaced the way the constructor
         * replaces it.
         */
        public SdkConfig setDefaultEnvironment(String environment) {
            this.defaultEnvironment = environment;
            return this;
        }

        public String getDefaultDomain() {
            return defaultDomain;
        }

        public SdkConfig setDefaultDomain(String domain) {
            this.defaultDomain = domain;
            return this;
        }

        /**
         * Whether push messages are kept for the push inbox.
         */
        public boolean getPrimaryFilter() {
            return primaryFilter;
        }

        public SdkConfig setPrimaryFilter(boolean archivePushMessages) {
            this.primaryFilter = archivePushMessages;
            return this;
        }

        /**
         * Whether in-app messages are kept for the in-app inbox.
         */
        public boolean getSecondaryFilter() {
            return secondaryFilter;
        }

        public SdkConfig setSecondaryFilter(boolean archiveInAppMessages) {
            this.secondaryFilter = archiveInAppMessages;
            return this;
        }

        /**
         * Seconds in the background after which the session ends.
         */
        public int getSessionConfig() {
            return sessionConfig;
        }

        /**
         * The unit is seconds, so 300 means five minutes in the background.
         */
        public SdkConfig setSessionConfig(int sessionTimeoutSeconds) {
            this.sessionConfig = sessionTimeoutSeconds;
            return this;
        }

        public boolean isOptedOutByDefault() {
            return optedOutByDefault;
        }

        public SdkConfig setOptedOutByDefault(boolean optedOutByDefault) {
            this.optedOutByDefault = optedOutByDefault;
            return this;
        }

        public boolean isHeapDumpOptedOutByDefault() {
            return heapDumpOptedOutByDefault;
        }

        public SdkConfig setHeapDumpOptedOutByDefault(boolean heapDumpOptedOutByDefault) {
            this.heapDumpOptedOutByDefault = heapDumpOptedOutByDefault;
            return this;
        }

        /**
         * Whether the data wallet policy is used.
         */
        public boolean isEnabled() {
            return enabled;
        }

        public SdkConfig setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * The asset holding the bundled policy; null uses the default policy.
         */
        public String getAssetFileName() {
            return assetFileName;
        }

        public SdkConfig setAssetFileName(String assetFileName) {
            this.assetFileName = assetFileName;
            return this;
        }

        public AppContext getAppContext() {
            return appContext;
        }

        public SdkConfig setAppContext(AppContext appContext) {
            this.appContext = appContext;
            return this;
        }

        /**
         * Verbose lets debug lines through.
         */
        public boolean isVerbose() {
            return verbose;
        }

        public SdkConfig setVerbose(boolean verbose) {
            this.verbose = verbose;
            return this;
        }

        /**
         * Called for every authorized push, silent ones included, before it is shown.
         */
        public void onPushReceived(InboxMessage message) {
        }

        /**
         * Receives every line the SDK logs; the tag is the logging class name.
         */
        public void log(String message, LogLevel level, String[] tags) {
        }

        /**
         * Called after a major upgrade of the data wallet policy.
         */
        public void sync() {
        }
    }

    /**
     * Sent as the "apicontext" header of every request; empty sends no header.
     */
    public static final class AppContext {

        private final String apiContext;

        public AppContext(String apiContext) {
            // null becomes the empty string, so getApiContext never returns null.
            this.apiContext = apiContext != null ? apiContext : "";
        }

        public String getApiContext() {
            return apiContext;
        }
    }

    /**
     * A stored push or in-app message.
     */
    public interface InboxMessage {
        String getId();

        /**
         * The campaign identifier.
         */
        String getAction();

        String getType();

        String getTitle();

        String getBody();

        boolean isInApp();

        /**
         * True for a push message.
         */
        boolean isNotification();

        JSONObject getData();

        /**
         * The deep link.
         */
        String getCategory();

        String getUrl();

        /**
         * The layout.
         */
        String getSubtitle();

        Map<String, String> getParams();
    }

    /**
     * Passed to SdkConfig.log with each line, to tell its severity.
     */
    public enum LogLevel {
        Error,
        Info,
        Warning,
        Debug,
        Bug
    }

    public enum Gender {
        MALE(1),
        FEMALE(2),
        OTHER(3);

        /**
         * Fixed numbers, not ordinals, so reordering the constants keeps each one's value.
         */
        private final int value;

        Gender(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
