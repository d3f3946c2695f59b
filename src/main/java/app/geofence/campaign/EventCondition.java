/*
 * Represents one condition inside a trigger. It is parsed from JSON with a threshold, a comparison
 * operator and an optional tracked event, then tested by matches against the current area ids and
 * launch count. The count used for ordinary conditions is not read from JSON: it starts at 0 and
 * must be supplied through setCount before matches is called. getInAreaEvent and matches apply the
 * same test to decide what counts as a location condition.
 */
package app.geofence.campaign;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventCondition {
    /**
     * The observed count compared with threshold, used only for conditions that are neither
     * app-launch nor location ones.
     */
    private int count;
    private long conditionId;
    private TrackedEvent event;
    private String identifier;
    private ComparisonOperator operator;
    private int threshold;

    /**
     * threshold defaults to 1 when absent, and a missing operator becomes GREATER_THAN, so a bare
     * condition matches once count reaches 1.
     */
    public static EventCondition fromJson(JSONObject jSONObject) throws JSONException {
        EventCondition eventCondition = new EventCondition();
        eventCondition.setIdentifier(jSONObject.optString("identifier"));
        eventCondition.setThreshold(jSONObject.optInt("threshold", 1));
        eventCondition.setOperator(ComparisonOperator.fromSymbol(jSONObject.optString("operator")));
        JSONObject eventJson = jSONObject.optJSONObject("event");
        if (eventJson != null) {
            eventCondition.setEvent(TrackedEvent.fromJson(eventJson));
        }
        return eventCondition;
    }

    public static List<EventCondition> listFromJson(JSONArray jSONArray) throws JSONException {
        List<EventCondition> list = new ArrayList<>();
        for (int i = 0; i < jSONArray.length(); i++) {
            list.add(fromJson(jSONArray.getJSONObject(i)));
        }
        return list;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setConditionId(long conditionId) {
        this.conditionId = conditionId;
    }

    public void setEvent(TrackedEvent trackedEvent) {
        this.event = trackedEvent;
    }

    public void setOperator(ComparisonOperator comparisonOperator) {
        this.operator = comparisonOperator;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Precedence: app_launch_count compares launchCount with threshold for exact equality and ignores
     * operator and count. A location_event on an IsInArea event only checks areaIds for its detail
     * string. Everything else compares count with threshold.
     */
    public boolean matches(List<String> areaIds, int launchCount) {
        boolean matched = false;
        // Example: threshold 3 matches only when launchCount is exactly 3, whatever the operator.
        if (isAppLaunchCount()) {
            return this.threshold == launchCount;
        } else if ("location_event".equals(this.identifier) && this.event != null && this.event.isInAreaEvent()) {
            // areaIds must not be null on this path, since contains is called on it directly.
            return areaIds.contains(this.event.getDetailString());
        } else {

            ComparisonOperator comparisonOperator = this.operator;
            // Example: with count 2 and threshold 3, LESSER_THAN and STRICT_LESSER_THAN match,
            // while GREATER_THAN, STRICT_GREATER_THAN and EQUAL do not.
            switch (comparisonOperator) {
                case LESSER_THAN:
                    if (this.count <= this.threshold) {
                        matched = true;
                    }
                    break;
                case STRICT_LESSER_THAN:
                    if (this.count < this.threshold) {
                        matched = true;
                    }
                    break;
                case GREATER_THAN:
                    if (this.count >= this.threshold) {
                        matched = true;
                    }
                    break;
                case STRICT_GREATER_THAN:
                    if (this.count > this.threshold) {
                        matched = true;
                    }
                    break;
                // EQUAL lands here.
                default:
                    if (this.count == this.threshold) {
                        matched = true;
                    }
                    break;
            }
            return matched;
        }
    }

    public long getConditionId() {
        return this.conditionId;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public TrackedEvent getEvent() {
        return this.event;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    // The event only when this is a location condition on an "IsInArea" event, else null
    public TrackedEvent getInAreaEvent() {
        if ("location_event".equals(this.identifier) && this.event != null && this.event.isInAreaEvent()) {
            return this.event;
        }
        return null;
    }

    public ComparisonOperator getOperator() {
        return this.operator;
    }

    public int getThreshold() {
        return this.threshold;
    }

    public boolean isAppLaunchCount() {
        return "app_launch_count".equals(this.identifier);
    }

}
