/*
 * Groups event conditions under one boolean logic and evaluates them together: matches folds each
 * condition's result with BooleanLogic.combine, starting from the logic's identity. getFirstEvent
 * and isSingleAppLaunchTrigger inspect the condition list on behalf of CampaignRule. conditions
 * stays null when hasNonEmptyValue rejects events_conf, and both inspection methods then report no
 * result.
 */
package app.geofence.campaign;

import app.analytics.network.InboxMessageJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Trigger {

    private List<EventCondition> conditions;
    private long triggerId;
    /**
     * May be null when boolean_logic is absent or unknown; matches then uses OR.
     */
    private BooleanLogic booleanLogic;

    public static Trigger fromJson(JSONObject jSONObject) throws JSONException {
        Trigger trigger = new Trigger();
        trigger.setBooleanLogic(BooleanLogic.fromKey(jSONObject.optString("boolean_logic")));
        if (InboxMessageJson.hasNonEmptyValue(jSONObject, "events_conf")) {
            trigger.setConditions(EventCondition.listFromJson(jSONObject.getJSONArray("events_conf")));
        }
        return trigger;
    }

    public static List<Trigger> listFromJson(JSONArray jSONArray) throws JSONException {
        List<Trigger> list = new ArrayList<>();
        for (int i = 0; i < jSONArray.length(); i++) {
            list.add(fromJson(jSONArray.getJSONObject(i)));
        }
        return list;
    }

    public BooleanLogic getBooleanLogic() {
        return this.booleanLogic;
    }

    public void setTriggerId(long triggerId) {
        this.triggerId = triggerId;
    }

    public void setBooleanLogic(BooleanLogic booleanLogic) {
        this.booleanLogic = booleanLogic;
    }

    public void setConditions(List<EventCondition> list) {
        this.conditions = list;
    }

    /**
     * areaIds is searched for in-area detail strings and launchCount is compared with app-launch thresholds.
     * Every condition is evaluated with no short-circuit; e.g. AND over true, false gives
     * true&&true=true, then true&&false=false.
     */
    public boolean matches(List<String> areaIds, int launchCount) {
        BooleanLogic logic = this.booleanLogic;
        // This default is needed because calling getIdentity on a null logic would throw.
        if (logic == null) {
            logic = BooleanLogic.OR;
        }
        boolean identity = logic.getIdentity();
        // Null conditions return the identity: true for AND and false for OR or a null logic. An
        // empty list gives the same result, so an AND trigger with no conditions always matches.
        if (this.conditions == null) {
            return identity;
        }
        for (EventCondition eventCondition : this.conditions) {
            identity = logic.combine(identity, eventCondition.matches(areaIds, launchCount));
        }
        return identity;
    }

    public long getTriggerId() {
        return this.triggerId;
    }

    public List<EventCondition> getConditions() {
        return this.conditions;
    }

    /**
     * Keeps the first non-null in-area event; later conditions are still looped over but not
     * consulted.
     */
    public TrackedEvent getFirstEvent() {
        TrackedEvent event = null;
        if (this.conditions == null) {
            return event;
        }
        for (EventCondition eventCondition : this.conditions) {
            if (event != null) {
                continue;
            }
            event = eventCondition.getInAreaEvent();
        }
        return event;
    }

    public boolean isSingleAppLaunchTrigger() {
        return this.conditions != null && this.conditions.size() == 1 && this.conditions.get(0).isAppLaunchCount();
    }

}
