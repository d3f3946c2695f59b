/*
 * Models a server-defined campaign and decides when it fires. The static factories turn a campaign
 * JSON object into the subclass that matches its type string, then fill the shared fields. They
 * also keep the whole object so toPayload can send it back. Once built, evaluateTriggers combines
 * each trigger's match against the areas that contain the user's location, while
 * isUnlessSatisfied, getEventConditions and getActions read blocking events and conditions from
 * the same CampaignRule. Instances cross process boundaries through writeToParcel and the Parcel
 * constructor, which subclasses extend by writing their own fields after these.
 */
package app.campaign;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import norlenor.inapp.AnalyticsEventListener;
import app.geofence.campaign.BooleanLogic;
import app.geofence.campaign.CampaignRule;
import app.geofence.campaign.EventCondition;
import app.geofence.campaign.GeofencingArea;
import app.geofence.campaign.TrackedEvent;
import app.geofence.campaign.Trigger;
import app.geofence.campaign.UnlessEvents;
import app.analytics.network.CampaignStorage;
import app.analytics.network.InboxMessageJson;
import app.notification.Notification;
import app.notification.NotificationItem;
import app.storage.db.DataStore;
import app.integration.util.DateFormatter;
import app.integration.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A campaign and its trigger rules.<br/>
 * When the campaign is created, we store its JsonObject so that it can be sent back
 * in its payload.
 */
public abstract class Campaign implements Parcelable, NotificationItem {
    private static final Logger log = new Logger(Campaign.class);
    /**
     * Row id given by the store through setDatabaseId; it stays 0 until then and is neither
     * parceled nor read from JSON.
     */
    private long databaseId;
    private String identifier;
    private String name;
    private Date startDate;
    private Date endDate;
    private Type type;
    private String content;
    /**
     * Viewed, triggered and canceled start false and change only through their setters; none of
     * the three is written to the parcel.
     */
    private boolean viewed;
    private boolean triggered;
    private boolean canceled;
    /**
     * Set by fromJson from whether triggers_conf held a non-empty value; hasTriggerConditions
     * looks at the parsed rule instead of this flag.
     */
    private boolean hasTriggers;
    private int delay;
    /**
     * The whole campaign JSON passed to fromJson, kept as the same JSONObject so toPayload can
     * hand it back as the notification data; it is null for campaigns not built through fromJson
     * or rebuilt from a parcel.
     */
    private JSONObject sourceJson;
    /**
     * Parsed rule holding triggers, boolean logic, geofencing areas and unless events. It is null
     * when the JSON had no usable triggers_conf, and then the evaluation methods below return
     * false, an empty list or null.
     */
    private CampaignRule triggers;
    public Campaign() {
    }
    /**
     * Reads in the exact order writeToParcel writes: identifier, content, delay, then the Type
     * constant name, which valueOf maps back and throws on if no constant has it. Name, dates,
     * flags and the source JSON are not in the parcel, so they come back as defaults.
     */
    Campaign(final Parcel in) {
        this.identifier = in.readString();
        this.content = in.readString();
        this.delay = in.readInt();
        this.type = Type.valueOf(in.readString());
    }

    /**
     * Tries each Type's aliases case-insensitively; for example "Automated_Rich" matches
     * IN_APP_URL and goes to InAppUrlCampaign.fromJson. Only the classic path receives the
     * listener. BANNER_VIEW and EMBEDDED_VIEW have no branch here, so they, like unknown strings,
     * are logged and give null.
     */
    public static Campaign create(final String identifier,
                                  final String typeString,
                                  final JSONObject content,
                                  final AnalyticsEventListener listener) throws JSONException {
        Campaign campaign = null;
        if (Type.CLASSIC.matches(typeString)) {
            campaign = ClassicCampaign.create(identifier, content, listener);
        } else if (Type.EVALUATION.matches(typeString)) {
            campaign = RatingCampaign.fromJson(identifier, content);
        } else if (Type.IN_APP_URL.matches(typeString)) {
            campaign = InAppUrlCampaign.fromJson(identifier, content);
        } else if (Type.LOCAL_NOTIFICATION.matches(typeString)) {
            campaign = LocalNotificationCampaign.fromJson(identifier, content);
        } else if (Type.IN_APP_TEMPLATE.matches(typeString)) {
            campaign = InAppTemplateCampaign.fromJson(identifier, content);
        } else {
            log.error("Unknown type : " + typeString);
        }
        return campaign;
    }

