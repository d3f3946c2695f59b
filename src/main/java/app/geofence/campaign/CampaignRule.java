/*
 * Holds one parsed campaign rule: its triggers, geofencing areas and unless-events, built by
 * fromJson through the list parsers of Trigger, GeofencingArea and UnlessEvents. The rule's first
 * in-area event comes from asking each trigger in order. Every-time eligibility depends on whether
 * the triggers reduce to a single app-launch-count condition. Sections that are not parsed stay
 * null, so getters other than getGeofencingAreasOrEmpty can return null.
 */
package app.geofence.campaign;

import app.analytics.network.InboxMessageJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignRule {
    private BooleanLogic booleanLogic;
    private boolean everyTime;
    private List<GeofencingArea> geofencingAreas;
    private long ruleId;
    private List<Trigger> triggers;
    private UnlessEvents unlessEvents;

    /**
     * every_time is required, and its absence throws JSONException. boolean_logic may map to null,
     * and each optional section is parsed only when hasNonEmptyValue accepts it.
     */
    public static CampaignRule fromJson(JSONObject jSONObject) throws JSONException {
        CampaignRule campaignRule = new CampaignRule();
        campaignRule.setEveryTime(jSONObject.getBoolean("every_time"));
        campaignRule.setBooleanLogic(BooleanLogic.fromKey(jSONObject.optString("boolean_logic")));
        if (InboxMessageJson.hasNonEmptyValue(jSONObject, "triggers")) {
            campaignRule.setTriggers(Trigger.listFromJson(jSONObject.getJSONArray("triggers")));
        }
        if (InboxMessageJson.hasNonEmptyValue(jSONObject, "geofencing_areas")) {
            campaignRule.setGeofencingAreas(GeofencingArea.listFromJson(jSONObject.getJSONArray("geofencing_areas")));
        }
        if (InboxMessageJson.hasNonEmptyValue(jSONObject, "unless_events")) {
            campaignRule.setUnlessEvents(UnlessEvents.fromJson(jSONObject.getJSONObject("unless_events")));
        }
        return campaignRule;
    }

    /**
     * True only for exactly one trigger that itself has exactly one app_launch_count condition.
     */
    private boolean hasOnlyAppLaunchTrigger() {
        return this.triggers != null && this.triggers.size() == 1 && this.triggers.get(0).isSingleAppLaunchTrigger();
    }

    /**
     * The null case returns a new list on each call, so items added to it are not kept on the
     * rule.
     */
    public List<GeofencingArea> getGeofencingAreasOrEmpty() {
        return this.geofencingAreas == null ? new ArrayList<>() : this.geofencingAreas;
    }

    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }

    public void setBooleanLogic(BooleanLogic booleanLogic) {
        this.booleanLogic = booleanLogic;
    }

    public void setUnlessEvents(UnlessEvents unlessEvents) {
        this.unlessEvents = unlessEvents;
    }

    public void setTriggers(List<Trigger> list) {
        this.triggers = list;
    }

    public void setEveryTime(boolean everyTime) {
        this.everyTime = everyTime;
    }

    public BooleanLogic getBooleanLogic() {
        return this.booleanLogic;
    }

    public void setGeofencingAreas(List<GeofencingArea> list) {
        this.geofencingAreas = list;
    }

    public List<Trigger> getTriggers() {
        return this.triggers;
    }

    public long getRuleId() {
        return this.ruleId;
    }

    public List<GeofencingArea> getGeofencingAreas() {
        return this.geofencingAreas;
    }

    /**
     * Returns the first non-null in-area event across triggers in order; once one is found, the
     * remaining triggers are skipped.
     */
    public TrackedEvent getFirstEvent() {
        TrackedEvent event = null;
        if (this.triggers == null) {
            return event;
        }
        for (Trigger trigger : this.triggers) {
            if (event != null) {
                continue;
            }
            event = trigger.getFirstEvent();
        }
        return event;
    }

    public UnlessEvents getUnlessEvents() {
        return this.unlessEvents;
    }

    /**
     * Example: every_time true with one trigger holding only an app_launch_count condition gives
     * false, while the same flag with a location condition gives true.
     */
    public boolean isEveryTimeEligible() {
        return this.everyTime && !hasOnlyAppLaunchTrigger();
    }
}
