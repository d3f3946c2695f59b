/*
 * Tracks the current analytics session and records analytics logs against it. A session starts
 * lazily when getCurrentSession finds none. It is cleared by closeSession, which a user id change
 * and an opt-out both call, and by restoreSession once the background time exceeds the timeout.
 * Going to the background saves the time and session id in shared preferences and sets an alarm
 * that broadcasts after the timeout; returning to the foreground clears both. Every log passes
 * through saveLog, which checks consent before writing the log to the database and handing it to
 * the storage service.
 */
package app.session;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import com.dorbevex.config.SdkSettings;
import app.geofence.LocationTracker;
import app.integration.util.Clock;
import app.integration.util.Logger;
import app.log.AnalyticsLog;
import app.log.Session;
import app.storage.db.DataStore;

import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.service.RequestHandler;
import com.dorbevex.android.internal.service.StorageService;

import norlenor.config.OptOutPreferences;

import java.util.Map;

import org.json.JSONObject;

public class SessionManager {

    private final Logger log = new Logger(SessionManager.class);
    private final Context context;
    private final DataStore sessionStore;
    private final OptOutPreferences consent;
    /**
     * Null between closeSession and the next getCurrentSession; any log call made in that gap
     * starts a new session.
     */
    private Session currentSession = null;
    private String userId;
    /**
     * Starts false, so a first onForegroundChanged(false) returns without doing anything.
     */
    private boolean inForeground;
    /**
     * Milliseconds at which the app last went to the background, mirrored in shared preferences,
     * where 0 stands for absent; null while in the foreground.
     */
    private Long backgroundTimestamp = null;
    /**
     * Local id of the session that was current when the app went to the background; it is stored
     * and cleared together with the timestamp.
     */
    private Long backgroundSessionId = null;
    /**
     * Created once and reused, so cancel targets the same pending intent that set used.
     */
    private PendingIntent endSessionIntent;

    /**
     * Timeout in seconds, used both for the alarm delay and for restoreSession's elapsed-time
     * check.
     */
    protected final int sessionTimeoutSeconds;

    final LocationTracker locationTracker;

    public SessionManager(Context context,
                          DataStore sessionStore,
                          OptOutPreferences consent,
                          int sessionTimeout,
                          LocationTracker locationTracker) {
        this.context = context;
        this.sessionStore = sessionStore;
        this.consent = consent;
        this.userId = SdkSettings.getCustomerId();
        this.sessionTimeoutSeconds = sessionTimeout;
        this.locationTracker = locationTracker;
    }

    private void scheduleEndSessionAlarm(int delayInSeconds) {
        this.log.debug("Set an end session alarm with a delay of " + delayInSeconds + "s");

        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = this.getEndSessionIntent();
        // Seconds become milliseconds before being added to the clock, for example 30 s gives now
        // plus 30000.
        long triggerAtTime = Clock.now() + delayInSeconds * 1000;

        // Nothing is scheduled when the alarm service is unavailable.
        if (alarmManager == null) {
            return;
        }

        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
    }

    private void cancelEndSessionAlarm() {
        this.log.debug("Cancel any end session alarm");

        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = this.getEndSessionIntent();

        if (alarmManager == null) {
            return;
        }

        // The alarm manager matches the cached pending intent, so this removes an alarm set by
        // scheduleEndSessionAlarm.
        alarmManager.cancel(pendingIntent);
    }

