/*
 * Models an analytics event that a rule waits for or that cancels it; it is parsed from JSON and
 * checked against incoming AnalyticsLog entries by matches. Enter-area and exit-area events are
 * matched by their automatic log name and details alone. Every other event must agree in name,
 * type and, when set, detail string, and must then pass an area check against the attached
 * Campaign. The negated flag marks events built for unless lists, and campaign is attached
 * separately through setCampaign.
 */
package app.geofence.campaign;

import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.campaign.Campaign;
import app.log.AnalyticsLog;

public class TrackedEvent {

    /**
     * Set on every event parsed through listFromJson with negated true, as UnlessEvents does.
     */
    private boolean negated;

    private long eventId;

    /**
     * Stays null unless setCampaign is called; while it is null, the area check in matches never
     * excludes.
     */
    private Campaign campaign;

    private String detailString;

    private AnalyticsLog.LogType eventType;

    private String name;

    private boolean required;

    private String detailHash;

    /**
     * type and name are required. An absent detail_string becomes an empty string through
     * optString, and matches treats that as no detail filter.
     */
    public static TrackedEvent fromJson(JSONObject jSONObject) throws JSONException {
        TrackedEvent trackedEvent = new TrackedEvent();
        trackedEvent.setEventType(AnalyticsLog.LogType.fromOrdinal(jSONObject.getInt("type")));
        trackedEvent.setName(jSONObject.getString("name"));
        trackedEvent.setDetailString(jSONObject.optString("detail_string"));
        trackedEvent.setDetailHash(jSONObject.optString("detail_hash"));
        return trackedEvent;
    }

    public static List<TrackedEvent> listFromJson(JSONArray jSONArray, boolean negated) throws JSONException {
        List<TrackedEvent> list = new ArrayList<>();
        for (int i = 0; i < jSONArray.length(); i++) {
            TrackedEvent event = fromJson(jSONArray.getJSONObject(i));
            event.setNegated(negated);
            list.add(event);
        }
        return list;
    }

    // True when the campaign's trigger area is not among the areas matching the location
    private boolean isExcludedFromArea(Location location, String eventName) {
        // A missing campaign and a missing trigger result both count as not excluded.
        if (this.campaign != null) {

            TrackedEvent triggerEvent = this.campaign.getTriggerResult();
            if (triggerEvent != null) {
                return !this.campaign.getMatchingAreaNames(location, eventName).contains(triggerEvent.getDetailString());
            }
            return false;

        }
        return false;
    }

    public long getEventId() {
        return this.eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public void setCampaign(Campaign campaign) {
        this.campaign = campaign;
    }

    public void setEventType(AnalyticsLog.LogType type) {
        this.eventType = type;
    }

    public void setDetailString(String detailString) {
        this.detailString = detailString;
    }

    public void setNegated(boolean negated) {
        this.negated = negated;
    }

    public String getDetailString() {
        return this.detailString;
    }

    public void setDetailHash(String detailHash) {
        this.detailHash = detailHash;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getDetailHash() {
        return this.detailHash;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public AnalyticsLog.LogType getEventType() {
        return this.eventType;
    }

    public boolean isInAreaEvent() {
        return "IsInArea".equals(this.name);
    }

    public boolean isNegated() {
        return this.negated;
    }

    public boolean isRequired() {
        return this.required;
    }

    /**
     * name must be non-null because equalsIgnoreCase is called on it; fromJson ensures this
     * through getString.
     */
    public boolean matches(AnalyticsLog analyticsLog, Location location) {
        // This branch skips eventType and the area check. An EnterArea event with detail "A"
        // matches an automatic FALogNameUserEnteredArea log whose details print as "a".
        if (this.name.equalsIgnoreCase("EnterArea") && "FALogNameUserEnteredArea".equalsIgnoreCase(analyticsLog.getName()) && AnalyticsLog.LogType.AUTOMATIC == analyticsLog.getLogType()) {
            return analyticsLog.getDetails().toString().equalsIgnoreCase(this.detailString);
        } else if (this.name.equalsIgnoreCase("ExitArea") && "FALogNameUserExitedArea".equalsIgnoreCase(analyticsLog.getName()) && AnalyticsLog.LogType.AUTOMATIC == analyticsLog.getLogType()) {
            return analyticsLog.getDetails().toString().equalsIgnoreCase(this.detailString);
        } else if (!this.name.equalsIgnoreCase(analyticsLog.getName()) || this.eventType != analyticsLog.getLogType() || (!TextUtils.isEmpty(this.detailString) && !analyticsLog.getDetails().toString().equalsIgnoreCase(this.detailString))) {
            return false;
        } else {
            return !isExcludedFromArea(location, analyticsLog.getName());
        }
    }
}
