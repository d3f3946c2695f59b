package app.storage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;

import norlenor.inapp.AnalyticsEventListener;
import com.dorbevex.config.DataRequest;
import com.dorbevex.attribute.AttributeAction;
import com.dorbevex.attribute.AttributeValue;
import app.log.AnalyticsLog;
import app.log.Session;
import app.campaign.Campaign;
import app.campaign.InAppTemplateCampaign;
import app.geofence.campaign.CampaignRule;
import app.geofence.campaign.EventCondition;
import app.geofence.campaign.GeofencingArea;
import app.geofence.campaign.TrackedEvent;
import app.geofence.campaign.Trigger;
import app.geofence.campaign.UnlessEvents;
import app.analytics.network.InboxMessageJson;
import app.notification.Notification;
import app.notification.NotificationFilter;
import app.integration.util.Clock;
import app.integration.util.Logger;
import sdk.SdkInfo;
import app.consent.ConsentConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Local SQLite storage for campaigns, sessions, logs, push messages, user attributes and GDPR data.
 */
public class DataStore {
    private static final Logger logger = new Logger(DataStore.class);
    private final DatabaseHelper dbHelper;
    private final CursorMapper cursorMapper;
    private final AnalyticsEventListener eventListener;

    /**
     * eventListener is passed to the cursor mapper whenever a campaign row is read.
     */
    public DataStore(Context context, AnalyticsEventListener eventListener) {
        this.dbHelper = new DatabaseHelper(context);
        this.cursorMapper = new CursorMapper();
        this.eventListener = eventListener;
    }

    /**
     * Store the campaign into the database
     *
     * @param campaign The campaign data
     * @return the row id, or -1 on failure
     */
    public long saveCampaign(Campaign campaign, NotificationFilter notificationManager) {

        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("identifier", campaign.getIdentifier());
        values.put("name", campaign.getName());
        values.put("has_trigger", campaign.hasTriggers());
        values.put("start_date", campaign.getStartDate().getTime());
        values.put("end_date", campaign.getEndDate().getTime());
        values.put("type", campaign.getType().getPrimaryName());
        values.put("content", campaign.getContent());
        values.put("viewed", false);
        values.put("triggered", false);
        values.put("canceled", false);
        values.put("in_app_delay", campaign.getDelay());

        long row;
        try {
            // CONFLICT_ROLLBACK makes a constraint conflict fail the statement. That conflict, or
            // any other SQLiteException, leaves row at -1. In that case neither trigger rows nor
            // the in-app notification are written for a campaign whose row is missing.
            row = db.insertWithOnConflict("campaigns", null, values, SQLiteDatabase.CONFLICT_ROLLBACK);
        } catch (SQLiteException e) {
            logger.debug(e.getLocalizedMessage());
            row = -1L;
        }

        if (row != -1L) {
            if (campaign.getTriggers() != null) {
                insertTriggerConf(db, campaign.getTriggers(), campaign.getIdentifier());
            }

            // Campaigns without triggers are handed to the notification store right away as in-app
            // notifications. Triggered campaigns are not stored here.
            if (!campaign.hasTriggers()) {
                Notification notification = campaign.toPayload();
                // The id is the Clock value concatenated with the identifier; for example, 1000
                // and "c1" give "1000c1". Saving the same campaign at two different times
                // therefore yields two distinct notification ids.
                notification.setId(Clock.now() + campaign.getIdentifier());
                notification.setInApp(true);
                notificationManager.storeNotification(notification);
            }
        }

        return row;
    }

    /**
     * Get a campaign by its database id.
     *
     * @param databaseId The campaign database id
     * @return The Campaign or null
     */
    public Campaign getCampaignById(long databaseId) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        String selection = BaseColumns._ID + " == ?";
        String[] selectionArgs = {Long.toString(databaseId)};
        Campaign campaign = null;

        Cursor cursor = db.query("campaigns", CampaignTable.COLUMNS, selection, selectionArgs, null, null, BaseColumns._ID + " DESC", "1");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    campaign = cursorMapper.toCampaign(cursor, this.eventListener);

                    // Trigger rows are loaded only for campaigns flagged has_trigger.
                    if (campaign != null && campaign.hasTriggers()) {
                        campaign.setTriggers(loadTriggerConf(campaign));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return campaign;
    }

    /**
     * Get a campaign by its identifier.
     *
     * @param campaignId The campaign identifier from JSON Campaign
     * @return The Campaign or null
     */
    public Campaign getCampaignByIdentifier(String campaignId) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        String selection = "identifier = ?";
        String[] selectionArgs = {campaignId};
        Campaign campaign = null;