    private PendingIntent getEndSessionIntent() {
        if (this.endSessionIntent == null) {
            Intent intent = FaSdkReceiver.createActionIntent(this.context, "com.dorbevex.android.session");
            // FLAG_CANCEL_CURRENT cancels any existing pending intent that matches this intent and
            // request code before the new one is made; after that, the cached instance is reused.
            this.endSessionIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        return this.endSessionIntent;
    }


    private void loadBackgroundState() {
        SharedPreferences prefs = this.context.getSharedPreferences("com.norlenor.internal.logger.LogManager.preferences",
                Context.MODE_PRIVATE);

        // A stored 0 is read as absent, so both values come back null when their keys are missing.
        this.backgroundTimestamp = prefs.getLong("passedInBackgroundAtMillis", 0);

        if (this.backgroundTimestamp == 0) {
            this.backgroundTimestamp = null;
        }

        this.backgroundSessionId = prefs.getLong("passedInBackgroundLocalSessionId", 0);

        if (this.backgroundSessionId == 0) {
            this.backgroundSessionId = null;
        }
    }

    /**
     * A null value removes its key, so loadBackgroundState reads it back as absent; apply writes
     * asynchronously.
     */
    private void saveBackgroundState() {
        SharedPreferences prefs = this.context.getSharedPreferences("com.norlenor.internal.logger.LogManager.preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        if (this.backgroundTimestamp == null) {
            edit.remove("passedInBackgroundAtMillis");
        } else {
            edit.putLong("passedInBackgroundAtMillis", this.backgroundTimestamp);
        }

        if (this.backgroundSessionId == null) {
            edit.remove("passedInBackgroundLocalSessionId");
        } else {
            edit.putLong("passedInBackgroundLocalSessionId", this.backgroundSessionId);
        }

        edit.apply();
    }

    private void startNewSession() {
        Session session = new Session(this.sessionTimeoutSeconds);

        // The session is handed to storage only while collection is allowed.
        if (this.consent.isCollectionAllowed()) {
            this.log.debug("New current session : " + session);
            StorageService.sendSession(this.context, session);
        }

        // Pending actions and campaigns are reloaded with each new session, whether or not
        // collection is allowed.
        RequestHandler.addPendingActions(this.context, true);
        RequestHandler.loadCampaigns(this.context, true);
        // The assignment must come before the start event is logged: logEventAtTime calls
        // getCurrentSession, which would start yet another session if currentSession were still
        // null.
        this.currentSession = session;

        this.logEventAtTime(this.currentSession.getStartDate().getTime(), AnalyticsLog.LogType.SYSTEM, "FALogNameStartSession");

        // The location arrives asynchronously; LocationListener then passes it to trackLocation.
        locationTracker.requestLocation(new LocationListener(this));
    }

    /**
     * Shares its lock with getCurrentSession and setUserId; once storage has been asked to close
     * sessions, currentSession is null, so the next log starts a fresh session.
     */
    public synchronized void closeSession() {
        this.log.debug("closing session");
        this.cancelEndSessionAlarm();
        StorageService.requestCloseSessions(this.context);
        currentSession = null;
    }

    public synchronized void setUserId(String userId) {
        String oldId = this.userId;
        String newId = userId;

        // Empty and null ids both mean no user, so changing from null to "" is no change, while
        // changing from "u1" to "" is a change.
        if (TextUtils.isEmpty(userId)) {
            newId = null;
        }

        boolean hasChanged = oldId == null && newId != null || oldId != null && !oldId.equals(newId);

        // On a change, the open session is closed before the id is set, so the user-changed log
        // starts a new session whose start event already carries the new id.
        if (hasChanged) {
            if (this.currentSession != null) {
                this.closeSession();
            }

            this.userId = newId;
            this.logEvent(AnalyticsLog.LogType.AUTOMATIC, "FALogNameUserChanged");
        }
    }

    public void onForegroundChanged(boolean isForeground) {
        // Repeated calls with an unchanged state return early.
        if (this.inForeground == isForeground)
            return;

        this.inForeground = isForeground;

        if (isForeground) {
            this.backgroundSessionId = null;
            this.backgroundTimestamp = null;
            this.saveBackgroundState();
            this.cancelEndSessionAlarm();

            if (this.currentSession != null) {
                // Campaigns are reloaded only when a session already exists; the foreground log
                // below starts one otherwise.
                RequestHandler.loadCampaigns(this.context, true);
            }

            this.logEvent(AnalyticsLog.LogType.AUTOMATIC, "FALogNameEnterForeground");
        } else {
            // The event is logged first, and getCurrentSession starts a session if there is none,
            // so currentSession is set when its id is read below.
            this.logEvent(AnalyticsLog.LogType.AUTOMATIC, "FALogNameEnterBackground");
            this.backgroundTimestamp = Clock.now();
            this.backgroundSessionId = this.currentSession != null ? this.currentSession.getSessionLocalId() : null;
            this.saveBackgroundState();
            this.scheduleEndSessionAlarm(this.sessionTimeoutSeconds);
        }

    }

    public boolean trackLocation(double latitude, double longitude) {
        String location = latitude + "," + longitude;
        Location locationInstance = this.locationTracker.createLocation(latitude, longitude);

        // The location is logged as "lat,lng", for example 48.85 and 2.35 give "48.85,2.35".
        // Evaluation short-circuits, so an invalid location is neither logged nor stored, and the
        // last location is updated only after the log is saved.
        return this.locationTracker.isValidLocation(locationInstance)
                && this.logEventWithValue(AnalyticsLog.LogType.AUTOMATIC, "FALogNameLocation", location)
                && this.locationTracker.updateLastLocation(locationInstance);
    }

    public boolean logEventAtTime(long time, AnalyticsLog.LogType logType, String eventName) {
        // getCurrentSession runs first and may start a session, whose own start event also passes
        // through this method.
        AnalyticsLog log = AnalyticsLog.create(this.getCurrentSession(), logType, time, eventName, this.getUserId());

        return this.saveLog(log);
    }

    public boolean logEvent(AnalyticsLog.LogType logType, String eventName) {
        return this.logEventAtTime(Clock.now(), logType, eventName);
    }

    public boolean logEventWithValue(AnalyticsLog.LogType logType, String eventName, String value) {
        AnalyticsLog log = AnalyticsLog.createFromString(this.getCurrentSession(), logType, Clock.now(), eventName, value, this.getUserId());

        return this.saveLog(log);
    }

    public boolean logEventWithMap(AnalyticsLog.LogType logType, String eventName, Map values) {
        AnalyticsLog log = AnalyticsLog.createFromMap(this.getCurrentSession(), logType, Clock.now(), eventName, values, this.getUserId());

        return this.saveLog(log);
    }

    public boolean logEventWithJson(AnalyticsLog.LogType logType, String eventName, JSONObject value) {
        AnalyticsLog log = AnalyticsLog.createFromJson(this.getCurrentSession(), logType, Clock.now(), eventName, value, this.getUserId());

        return this.saveLog(log);
    }

    boolean saveLog(AnalyticsLog log) {
        final String name = log.getName();

        // A log is persisted only while collection is allowed, or when the log is the opt-out event
        // itself.
        if (this.consent.isCollectionAllowed() || "FALogNameUserOptedOut".equals(name)) {
            // The storage service receives the log only after the database save succeeds; a failed
            // save returns false without sending anything.
            if (log.save(this.sessionStore.getDatabaseHelper())) {
                StorageService.sendLog(this.context, log);

                return true;
            } else {
                return false;
            }
        } else {
            // area events are still handed to the storage service when collection is not allowed
            if ("FALogNameUserEnteredArea".equals(name) || "FALogNameUserExitedArea".equals(name)) {
                StorageService.sendLog(this.context, log);
            }

            // Blocked logs return false, including area events that were still sent.
            this.log.debug("Not authorized to collect log : " + log.toString() + ", skipping");

            return false;
        }
    }

    public void optOut() {
        // The opt-out event is logged before the session closes; saveLog lets it through even when
        // collection is no longer allowed. If no session exists, logging starts one and
        // closeSession then ends it.
        this.logEventAtTime(Clock.now(), AnalyticsLog.LogType.SYSTEM, "FALogNameUserOptedOut");
        this.closeSession();
    }

    public void restartSession() {
        this.closeSession();
        this.log.debug("Starting a new session");
        // The new session starts at once, not lazily on the next log.
        this.startNewSession();
    }

    public synchronized Session getCurrentSession() {
        // Synchronized, so concurrent callers that find no session start only one.
        if (this.currentSession == null)  // current session clean up by session manager
            this.startNewSession();

        return this.currentSession;
    }

    public synchronized String getUserId() {
        return this.userId;
    }

    public void restoreSession() {
        // Example with a 30 s timeout: going to the background at 100000 ms and restoring at
        // 145500 ms gives (145500 - 100000) / 1000 = 45 s, so the session is closed; at exactly 30
        // s it is kept. If either stored value is missing, currentSession is left unchanged.
        this.loadBackgroundState();

        if (this.backgroundSessionId != null && this.backgroundTimestamp != null) {
            this.currentSession = this.sessionStore.getSessionByLocalId(this.backgroundSessionId);
            Long inBackgroundSeconds = (Clock.now() - this.backgroundTimestamp) / 1000L;

            if (inBackgroundSeconds > this.sessionTimeoutSeconds) {
                this.closeSession();
            }
        }

        // The background state is cleared after every restore, so a second call finds nothing to
        // restore.
        this.backgroundSessionId = null;
        this.backgroundTimestamp = null;
        this.saveBackgroundState();
        this.log.debug("Session loaded " + (this.currentSession != null ? this.currentSession.toString() : null));
    }

    /**
     * Starts a new session unconditionally, without calling closeSession first.
     */
    public void resumeSession() {
        this.startNewSession();
    }

    /**
     * Acts only while in the background and with no session. restartSession's closeSession cancels
     * any earlier alarm before a new one is scheduled for the timeout.
     */
    public void ensureSession() {
        if (this.inForeground) {
            return;
        }

        if (this.currentSession == null) {
            this.restartSession();
            this.scheduleEndSessionAlarm(this.sessionTimeoutSeconds);
        }
    }
}