    /**
     * type, identifier and name are required, and getString throws JSONException when one is
     * missing. A missing contents object returns null, and so does an unsupported type. Start and
     * end dates prefer the start_instant and end_instant fields parsed by DateFormatter, and fall
     * back to start_date and end_date through InboxMessageJson.
     */
    public static Campaign fromJson(final JSONObject json,
                                    final AnalyticsEventListener listener) throws JSONException {
        final String type = json.getString("type");
        final String id = json.getString("identifier");
        final JSONObject content = json.optJSONObject("contents");
        if (content == null) {
            return null;
        }
        final Campaign campaign = create(id, type, content, listener);
        if (campaign == null) {
            return null;
        }
        // Stored before the remaining parsing so that toPayload returns the same object received
        // here.
        campaign.sourceJson = json;
        campaign.setName(json.getString("name"));
        final Date startDate = json.has("start_instant")
                ? DateFormatter.parse(json.getString("start_instant")) : InboxMessageJson.getDate(json, "start_date");
        campaign.setStartDate(startDate);
        final Date endDate = json.has("end_instant")
                ? DateFormatter.parse(json.getString("end_instant")) : InboxMessageJson.getDate(json, "end_date");
        campaign.setEndDate(endDate);
        // Content is the serialized form of the same contents object the subclass factory parsed
        // above.
        campaign.setContent(json.getJSONObject("contents").toString());
        // A missing delay becomes 0.
        campaign.setDelay(json.optInt("delay", 0));
        // triggers stays null unless triggers_conf has a non-empty value, and hasTriggers records
        // that same check.
        final boolean hasTriggers = InboxMessageJson.hasNonEmptyValue(json, "triggers_conf");
        if (hasTriggers) {
            campaign.setTriggers(CampaignRule.fromJson(json.optJSONObject("triggers_conf")));
        }
        campaign.setHasTriggers(hasTriggers);
        return campaign;
    }