        // No ordering is given, so if several rows share the identifier, which one is returned is
        // up to SQLite.
        Cursor cursor = db.query("campaigns", CampaignTable.COLUMNS, selection, selectionArgs, null, null, null, "1");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    campaign = cursorMapper.toCampaign(cursor, this.eventListener);
                } else {
                    logger.debug("Cannot retrieve campaign : " + campaignId);
                }
            } finally {
                cursor.close();
            }
            // Unlike getCampaignById, triggers are loaded for every campaign found. With no
            // triggers_confs row this sets null.
            if (campaign != null) {
                campaign.setTriggers(loadTriggerConf(campaign));
            }
        }

        return campaign;
    }

    /**
     * Get all Active Campaign
     *
     * @param hasTrigger whether to get the campaigns with or without triggers
     * @return All active campaign
     */
    public List<Campaign> getActiveCampaigns(boolean hasTrigger) {
        List<Campaign> campaignList = new ArrayList<>();
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        // Both date bounds are inclusive and compared with the current time in milliseconds.
        // Viewed campaigns are excluded.
        String currentDate = Long.toString(new Date().getTime());
        String selection = "start_date <= ? AND end_date >= ? AND viewed = 0 AND has_trigger = ?";
        // ContentValues writes booleans as 1 or 0, so the flag is bound as that text.
        String[] selectionArgs = {currentDate, currentDate, (hasTrigger ? "1" : "0")};

        Cursor cursor = db.query("campaigns", CampaignTable.COLUMNS, selection, selectionArgs, null, null, BaseColumns._ID + " DESC");
        if (cursor != null) {
            try {
                campaignList = readCampaigns(cursor);
            } finally {
                cursor.close();
            }

            // Only campaigns with triggers get their trigger tree loaded. The others are returned
            // without one.
            if (hasTrigger) {
                for (Campaign campaign : campaignList) {
                    campaign.setTriggers(loadTriggerConf(campaign));
                }
            }
        }

        return campaignList;
    }

    /**
     * Returns a list of unsent logs.
     *
     * @param limit a limit of unsent logs to send
     * @return a list of unsent logs
     */
    public List<AnalyticsLog> getUnsentLogs(long sessionLocalId, int limit) {
        List<AnalyticsLog> analyticsLogs = new ArrayList<>();
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        String selection = "log_sent=? AND session_local_id=?";
        String selectionArgs[] = {Integer.toString(0), String.valueOf(sessionLocalId)};
        // Unsent logs come out oldest first, in insertion order.
        String sortOrder = BaseColumns._ID + " ASC";

        Cursor cursor = db.query("logs", null, selection, selectionArgs, null, null, sortOrder);
        int i = 0;
        if (cursor != null) {
            try {
                while (cursor.moveToNext() && i < limit) {
                    analyticsLogs.add(AnalyticsLog.CursorFactory.fromCursor(cursor));
                    i++;
                }
            } finally {
                cursor.close();
            }
        }

        return analyticsLogs;
    }

    /**
     * Mark the log as sent in the database.
     *
     * @param log The log
     */
    public void markLogSent(AnalyticsLog log) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        String selection = BaseColumns._ID + "=?";
        ContentValues values = new ContentValues();
        values.put("log_sent", 1);
        // The log row stays. Only its log_sent flag changes, which drops it from getUnsentLogs.
        db.update("logs", values, selection, new String[]{String.valueOf(log.getDatabaseId())});
    }

    /**
     * Get all logs for a session.
     *
     * @param sessionLocalId the session corresponding to the logs
     * @return a list of logs
     */
    public List<AnalyticsLog> getLogsForSession(long sessionLocalId) {
        List<AnalyticsLog> analyticsLogs = new ArrayList<>();
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        String selection = "session_local_id=?";
        String selectionArgs[] = {String.valueOf(sessionLocalId)};
        String sortOrder = BaseColumns._ID + " ASC";

        Cursor cursor = db.query("logs", null, selection, selectionArgs, null, null, sortOrder);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    analyticsLogs.add(AnalyticsLog.CursorFactory.fromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }

        return analyticsLogs;
    }

    /**
     * Saves a persist {@link Session}.
     *
     * @param session the session to save
     * @return if the session is saved or not
     */
    public boolean persistSession(Session session) {
        return session.save(getDatabaseHelper());
    }

    /**
     * Update a session object with the session id
     *
     * @param session the session to update
     */
    public void updateSessionId(Session session) {
        if (session != null) {
            String sessionId = session.getSessionId();
            // Nothing is written without a session id, and a null session is ignored.
            if (sessionId != null) {
                SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
                String selection = "session_local_id=?";
                String selectionArgs[] = {String.valueOf(session.getSessionLocalId())};
                ContentValues contentValues = new ContentValues();
                contentValues.put("session_id", sessionId);
                // id_date records when the session id was attached.
                contentValues.put("id_date", new Date().getTime());
                db.update("sessions", contentValues, selection, selectionArgs);
            } else {
                logger.debug("Cannot set the session id to the following Session : " + session.toString());
            }
        }
    }

    /**
     * Mark a session as closed.
     *
     * @param sessionLocalId the local id of the session
     * @return the number of updated rows
     */
    public int closeSession(long sessionLocalId) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("closed", 1);
        // Returns 0 when no session has that local id.
        return db.update("sessions", values, "session_local_id=?", new String[]{String.valueOf(sessionLocalId)});
    }

    public void resetCampaignTriggers() {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("triggered", false);
        contentValues.put("canceled", false);
        // triggered and canceled are cleared on every campaign. viewed is left as it is.
        db.update("campaigns", contentValues, null, null);

    }

    /**
     * Updates campaign status
     */
    public int updateCampaignStatus(Campaign campaign) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        // The in-memory flags are written as they stand. Returns 0 when no row has the campaign's
        // database id.
        contentValues.put("viewed", campaign.isViewed());
        contentValues.put("triggered", campaign.isTriggered());
        contentValues.put("canceled", campaign.isCanceled());

        String selection = BaseColumns._ID + "=?";
        String[] selectionArgs = {String.valueOf(campaign.getDatabaseId())};

        return db.update("campaigns", contentValues, selection, selectionArgs);
    }

    /**
     * Mark unlessEvent triggered
     *
     * @param event the event to update
     * @return the number of updated rows
     */
    public int updateEventTriggered(TrackedEvent event) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // The stored flag is whatever isRequired() reports.
        contentValues.put("unless_event_triggered", event.isRequired());

        String selection = BaseColumns._ID + "=?";
        String[] selectionArgs = {String.valueOf(event.getEventId())};

        return db.update("events", contentValues, selection, selectionArgs);
    }

    /**
     * Store the count of an event condition
     *
     * @param eventCondition the event condition to update
     * @return the number of updated rows
     */
    public int updateEventConfCount(EventCondition eventCondition) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // This persists the in-memory count, so increments must be applied to the EventCondition
        // before calling.
        contentValues.put("count", eventCondition.getCount());

        String selection = BaseColumns._ID + "=?";
        String[] selectionArgs = {String.valueOf(eventCondition.getConditionId())};

        return db.update("event_conf", contentValues, selection, selectionArgs);
    }

    /**
     * Delete a session from the database.
     *
     * @param session the session to delete
     */
    public void deleteSession(Session session) {
        // The session row is removed only if it was closed (closed = 1), but its logs are removed
        // regardless. An open session therefore keeps its row with no logs.
        deleteClosedSession(session.getSessionLocalId());
        deleteLogs(session.getSessionLocalId());
    }

    /**
     * Mark the campaign as viewed, or reset its states and counters when it is shown every time
     */
    public boolean updateCampaignViewed(Campaign campaign) {
        // Every-time campaigns are never marked viewed, so they keep matching viewed = 0 in
        // getActiveCampaigns. Their event counts and unless flags are cleared instead, and the
        // method returns false for them.
        if (campaign.hasTriggerConditions()) {
            campaign.setViewed(false);
            campaign.setCanceled(false);
            if (updateCampaignStatus(campaign) == 0) {
                logger.error("Every time Campaign " + campaign.getIdentifier() + " cannot be reset");
            }
            logger.debug("Every time Campaign " + campaign.getIdentifier() + " reset");
            // The counters are cleared even when the status update above matched no row.
            resetCampaignCounters(campaign);
            return false;
        } else {
            campaign.setViewed(true);
            if (updateCampaignStatus(campaign) == 0) {
                logger.error("Campaign " + campaign.getIdentifier() + " cannot be marked as viewed");
                return false;
            } else {
                logger.debug("Campaign " + campaign.getIdentifier() + " mark as viewed");
                return true;
            }
        }
    }

    /**
     * Get all campaignMap
     *
     * @return A map of campaigns where the keys are identifiers and the value are Campaign
     */
    public Map<String, Campaign> getCampaignMap() {
        Map<String, Campaign> campaigns = new HashMap<>();

        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Cursor cursor = db.query("campaigns", null, null, null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Campaign campaign = cursorMapper.toCampaign(cursor, this.eventListener);
                    if (campaign != null) {
                        campaign.setTriggers(loadTriggerConf(campaign));
                        // Campaigns are keyed by identifier. When two rows share one, the row that
                        // comes later in cursor order replaces the earlier one.
                        if (campaigns.put(campaign.getIdentifier(), campaign) != null) {
                            logger.debug("Found problem with adding a campaign. A previously campaign was added. It will overwrite the campaign");
                        }
                    } else {
                        logger.debug("Error found, could not fetch the campaign from Database.");
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return campaigns;
    }

    /**
     * Get all sessions saved in database which have a session id
     *
     * @return a list of sessions
     */
    public List<Session> getSessionsWithId() {
        List<Session> sessions = new ArrayList<>();
        Cursor cursor = getDatabaseHelper().getWritableDatabase().query("sessions",
                null,
                "session_id IS NOT NULL AND session_id != ''", null, null, null,
                BaseColumns._ID + " DESC");

        if (cursor != null) {
            try {
                sessions = readSessions(cursor);
            } finally {
                cursor.close();
            }
        }
        return sessions;
    }

    /**
     * Get all session from database which has a null sessionId
     *
     * @return an array list of sessions object
     */
    public List<Session> getSessionsWithoutId() {
        List<Session> sessions = new ArrayList<>();
        // An empty session_id counts as no id.
        Cursor cursor = getDatabaseHelper().getWritableDatabase().query("sessions", null,
                "(session_id IS NULL OR session_id = '' )", new String[0], null, null,
                BaseColumns._ID + " DESC");

        if (cursor != null) {
            try {
                sessions = readSessions(cursor);
            } finally {
                cursor.close();
            }
        }
        return sessions;
    }

    /**
     * Get a session by its local id from Database
     *
     * @return a Session object
     */
    public Session getSessionByLocalId(long uniqueSessionId) {
        Session session = null;

        SQLiteDatabase sqLiteDatabase = getDatabaseHelper().getWritableDatabase();
        String selection = "session_local_id=?";
        String selectionArgs[] = {String.valueOf(uniqueSessionId)};
        Cursor cursor = sqLiteDatabase.query("sessions", null, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Only the first row with this local id is read, and null is returned when
                    // none exists.
                    session = new Session(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return session;
    }

    /**
     * Delete a closed session from the DB.
     *
     * @param uniqueSessionId A unique ID for each session
     */
    private void deleteClosedSession(long uniqueSessionId) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        String selection = "session_local_id=? AND closed=1";
        String[] selectionArgs = {String.valueOf(uniqueSessionId)};
        db.delete("sessions", selection, selectionArgs);
    }

    /**
     * Delete the logs that corresponds to a session.
     *
     * @param uniqueSessionId A unique ID for each session
     */
    private void deleteLogs(long uniqueSessionId) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        String selection = "session_local_id=?";
        String[] selectionArgs = {String.valueOf(uniqueSessionId)};
        db.delete("logs", selection, selectionArgs);
    }

    /**
     * Load the event corresponding to an event conf
     *
     * @param campaign       The campaign
     * @param eventCondition The event conf
     * @return The event or null
     */
    private TrackedEvent loadEvent(Campaign campaign, EventCondition eventCondition) {

        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        // The two parent kinds share event_conf_identifier. Filtering on is_unless_event = 0 stops
        // an unless event, whose unless_event id happens to equal this condition id, from being
        // returned as the condition's event.
        String selection = "event_conf_identifier = ? AND is_unless_event = ?";
        String[] selectionArgs = {String.valueOf(eventCondition.getConditionId()), String.valueOf(0)};

        TrackedEvent event = null;
        Cursor cursor = db.query("events", EventsTable.COLUMNS, selection, selectionArgs, null, null, null, "1");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    event = cursorMapper.toEvent(cursor);
                    event.setCampaign(campaign);
                } else {
                    logger.debug("Cannot retrieve event for event conf : " + eventCondition.getConditionId());
                }
            } finally {
                cursor.close();
            }
        }

        return event;
    }

    /**
     * Get the name of the event with the given detail string
     *
     * @param detailString the detail string
     * @return the event name or null
     */
    public String getEventName(String detailString) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        // Matches on detail_string, not on a row id. The first matching row wins.
        String selection = "detail_string =  ? ";
        String[] selectionArgs = {detailString};
        String eventName = null;

        Cursor cursor = db.query("events", EventsTable.COLUMNS, selection, selectionArgs, null, null, null, "1");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    eventName = cursor.getString(cursor.getColumnIndex("name"));
                }
            } finally {
                cursor.close();
            }
        }

        return eventName;
    }

    /**
     * Read the campaign table and turn each cursor into a Campaign object.
     *
     * @param cursor The Cursor
     * @return a list of Campaigns
     */
    private List<Campaign> readCampaigns(Cursor cursor) {
        List<Campaign> campaigns = new ArrayList<>();
        while (cursor.moveToNext()) {
            Campaign campaign = cursorMapper.toCampaign(cursor, this.eventListener);
            if (campaign != null) {
                campaigns.add(campaign);
            }
        }
        return campaigns;
    }

    /**
     * Insert the trigger configuration of a campaign into database
     *
     * @param db         The database
     * @param conf       The campaign configuration
     * @param campaignId The campaign ID
     */
    private void insertTriggerConf(SQLiteDatabase db, CampaignRule conf, String campaignId) {

        ContentValues values = new ContentValues();
        values.put("campaign_identifier", campaignId);
        if (conf.getBooleanLogic() != null) {
            values.put("boolean_logic", conf.getBooleanLogic().getKey());
        }
        values.put("every_time", conf.isEveryTimeEligible());

        long row;
        try {
            row = db.insertWithOnConflict("triggers_confs", null, values, SQLiteDatabase.CONFLICT_ROLLBACK);
        } catch (SQLiteException e) {
            logger.debug(e.toString());
            row = -1;
        }

        // Children are keyed to the new triggers_confs _ID. loadTriggers, loadUnlessEvent and
        // loadGeofenceAreas look them up by getRuleId(), so that value has to equal this row id
        // when the rule is read back.
        if (row != -1L) {
            if (conf.getTriggers() != null) {
                for (Trigger trigger : conf.getTriggers()) {
                    insertTrigger(db, trigger, row, campaignId);
                }
            }
            final UnlessEvents unlessEvent = conf.getUnlessEvents();
            if (unlessEvent != null) {
                insertUnlessEvent(db, unlessEvent, row, campaignId);
            }

            if (conf.getGeofencingAreas() != null) {
                for (GeofencingArea area : conf.getGeofencingAreas()) {
                    insertGeofenceArea(db, area, row, campaignId);
                }
            }
        }
    }

    /**
     * Insert geofence area into database
     */
    private void insertGeofenceArea(SQLiteDatabase db, GeofencingArea area, long triggerConfId, String campaignId) {
        ContentValues values = new ContentValues();
        values.put("trigger_conf_identifier", triggerConfId);
        values.put("campaign_identifier", campaignId);
        values.put("area_id", area.getAreaId());
        values.put("longitude", area.getLongitude());
        values.put("latitude", area.getLatitude());
        values.put("radius", area.getRadius());

        db.insert("geofencing_areas", null, values);
    }

    /**
     * Insert UnlessEvent into database
     */
    private void insertUnlessEvent(SQLiteDatabase db, UnlessEvents unlessEvent, long triggerConfId, String campaignId) {
        ContentValues values = new ContentValues();
        values.put("trigger_conf_identifier", triggerConfId);
        values.put("campaign_identifier", campaignId);
        if (unlessEvent.getBooleanLogic() != null)
            values.put("boolean_logic", unlessEvent.getBooleanLogic().getKey());

        long row_unless_event = db.insert("unless_event", null, values);

        // Unless-list events reference this row's id, so they are written only once the parent row
        // exists.
        if (row_unless_event != -1L) {
            if (unlessEvent.getEvents() != null) {
                for (TrackedEvent event : unlessEvent.getEvents()) {
                    insertEvent(db, event, row_unless_event, campaignId);
                }
            }
        }

    }

    /**
     * Insert trigger into the database
     *
     * @param db         The database
     * @param trigger    The trigger data
     * @param confId     The trigger rule id
     * @param campaignId The campaign id
     */
    private void insertTrigger(SQLiteDatabase db, Trigger trigger, long confId, String campaignId) {
        ContentValues values = new ContentValues();
        values.put("trigger_conf_identifier", confId);
        values.put("campaign_identifier", campaignId);
        if (trigger.getBooleanLogic() != null) {
            values.put("boolean_logic", trigger.getBooleanLogic().getKey());
        }

        long row = db.insert("triggers", null, values);
        // Conditions reference this trigger row's id, so they are skipped when the trigger insert
        // failed.
        if ((row != -1L) && (trigger.getConditions() != null)) {
            for (EventCondition eventCondition : trigger.getConditions()) {
                insertEventConf(db, eventCondition, row, campaignId);
            }
        }
    }

    /**
     * Insert event conf into database
     *
     * @param db         The database
     * @param eventConf  The event conf
     * @param triggerId  The trigger row id
     * @param campaignId The campaign ID
     */
    private void insertEventConf(SQLiteDatabase db, EventCondition eventConf, long triggerId, String campaignId) {
        ContentValues values = new ContentValues();
        values.put("trigger_identifier", triggerId);
        values.put("campaign_identifier", campaignId);
        values.put("identifier", eventConf.getIdentifier());
        values.put("threshold", eventConf.getThreshold());
        values.put("count", eventConf.getCount());
        values.put("operator", eventConf.getOperator().getSymbol());


        long row = db.insert("event_conf", null, values);
        // The condition's event references this event_conf row id.
        if ((row != -1L) && (eventConf.getEvent() != null)) {
            insertEvent(db, eventConf.getEvent(), row, campaignId);
        }
    }

    /**
     * Insert a generic user event into the database
     *
     * @param db         The database
     * @param event      The event
     * @param parentId   The parent row id
     * @param campaignId The campaign ID
     */
    private void insertEvent(SQLiteDatabase db, TrackedEvent event, long parentId, String campaignId) {
        ContentValues values = new ContentValues();
        // Despite the column name, this holds whichever parent row id the caller passes: an
        // event_conf _ID from insertEventConf, or an unless_event _ID from insertUnlessEvent.
        values.put("event_conf_identifier", parentId);
        values.put("campaign_identifier", campaignId);
        values.put("name", event.getName());
        // The events table holds two kinds of rows under one parent column. Rows with
        // is_unless_event = 0 hang off an event_conf row, and rows with is_unless_event = 1 hang
        // off an unless_event row. The flag comes from isNegated(), so an event stored under an
        // unless list is found by loadEventsForUnless only if isNegated() was true when it was
        // inserted.
        values.put("is_unless_event", event.isNegated());
        // The event type is stored as its enum ordinal. Reordering or inserting constants in that
        // enum changes how existing rows are read back.
        values.put("type", event.getEventType().ordinal());
        values.put("detail_string", event.getDetailString());
        values.put("detail_hash", event.getDetailHash());
        values.put("unless_event_triggered", event.isRequired());

        db.insert("events", null, values);
    }

    /**
     * Load the Trigger conf corresponding to a campaign id
     *
     * @param camp The campaign
     * @return The trigger rule
     */
    private CampaignRule loadTriggerConf(Campaign camp) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        String selection = "campaign_identifier = ?";
        String[] selectionArgs = {camp.getIdentifier()};
        CampaignRule conf = null;


        // Only the first triggers_confs row for the campaign is used. With no row, null is
        // returned and set as the campaign's triggers.
        Cursor cursor = db.query("triggers_confs", TriggersConfTable.COLUMNS, selection, selectionArgs, null, null, null, "1");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    conf = cursorMapper.toTriggerConfig(cursor);
                    if (conf != null) {
                        conf.setTriggers(loadTriggers(camp, conf));
                        conf.setGeofencingAreas(loadGeofenceAreas(conf));
                        conf.setUnlessEvents(loadUnlessEvent(conf));
                    }
                } else {
                    logger.debug("Cannot retrieve trigger conf for campaign : " + camp.getIdentifier());
                }
            } finally {
                cursor.close();
            }
        }

        return conf;
    }

    /**
     * Load all triggers corresponding to a trigger rule
     *
     * @param camp The campaign
     * @param rule The trigger rule
     * @return The list of triggers that belong to the trigger rule
     */
    private List<Trigger> loadTriggers(Campaign camp, CampaignRule rule) {

        List<Trigger> triggers = new ArrayList<>();
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String selection = "trigger_conf_identifier = ?";
        String[] selectionArgs = {String.valueOf(rule.getRuleId())};


        Cursor cursor = db.query("triggers", TriggersTable.COLUMNS, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            try {
                triggers = readTriggers(cursor);
                for (Trigger trigger : triggers) {
                    trigger.setConditions(loadEventConfs(camp, trigger));
                }
            } finally {
                cursor.close();
            }
        }
        return triggers;
    }

    /**
     * Load all the event confs corresponding to a trigger
     *
     * @param camp    The campaign
     * @param trigger The trigger
     * @return The list of event confs that belong to the trigger
     */
    private List<EventCondition> loadEventConfs(Campaign camp, Trigger trigger) {

        List<EventCondition> conditions = new ArrayList<>();
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String selection = "trigger_identifier = ?";
        String[] selectionArgs = {String.valueOf(trigger.getTriggerId())};


        Cursor cursor = db.query("event_conf", EventConfTable.COLUMNS, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            try {
                conditions = readEventConfs(cursor);
                for (EventCondition eventCondition : conditions) {
                    eventCondition.setEvent(loadEvent(camp, eventCondition));
                }
            } finally {
                cursor.close();
            }
        }

        return conditions;
    }


    /**
     * Load unless events corresponding to trigger rule
     *
     * @param conf The trigger rule
     * @return The unless event
     */
    private UnlessEvents loadUnlessEvent(CampaignRule conf) {
        UnlessEvents unless = null;
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String selection = "trigger_conf_identifier = ?";
        String[] selectionArgs = {String.valueOf(conf.getRuleId())};


        Cursor cursor = db.query("unless_event", UnlessEventTable.COLUMNS, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            try {
                // Only the first unless_event row of the rule is read. With none, the rule gets
                // null.
                if (cursor.moveToFirst()) {
                    unless = cursorMapper.toUnlessEvents(cursor);
                    unless.setEvents(loadEventsForUnless(unless));
                }
            } finally {
                cursor.close();
            }
        }

        return unless;
    }

    /**
     * Load all the events belonging to an unless event
     *
     * @param unlessEvent The unless event
     * @return The list of events that belong to the unless event
     */
    private List<TrackedEvent> loadEventsForUnless(UnlessEvents unlessEvent) {
        List<TrackedEvent> eventlist = new ArrayList<>();
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String selection = "event_conf_identifier = ? AND is_unless_event = ?";
        // This is the counterpart of loadEvent. Only rows flagged as unless events are taken, so a
        // condition's event with the same parent id is not mixed in.
        String[] selectionArgs = {String.valueOf(unlessEvent.getId()), String.valueOf(1)};


        Cursor cursor = db.query("events", EventsTable.COLUMNS, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            try {
                eventlist = readEvents(cursor);
            } finally {
                cursor.close();
            }
        }
        return eventlist;
    }


    /**
     * Read all the cursor data
     *
     * @param cursor The cursor
     * @return A list of event conf
     */
    private List<EventCondition> readEventConfs(Cursor cursor) {

        List<EventCondition> conditions = new ArrayList<>();

        while (cursor.moveToNext()) {
            conditions.add(cursorMapper.toEventConfig(cursor));
        }
        return conditions;
    }

    /**
     * Read all the cursor data
     *
     * @param cursor The cursor
     * @return A list of event
     */
    private List<TrackedEvent> readEvents(Cursor cursor) {

        List<TrackedEvent> events = new ArrayList<>();

        while (cursor.moveToNext()) {
            events.add(cursorMapper.toEvent(cursor));
        }
        return events;
    }

    /**
     * Read all the cursor data
     *
     * @param cursor The cursor
     * @return A list of geofencing areas
     */
    private List<GeofencingArea> readGeofenceAreas(Cursor cursor) {

        List<GeofencingArea> geofencingAreas = new ArrayList<>();

        while (cursor.moveToNext()) {
            geofencingAreas.add(cursorMapper.toGeofenceArea(cursor));
        }
        return geofencingAreas;
    }

    /**
     * Load all geofence areas with the given the trigger conf identifier
     *
     * @param rule The trigger rule
     * @return A list of geofence areas
     */
    private List<GeofencingArea> loadGeofenceAreas(CampaignRule rule) {
        List<GeofencingArea> geofencingAreas = new ArrayList<>();
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String selection = "trigger_conf_identifier = ?";
        String[] selectionArgs = {String.valueOf(rule.getRuleId())};

        Cursor cursor = db.query("geofencing_areas", GeofencingAreaTable.COLUMNS, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            try {
                geofencingAreas = readGeofenceAreas(cursor);
            } finally {
                cursor.close();
            }
        }

        return geofencingAreas;
    }

    /**
     * Read the cursor data form the trigger table and turn it into a list of trigger
     *
     * @param cursor The cursor
     * @return A list of trigger
     */
    private List<Trigger> readTriggers(Cursor cursor) {

        List<Trigger> triggers = new ArrayList<>();

        while (cursor.moveToNext()) {
            triggers.add(cursorMapper.toTrigger(cursor));
        }

        return triggers;
    }

    /**
     * Read the cursor data from the sessions table and turn it into a list of Session.
     *
     * @param cursor The cursor
     * @return a list of sessions
     */
    private List<Session> readSessions(Cursor cursor) {
        List<Session> sessions = new ArrayList<>();

        while (cursor.moveToNext()) {
            sessions.add(new Session(cursor));
        }
        return sessions;
    }

    /**
     * Reset campaign counters
     *
     * @param camp The campaign
     */
    private void resetCampaignCounters(Campaign camp) {

        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();

        // All condition counts and unless flags of the campaign are cleared in one update per
        // table, across all of its triggers.
        String where = "campaign_identifier=?";
        String[] whereArgs = {String.valueOf(camp.getIdentifier())};

        ContentValues values = new ContentValues();
        values.put("count", 0);
        db.update("event_conf", values, where, whereArgs);

        ContentValues eventValues = new ContentValues();
        eventValues.put("unless_event_triggered", 0);
        db.update("events", eventValues, where, whereArgs);


    }

    /**
     * Delete the trigger data of a campaign
     *
     * @param camp The campaign
     * @return true if any row was deleted
     */
    private boolean deleteCampaignData(Campaign camp) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();

        int rev = 0;
        String where = "campaign_identifier=?";
        String[] whereArgs = {String.valueOf(camp.getIdentifier())};
        // Every child table carries campaign_identifier, so each one is cleared by identifier
        // without walking the parent row ids.
        rev += db.delete("triggers_confs", where, whereArgs);

        rev += db.delete("unless_event", where, whereArgs);

        rev += db.delete("triggers", where, whereArgs);

        rev += db.delete("event_conf", where, whereArgs);

        rev += db.delete("events", where, whereArgs);

        rev += db.delete("geofencing_areas", where, whereArgs);

        // True when any row in any of the six child tables was deleted.
        return rev != 0;
    }

    /**
     * Delete a campaign
     *
     * @param camp The campaign
     * @return true if the campaign row was deleted
     */
    public boolean deleteCampaign(Campaign camp) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        String where = "identifier=?";
        String[] whereArgs = {String.valueOf(camp.getIdentifier())};
        int rev = db.delete("campaigns", where, whereArgs);

        // Trigger rows are deleted only for campaigns that report triggers. The return value
        // reflects the campaigns row alone.
        if (camp.hasTriggers()) {
            deleteCampaignData(camp);
        }

        return rev != 0;
    }

    /**
     * Get all push messages of the given type
     *
     * @param type the message type
     * @return the messages, oldest first
     */
    public List<SdkInfo.InboxMessage> getPushMessagesByType(String type) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        String selection = "type = ? ";
        String[] selectionArgs = {String.valueOf(type)};
        // Oldest first, by the added_time that savePushMessage sets from Clock.now().
        String sortOrder = "added_time ASC";
        List<SdkInfo.InboxMessage> messages = new ArrayList<>();

        Cursor cursor = db.query("fa_push_message", PushMessageTable.COLUMNS, selection, selectionArgs, null, null, sortOrder, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Notification notification = cursorMapper.toPushMessage(cursor);
                    // Rows the mapper cannot turn into a Notification are skipped rather than
                    // added as null.
                    if (notification != null) {
                        messages.add(notification);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return messages;
    }

    /**
     * Delete the push messages with the given ids
     *
     * @param ids the message ids
     */
    public void deletePushMessages(String... ids) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        // One delete per id. Ids with no stored message delete nothing.
        for (String id : ids) {
            db.delete("fa_push_message", "id = ? ", new
                    String[]{String.valueOf(id)});
        }
    }

    /**
     * Set the state of the push messages with the given ids
     */
    public void updatePushMessageState(int state, String... ids) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("state", state);
        // One update per id. Ids with no stored message change nothing.
        for (String id : ids) {
            db.update("fa_push_message", values, "id = ? ", new String[]{String.valueOf(id)});
        }

    }

    /**
     * Insert push message in database
     *
     * @param notification the message to save
     */
    public void savePushMessage(Notification notification, String type) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", notification.getId());
        values.put("type", type);
        JSONObject json = InboxMessageJson.toJson(notification);
        // When the message cannot be converted to JSON, the data column is left unset.
        if (json != null) {
            values.put("data", json.toString());
        }
        values.put("added_time", Clock.now());
        // New messages start in state -1 until updatePushMessageState sets another value.
        values.put("state", -1);

        // insertOrThrow raises SQLException on failure instead of returning -1, so the caller
        // receives the exception.
        db.insertOrThrow("fa_push_message", null, values);

    }

    /**
     * Get push message
     *
     * @param id the message id
     */
    public Notification getPushMessage(String id) {
        Notification notification = null;
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        String selection = "id = ? ";
        String[] selectionArgs = {String.valueOf(id)};

        Cursor cursor = db.query("fa_push_message", PushMessageTable.COLUMNS, selection, selectionArgs, null, null, null);

        if (cursor != null) {
            try {
                // Only the first row with this id is mapped, and null is returned when none
                // exists.
                if (cursor.moveToNext()) {
                    notification = cursorMapper.toPushMessage(cursor);
                }
            } finally {
                cursor.close();
            }
        }

        return notification;
    }

    /**
     * Get the stored User Attributes, oldest first. The size of the list is limited to 450.
     */
    public List<AttributeValue> getUserAttributes() {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();

        String sortOrder = "attribute_added_time ASC";
        List<AttributeValue> attributes = new ArrayList<>();

        // At most the 450 oldest attributes are returned. Newer rows appear only once older ones
        // have been deleted.
        int limit = 450;

        Cursor cursor = db.query("user_attribute", UserAttributeTable.COLUMNS, null, null, null, null, sortOrder, String.valueOf(limit));
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    AttributeValue attr = new AttributeValue();
                    attr.setId(cursor.getString(cursor.getColumnIndex("customer_id")));
                    attr.setIdType(cursor.getString(cursor.getColumnIndex("customer_id_type")));
                    attr.setKey(cursor.getString(cursor.getColumnIndex("attribute_key")));
                    // Values come back as text whatever their original type. setTypeByName
                    // restores the recorded type name.
                    attr.setValue(cursor.getString(cursor.getColumnIndex("attribute_value")));
                    attr.setActionByName(cursor.getString(cursor.getColumnIndex("action_type")));
                    attr.setTypeByName(cursor.getString(cursor.getColumnIndex("attribute_type")));
                    attr.setTimestamp(cursor.getLong(cursor.getColumnIndex("attribute_added_time")));
                    attributes.add(attr);
                }
            } finally {
                cursor.close();
            }
        }

        return attributes;
    }

    /**
     * Delete the stored attributes with the same key, customer id and action
     */
    private void deleteDuplicateAttribute(AttributeValue value) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        String whereClause = "attribute_key = ? and  customer_id = ? and  action_type =  ?   ";
        // Every row matching key, customer id and action is removed, not just one.
        db.delete("user_attribute", whereClause, new String[]{value.getKey(), value.getId(), value.getActionValue()});
    }

    /**
     * Remove user Attributes
     *
     * @param attributes the attributes to remove
     */
    public void deleteUserAttributes(List<AttributeValue> attributes) {

        for (AttributeValue value : attributes) {
            deleteDuplicateAttribute(value);
        }
    }

    /**
     * Save user attributes to cache
     *
     * @param value the attribute to save
     */
    public void saveAttribute(AttributeValue value) {
        // Any failure is caught and only logged, including a constraint error from insertOrThrow
        // or a null type. The caller gets no return value or exception telling it the attribute
        // was not stored.
        try {
            logger.debug("Save Attributes  : " + value);
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("customer_id", value.getId());
            values.put("customer_id_type", value.getIdType());
            // Save null
            if (value.getValue() == null) {
                // An explicit null keeps SQL NULL. String.valueOf on a null object would otherwise
                // store the text "null".
                values.put("attribute_value", (String) null);
            } else {
                values.put("attribute_value", String.valueOf(value.getValue()));
            }

            values.put("attribute_type", value.getType().name());
            values.put("attribute_key", value.getKey());
            values.put("action_type", value.getActionValue());
            values.put("attribute_added_time", Clock.now());

            // Only non-set actions replace earlier rows with the same key, customer id and action.
            // Set actions are appended, so several rows for one key can coexist.
            if (!value.isSetAction()) {
                deleteDuplicateAttribute(value);
            }

            db.insertOrThrow("user_attribute", null, values);

        } catch (Throwable e) {
            logger.warning("Cannot save duplicate attributes" + value);
        }
    }

    /**
     * Delete all User Attribute
     */
    public synchronized void deleteAllUserAttributes() {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        // Removes all stored attributes for every customer.
        db.delete("user_attribute", null, null);
    }

    /**
     * Delete User Attributes by key and customer id
     */
    public void deleteUserAttributesByKey(String key, String customerId) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        String whereClause = "attribute_key = ? and  customer_id = ?   ";
        // Rows of every action type for this key and customer are removed.
        db.delete("user_attribute", whereClause, new String[]{key, customerId});
    }

    /**
     * Delete User Attributes by key, customer id and action
     */
    public void deleteUserAttributesByAction(String key, String customerId, AttributeAction action) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        String whereClause = "attribute_key = ? and  customer_id = ? and  action_type =  ?   ";
        db.delete("user_attribute", whereClause, new String[]{key, customerId, action.getValue()});

    }

    /**
     * Delete User Attribute by Value
     */
    public void deleteUserAttributeWithValue(String key, String customerId, AttributeAction action, String value) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        String whereClause = "attribute_key = ? and  customer_id = ? and  attribute_value = ? and  action_type =  ?   ";
        // The comparison is on the stored text as written by String.valueOf in saveAttribute. Rows
        // whose value is SQL NULL never match '='.
        db.delete("user_attribute", whereClause, new String[]{key, customerId, value, action.getValue()});

    }

    /**
     * Save the GDPR acknowledgement token to cache
     *
     * @return true if the request was inserted
     */
    public boolean saveGdprRequest(DataRequest request) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("token", request.getChecksum());
        values.put("type", request.getType().toString());
        values.put("date", request.getDate());
        values.put("identifier", request.getCustomerId());

        // SQLiteDatabase.insert reports failure as -1 instead of throwing.
        long id = db.insert("gdpr", null, values);
        if (id != -1) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Get the GDPR acknowledgement tokens from cache
     */
    public List<DataRequest> getGdprRequests() {
        List<DataRequest> gdprRequests = new ArrayList<>();
        String token;
        DataRequest.RequestType type;
        String identifier;
        String date;
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();

        Cursor cursor = db.query("gdpr", null, null, null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    token = cursor.getString(cursor.getColumnIndex("token"));
                    // Any stored type text other than the string form of ACCESS_DATA maps to
                    // DELETE_DATA.
                    type = cursor.getString(cursor.getColumnIndex("type"))
                            .equals(DataRequest.RequestType.ACCESS_DATA.toString()) ? DataRequest.RequestType.ACCESS_DATA : DataRequest.RequestType.DELETE_DATA;
                    date = cursor.getString(cursor.getColumnIndex("date"));
                    identifier = cursor.getString(cursor.getColumnIndex("identifier"));

                    gdprRequests.add(new DataRequest(identifier, date, token, type));
                }
            } finally {
                cursor.close();
            }
        }

        return gdprRequests;
    }

    /**
     * Delete a gdpr Request
     *
     * @param request the request to delete
     * @return true if a row was deleted
     */
    public boolean deleteGdprRequest(DataRequest request) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();

        // Requests are matched by token, which holds the checksum written by saveGdprRequest.
        int rev = db.delete("gdpr", "token=?", new String[]{String.valueOf(request.getChecksum())});

        return rev != 0;
    }

    /**
     * @return the database helper
     */
    public synchronized DatabaseHelper getDatabaseHelper() {
        // This is always the helper built in the constructor, and every method obtains its
        // database through it.
        return dbHelper;
    }

    /**
     * Update current app DataWallet Policy
     *
     * @return true if exactly one row was updated
     */
    public boolean updateDataWalletPolicy(String version, String policy) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("version", version);
        values.put("policy", policy);


        // With no where clause this updates every row of data_wallet. It returns true only when
        // the table holds exactly one row, and false on an empty table, which needs saveDataWallet
        // first.
        int rev = db.update("data_wallet", values, null, null);


        return rev == 1;
    }

    /**
     * Save current app DataWallet Policy
     */
    public void saveDataWallet(String version, String policy, boolean isRead) {
        // This inserts unconditionally. The getters read only the first row returned. A second row
        // would also be touched by the update methods and would make their == 1 check return
        // false.
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("version", version);
        values.put("policy", policy);
        values.put("isRead", isRead ? 1 : 0);
        db.insert("data_wallet", null, values);
    }

    /**
     * Get the Data wallet policy from cache
     *
     * @return the policy or null
     */
    public ConsentConfig getDataWalletPolicy() {
        ConsentConfig config = null;
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        String[] columns = {"policy"};
        Cursor cursor = db.query("data_wallet", columns, null, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Only the first row's policy is parsed. Malformed JSON is logged and yields
                    // null, as does an empty table.
                    JSONObject object = new JSONObject(new JSONTokener(cursor.getString(cursor.getColumnIndex(columns[0]))));
                    config = ConsentConfig.parse(object);
                }
            } catch (JSONException e) {
                logger.debug(e.toString());
            } finally {
                cursor.close();
            }
        }
        return config;
    }

    /**
     * Get the Data wallet version from cache
     *
     * @return A string or null version
     */
    public String getDataWalletVersion() {
        String version = null;
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        String[] columns = {"version"};
        Cursor cursor = db.query("data_wallet", columns, null, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // getColumnIndex returns -1 for a column the cursor lacks, and the version
                    // then stays null.
                    int index = cursor.getColumnIndex(columns[0]);
                    if (index != -1) {
                        version = cursor.getString(index);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return version;
    }

    /**
     * Get the Data wallet isRead from cache
     *
     * @return A Boolean isRead
     */
    public boolean getDataWalletIsRead() {
        boolean isRead = false;
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        String[] columns = {"isRead"};
        Cursor cursor = db.query("data_wallet", columns, null, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(columns[0]);
                    if (index != -1) {
                        isRead = cursor.getInt(index) == 1;
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return isRead;
    }

    /**
     * Store the data-wallet Read state in the database
     *
     * @param isRead the read state
     */
    public void updateDataWalletRead(boolean isRead) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isRead", isRead ? 1 : 0);

        db.update("data_wallet", values, null, null);
    }

    /**
     * Update the data-wallet version, policy and Read state in the database
     *
     * @return true if exactly one row was updated
     */
    public boolean updateDataWallet(String version, String policy, boolean isRead) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("version", version);
        values.put("policy", policy);
        values.put("isRead", isRead ? 1 : 0);
        int rev = db.update("data_wallet", values, null, null);

        return rev == 1;
    }

    /**
     * Update the country code in the database
     *
     * @param countryCode the country code
     */
    public boolean updateCountryCode(String countryCode) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("countryCode", countryCode);

        int rev = db.update("sessions", values, "countryCode IS NULL", null);

        return rev != 0;
    }

    /**
     * Get the in-app template campaigns that are neither ended nor viewed
     */
    public List<InAppTemplateCampaign> getInAppMessages() {

        List<InAppTemplateCampaign> results = new ArrayList<>();

        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        final Date date = new Date();
        String selection = "type  =  ? AND end_date >= ? AND viewed = 0";
        String[] selectionArgs = {"faiatemplate", Long.toString(date.getTime())};
        Cursor cursor = db.query("campaigns", CampaignTable.COLUMNS, selection, selectionArgs, null, null, BaseColumns._ID + " DESC");
        if (cursor != null) {
            try {
                // Unlike getActiveCampaigns, start_date is not checked here, so campaigns that
                // have not started yet are included. filterInAppTemplates narrows the list further.
                results = InAppTemplateCampaign.filterInAppTemplates(readCampaigns(cursor));
            } finally {
                cursor.close();
            }

        }

        return results;
    }
}
