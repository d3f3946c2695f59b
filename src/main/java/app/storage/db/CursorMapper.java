/*
 * Turns the row at a Cursor's current position into a model object, with one method per table:
 * campaigns, events, event_conf, fa_push_message, geofencing_areas, triggers, triggers_confs and
 * unless_event. No method moves or closes the cursor, so the caller positions it first. Columns
 * are looked up by name, so the row's projection must include every column a method reads. Integer
 * flag columns become booleans through a > 0 test. Only the campaign and push message mappers can
 * return null, when their stored JSON text cannot be turned into an object; the others return a
 * new object built from the columns.
 */
package app.storage.db;

import android.database.Cursor;

import norlenor.inapp.AnalyticsEventListener;
import app.analytics.network.InboxMessageJson;
import app.notification.Notification;
import app.log.AnalyticsLog;
import app.campaign.Campaign;
import app.geofence.campaign.BooleanLogic;
import app.geofence.campaign.CampaignRule;
import app.geofence.campaign.ComparisonOperator;
import app.geofence.campaign.EventCondition;
import app.geofence.campaign.GeofencingArea;
import app.geofence.campaign.TrackedEvent;
import app.geofence.campaign.Trigger;
import app.geofence.campaign.UnlessEvents;
import app.integration.util.Logger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class CursorMapper {

    private static final Logger logger = new Logger(CursorMapper.class);

    /**
     * Parses the content column as JSON and passes it, with identifier and type, to
     * Campaign.create; the remaining columns are copied only onto a non-null result. Returns null
     * when content is not valid JSON, which is logged, or when create returns null, which is not
     * logged.
     */
    Campaign toCampaign(Cursor cursor, AnalyticsEventListener inAppListener) {
        String id = cursor.getString(cursor.getColumnIndex("identifier"));
        String type = cursor.getString(cursor.getColumnIndex("type"));
        String content = cursor.getString(cursor.getColumnIndex("content"));

        try {
            JSONObject json = new JSONObject(content);
            Campaign campaign = Campaign.create(id, type, json, inAppListener);
            if (campaign != null) {
                campaign.setDatabaseId(cursor.getInt(cursor.getColumnIndex("_id")));
                // Flags are stored as integers and any value above zero counts as true, so 1 gives
                // true and 0 gives false.
                campaign.setHasTriggers(cursor.getInt(cursor.getColumnIndex("has_trigger")) > 0);
                campaign.setName(cursor.getString(cursor.getColumnIndex("name")));
                // start_date and end_date hold epoch milliseconds and are turned straight into
                // Date objects.
                campaign.setStartDate(new Date(cursor.getLong(cursor.getColumnIndex("start_date"))));
                campaign.setEndDate(new Date(cursor.getLong(cursor.getColumnIndex("end_date"))));
                campaign.setViewed(cursor.getInt(cursor.getColumnIndex("viewed")) > 0);
                campaign.setTriggered(cursor.getInt(cursor.getColumnIndex("triggered")) > 0);
                campaign.setCanceled(cursor.getInt(cursor.getColumnIndex("canceled")) > 0);
                campaign.setDelay(cursor.getInt(cursor.getColumnIndex("in_app_delay")));
                return campaign;
            }
        }
        catch (JSONException e) {
            logger.error("Unable to getCampaign");
        }


        return null;
    }

    /**
     * Maps an events row, where column and setter names differ: is_unless_event sets negated and
     * unless_event_triggered sets required. The integer type column is an ordinal that
     * LogType.fromOrdinal turns into a log type; event_conf_identifier and campaign_identifier are
     * not read.
     */
    TrackedEvent toEvent(Cursor cursor) {

        TrackedEvent trackedEvent = new TrackedEvent();

        trackedEvent.setEventId(cursor.getInt(cursor.getColumnIndex("_id")));
        trackedEvent.setName(cursor.getString(cursor.getColumnIndex("name")));
        trackedEvent.setNegated(cursor.getInt(cursor.getColumnIndex("is_unless_event")) > 0);
        trackedEvent.setEventType(AnalyticsLog.LogType.fromOrdinal(cursor.getInt(cursor.getColumnIndex("type"))));
        trackedEvent.setDetailString(cursor.getString(cursor.getColumnIndex("detail_string")));
        trackedEvent.setDetailHash(cursor.getString(cursor.getColumnIndex("detail_hash")));
        trackedEvent.setRequired(cursor.getInt(cursor.getColumnIndex("unless_event_triggered")) > 0);

        return trackedEvent;
    }

    /**
     * Maps an event_conf row into an EventCondition, turning the operator text into a
     * ComparisonOperator through fromSymbol; trigger_identifier and campaign_identifier stay
     * unread.
     */
    EventCondition toEventConfig(Cursor cursor) {

        EventCondition eventCondition = new EventCondition();

        eventCondition.setConditionId(cursor.getInt(cursor.getColumnIndex("_id")));
        eventCondition.setIdentifier(cursor.getString(cursor.getColumnIndex("identifier")));
        eventCondition.setThreshold(cursor.getInt(cursor.getColumnIndex("threshold")));
        eventCondition.setCount(cursor.getInt(cursor.getColumnIndex("count")));
        eventCondition.setOperator(ComparisonOperator.fromSymbol(cursor.getString(cursor.getColumnIndex("operator"))));

        return eventCondition;
    }

    /**
     * Maps a fa_push_message row by parsing the data column as JSON into a Notification, then
     * setting its date, id and silent flag from the other columns.
     */
    Notification toPushMessage(Cursor cursor) {
        String data = cursor.getString(cursor.getColumnIndex("data"));
        String id = cursor.getString(cursor.getColumnIndex("id"));
        // added_time is read as a number of epoch milliseconds.
        long addedTime = cursor.getLong(cursor.getColumnIndex("added_time"));
        long state  = cursor.getLong(cursor.getColumnIndex("state"));
        // A state of 0 marks the message silent; any other value, such as 1, marks it not silent.
        boolean isSilent = (state == 0);

        Notification notification;
        try {
            JSONObject jsonObject = new JSONObject(data);

            notification = InboxMessageJson.parseInboxMessage(jsonObject);
            if(notification != null) {
                notification.setDate(new Date(addedTime));
                notification.setId(id);
                notification.setSilent(isSilent);
            }
            // Still null when parseInboxMessage returns null for this JSON.
            return notification;
        }
        catch (Exception e) {
            // Any exception, not only JSONException, is printed and yields null, so a failure
            // inside parseInboxMessage also ends here.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps a geofencing_areas row; latitude and longitude are read with getFloat, and
     * trigger_conf_identifier and campaign_identifier are not read.
     */
    GeofencingArea toGeofenceArea(Cursor cursor) {

        GeofencingArea geofencingArea = new GeofencingArea();
        geofencingArea.setGeofenceId(cursor.getInt(cursor.getColumnIndex("_id")));
        geofencingArea.setAreaId(cursor.getString(cursor.getColumnIndex("area_id")));
        geofencingArea.setLongitude(cursor.getFloat(cursor.getColumnIndex("longitude")));
        geofencingArea.setLatitude(cursor.getFloat(cursor.getColumnIndex("latitude")));
        geofencingArea.setRadius(cursor.getInt(cursor.getColumnIndex("radius")));
        return geofencingArea;
    }

    /**
     * Maps a triggers row using only _id and boolean_logic, whose text key goes through
     * BooleanLogic.fromKey; app_launch_count and both identifier columns are left out.
     */
    Trigger toTrigger(Cursor cursor) {

        Trigger trigger = new Trigger();
        int triggerId = cursor.getInt(cursor.getColumnIndex("_id"));
        trigger.setTriggerId(triggerId);
        String booleanLogic = cursor.getString(cursor.getColumnIndex("boolean_logic"));
        trigger.setBooleanLogic(BooleanLogic.fromKey(booleanLogic));
        return trigger;
    }

    /**
     * Maps a triggers_confs row into a CampaignRule with its boolean logic key and every_time
     * flag; campaign_identifier is not read.
     */
    CampaignRule toTriggerConfig(Cursor cursor) {
        CampaignRule campaignRule = new CampaignRule();
        campaignRule.setRuleId(cursor.getInt(cursor.getColumnIndex("_id")));
        campaignRule.setBooleanLogic(BooleanLogic.fromKey(cursor.getString(cursor.getColumnIndex("boolean_logic"))));
        campaignRule.setEveryTime(cursor.getInt(cursor.getColumnIndex("every_time"))>0);
        return campaignRule;
    }

    /**
     * Maps an unless_event row to its id and boolean logic only.
     */
    UnlessEvents toUnlessEvents(Cursor cursor) {

        UnlessEvents unlessEventTriggerConf = new UnlessEvents();
        unlessEventTriggerConf.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        String boolLogic = cursor.getString(cursor.getColumnIndex("boolean_logic"));
        BooleanLogic logic = BooleanLogic.fromKey(boolLogic);
        unlessEventTriggerConf.setBooleanLogic(logic);
        return unlessEventTriggerConf;
    }
}
