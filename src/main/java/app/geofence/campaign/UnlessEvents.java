/*
 * Holds the events that cancel a rule, combined under an optional boolean logic. fromJson requires
 * an events array and marks every parsed event as negated.
 */
package app.geofence.campaign;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UnlessEvents {
    /**
     * Null when boolean_logic is absent or not a known key; no default is applied here.
     */
    private BooleanLogic booleanLogic;
    private List<TrackedEvent> events;
    private long id;

    public static UnlessEvents fromJson(JSONObject jSONObject) throws JSONException {
        UnlessEvents unlessEvents = new UnlessEvents();
        unlessEvents.setBooleanLogic(BooleanLogic.fromKey(jSONObject.optString("boolean_logic")));
        unlessEvents.setEvents(TrackedEvent.listFromJson(jSONObject.getJSONArray("events"), true));
        return unlessEvents;
    }

    public BooleanLogic getBooleanLogic() {
        return this.booleanLogic;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setBooleanLogic(BooleanLogic booleanLogic) {
        this.booleanLogic = booleanLogic;
    }

    public void setEvents(List<TrackedEvent> list) {
        this.events = list;
    }

    public long getId() {
        return this.id;
    }

    public List<TrackedEvent> getEvents() {
        return this.events;
    }


}