    /**
     * Each value of the top-level object must itself be a campaign object; the keys are not used.
     * Entries that fromJson turns into null are dropped, but a JSONException from any entry aborts
     * the whole call.
     */
    public static List<Campaign> listFromJson(final JSONObject json,
                                              final AnalyticsEventListener listener) throws JSONException {
        final List<Campaign> ret = new ArrayList<>();
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final JSONObject campaignJson = json.getJSONObject(key);
            final Campaign campaign = fromJson(campaignJson, listener);
            if (campaign != null) {
                ret.add(campaign);
            }
        }
        return ret;
    }

    /**
     * Subclasses call this first and add their display fields on top, as ClassicCampaign does; a
     * campaign not created by fromJson gets null data here.
     */
    public Notification toPayload() {
        final Notification ret = new Notification();
        ret.setAction(getIdentifier());
        ret.setData(this.sourceJson);
        return ret;
    }

    public void setDelay(final int delay) {
        this.delay = delay;
    }

    public void setDatabaseId(final long databaseId) {
        this.databaseId = databaseId;
    }

    void setType(final Type type) {
        this.type = type;
    }

    public void setTriggers(final CampaignRule triggers) {
        this.triggers = triggers;
    }


    void setContent(final String content) {
        this.content = content;
    }

    public void setEndDate(final Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Check if event triggers the current campaign.<br>
     *
     * @param location  GPS location of the current user
     * @param eventName name of the event
     * @param launchCount number of app launches, compared with app_launch_count thresholds
     * @return true if triggers the campaign
     */
    public boolean evaluateTriggers(final Location location, final String eventName, final int launchCount) {
        // A missing rule or trigger list counts as not triggered. Otherwise the result starts from
        // the operator's identity and folds in each trigger's match, using OR when the rule gives
        // no logic, so an empty trigger list yields the identity value itself.
        if (this.triggers == null) {
            return false;
        }
        final List<Trigger> triggers = this.triggers.getTriggers();
        if (triggers == null) {
            return false;
        }

        BooleanLogic operator = this.triggers.getBooleanLogic();
        if (operator == null) {
            operator = BooleanLogic.OR;
        }
        boolean evaluation = operator.getIdentity();
        // Area matches are computed once for this location and event, and each trigger then checks
        // them together with the launch count.
        final List<String> geofencingAreas = this.getMatchingAreaNames(location, eventName);
        // AreaIds
        for (final Trigger trigger : triggers) {
            final boolean eval = trigger.matches(geofencingAreas, launchCount);
            evaluation = operator.combine(evaluation, eval);
        }
        return evaluation;
    }

    /**
     * Delete current campaign of the storage.
     *
     * @param dataStore The datastore
     * @return True if the campaign was effectively deleted, else false.
     */
    public boolean cancel(final DataStore dataStore) {
        // Returns false and changes nothing when dataStore is null. The separate template storage
        // is cleared only for IN_APP_TEMPLATE campaigns and only after the database delete
        // succeeds. The canceled flag is not touched here.
        boolean success = false;

        if (dataStore != null) {
            success = dataStore.deleteCampaign(this);

            if (success) {
                if (this.type.equals(Type.IN_APP_TEMPLATE)) {
                    CampaignStorage.deleteCampaign(this.identifier);
                }
                log.debug("Campaign " + this.identifier + " deleted. No longer on going.");
            }

        }

        return success;
    }

    /**
     * @return The geofencing areas of the campaign triggers
     */
    public List<? extends GeofencingArea> getTriggerRules() {
        // Returns a new empty list when there is no rule, so callers can iterate without a null
        // check.
        if (this.triggers == null) {
            return new ArrayList<>();
        }
        return this.triggers.getGeofencingAreasOrEmpty();
    }

    /**
     * Manually set the identifier
     *
     * @param identifier The campaign identifier
     */
    void setIdentifier(final String identifier) {
        this.identifier = identifier;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Set campaign as triggered
     */
    public void setTriggered(final boolean triggered) {
        this.triggered = triggered;
    }

    public void setViewed(final boolean viewed) {
        this.viewed = viewed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.identifier);
        dest.writeString(this.content);
        dest.writeInt(this.delay);
        // Writes the enum constant name, not an alias, because the Parcel constructor restores it
        // with Type.valueOf.
        dest.writeString(this.type.name());
    }

    public String getContent() {
        return this.content;
    }

    public long getDatabaseId() {
        return this.databaseId;
    }

    public int getDelay() {
        return this.delay;
    }

    public Date getEndDate() {
        return this.endDate;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public String getName() {
        return this.name;
    }

    public Date getStartDate() {
        return this.startDate;
    }

    public Type getType() {
        return this.type;
    }

    public CampaignRule getTriggers() {
        return this.triggers;
    }

    public boolean hasTriggers() {
        return this.hasTriggers;
    }

    public boolean isCanceled() {
        return this.canceled;
    }

    public boolean hasTriggerConditions() {
        // True only when a rule exists and reports every-time eligibility; the JSON presence
        // recorded in hasTriggers plays no part.
        return (this.triggers != null && this.triggers.isEveryTimeEligible());
    }

    public boolean isTriggered() {
        return this.triggered;
    }

    public boolean isViewed() {
        return this.viewed;
    }

    /**
     * Combines whether each unless event is required, using the unless events' boolean logic.<br>
     *
     * @return The combined value, or false if there are no unless events.
     */
    public boolean isUnlessSatisfied() {
        // No rule or no unless block gives false, while an unless block with a null event list
        // gives the operator's identity value. Each event adds its isRequired flag, folded with
        // the unless block's logic, which defaults to OR.
        if (this.triggers == null) {
            return false;
        }
        final UnlessEvents unless = this.triggers.getUnlessEvents();
        if (unless == null) {
            return false;
        }

        BooleanLogic operator = unless.getBooleanLogic();
        if (operator == null) {
            operator = BooleanLogic.OR;
        }
        boolean evaluation = operator.getIdentity();
        final List<TrackedEvent> events = unless.getEvents();
        if (events == null) {
            return evaluation;
        }
        for (final TrackedEvent e : events) {
            final boolean met = e.isRequired();
            evaluation = operator.combine(evaluation, met);
        }
        return evaluation;
    }

    /**
     * @return The conditions of all the triggers of the current campaign.
     */
    public List<EventCondition> getEventConditions() {
        final List<EventCondition> result = new ArrayList<>();
        if (this.triggers == null || this.triggers.getTriggers() == null) {
            return result;
        }
        // A rule or trigger list that is null gives the empty result above; condition lists that
        // are null are skipped.
        for (final Trigger t : this.triggers.getTriggers()) {
            final List<EventCondition> conditions = t.getConditions();
            if (conditions != null) {
                // Conditions are appended in trigger order, and duplicates across triggers are
                // kept.
                result.addAll(conditions);
            }

        }
        return result;
    }

    /**
     *
     * @return all the action that will prevent the message to be displayed
     */
    public List<TrackedEvent> getActions() {
        // Gives empty lists when there is no rule or unless block; otherwise it returns
        // getEvents() directly, so a null from it reaches the caller.
        if (triggers == null) {
            return new ArrayList<>();
        }
        final UnlessEvents unless = triggers.getUnlessEvents();
        if (unless == null) {
            return new ArrayList<>();
        }
        return unless.getEvents();
    }

    /**
     * Return the first trigger event. <br>
     *
     * @return First trigger for event.
     */
    public TrackedEvent getTriggerResult() {
        // Null when there is no rule; otherwise whatever the rule reports as its first event.
        return this.triggers != null ? this.triggers.getFirstEvent() : null;
    }

    /**
     * Check if the event triggers a rule inside current campaign.<br>
     *
     * @param location Current location.
     * @param event    Current event.
     * @return AreaIds of the areas whose radius contains the location, or an empty list.
     */
    public List<String> getMatchingAreaNames(final Location location, final String event) {
        // An area id is added only when the event name equals FALogNameUserEnteredArea, ignoring
        // case, and the Location.distanceTo result in metres is strictly below getRadius. Any
        // other event gives an empty list even inside an area. For example, with radius 100, a
        // distance of 80 adds the id and a distance of exactly 100 does not.
        final List<String> areaName = new ArrayList<>();

        if (location == null || this.triggers == null) {
            return areaName;
        }

        final List<GeofencingArea> rules = this.triggers.getGeofencingAreas();
        if (rules != null) {
            for (final GeofencingArea area : rules) {
                final float distance = location.distanceTo(area.toLocation());
                if ("FALogNameUserEnteredArea".equalsIgnoreCase(event) && (distance < area.getRadius())) {
                    areaName.add(area.getAreaId());
                }
            }
        }
        return areaName;
    }

    public void setHasTriggers(final boolean hasTriggers) {
        this.hasTriggers = hasTriggers;
    }

    public void setStartDate(final Date startDate) {
        this.startDate = startDate;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Campaign)) {
            return false;
        }

        final Campaign campaign = (Campaign) o;

        // Only the identifier decides equality and the hash, so two campaigns with the same
        // identifier are equal even if they are different subclasses or have different content.
        return this.identifier.equals(campaign.identifier);
    }

    @Override
    public int hashCode() {
        return this.identifier.hashCode();
    }

    @Override
    public String toString() {
        return "Campaign{" +
                "databaseId=" + this.databaseId +
                ", identifier='" + this.identifier + '\'' +
                ", name='" + this.name + '\'' +
                ", startDate=" + this.startDate +
                ", endDate=" + this.endDate +
                ", type=" + this.type +
                ", content='" + this.content + '\'' +
                ", isViewed=" + this.viewed + '\'' +
                ", isTriggered=" + this.triggered + '\'' +
                ", isCanceled=" + this.canceled + '\'' +
                ", delay=" + this.delay + '\'' + '}';
    }

    public void setCanceled(final boolean canceled) {
        this.canceled = canceled;
    }

    /**
     * Each constant lists the type strings that select it. The first alias is its primary name,
     * and four of the types also accept an automated_ prefixed form.
     */
    public enum Type {
        IN_APP_TEMPLATE("faiatemplate", "automated_faiatemplate"),
        CLASSIC("classic", "automated_classic"),
        IN_APP_URL("rich", "automated_rich"),
        EVALUATION("evaluation", "automated_evaluation"),
        LOCAL_NOTIFICATION("local_notif"),
        BANNER_VIEW("banner_view"),
        EMBEDDED_VIEW("embedded_view");

        private final String[] aliases;

        Type(final String... aliases) {
            this.aliases = aliases;
        }

        /**
         * Case-insensitive match against every alias; once one matches, the result stays true. A
         * null type never matches, because equalsIgnoreCase returns false for null.
         */
        boolean matches(final String type) {
            boolean ret = false;
            for (final String a : this.aliases) {
                if (ret || a.equalsIgnoreCase(type)) {
                    ret = true;
                }
            }
            return ret;
        }

        public String getPrimaryName() {
            return this.aliases[0];
        }
    }
}
