/*
 * Evaluates campaigns against tracked events and locations, using an in-memory list that
 * reloadRules fills from the data store, so every other method finds nothing until it has run.
 * Each state change is written back through the store at once. Trigger and cancellation
 * transitions are also logged as automatic events. The launch count is read once at construction
 * and used in every trigger evaluation.
 */
package d.g.a.a.trigger;

import android.location.Location;

import com.dorbevex.config.SdkSettings;
import app.log.AnalyticsLog;
import app.campaign.Campaign;
import app.geofence.campaign.EventCondition;
import app.geofence.campaign.GeofencingArea;
import app.geofence.campaign.TrackedEvent;
import app.session.SessionManager;
import app.storage.db.DataStore;

import java.util.ArrayList;
import java.util.List;

public class TriggerManager {

    private final DataStore ruleStore;
    private final SessionManager tracker;
    private final List<Campaign> rules = new ArrayList<>();
    private final int launchCount;

    public TriggerManager(DataStore ruleStore, SessionManager tracker) {
        this.launchCount = SdkSettings.getLaunchCount();
        this.ruleStore = ruleStore;
        this.tracker = tracker;
    }

    /**
     * A matching action is marked required and persisted, and a repeat match writes the same state
     * again.
     */
    private void applyCondition(AnalyticsLog event, TrackedEvent rule, Location location) {
        if (rule != null && rule.matches(event, location)) {
            rule.setRequired(true);
            ruleStore.updateEventTriggered(rule);
        }
    }

    /**
     * Every matching event adds one to the condition's count and persists it, so a count of 2
     * becomes 3 after one more match.
     */
    private void applyCounter(AnalyticsLog event, EventCondition rule, Location location) {
        TrackedEvent incrementRule = rule.getEvent();
        if (incrementRule != null && incrementRule.matches(event, location)) {
            rule.setCount(rule.getCount() + 1);
            ruleStore.updateEventConfCount(rule);
        }
    }

    /**
     * Conditions come from every loaded campaign, triggered or not, so counters can advance before
     * a campaign triggers.
     */
    private List<EventCondition> getCounterRules()  {
        List<EventCondition> counterRules = new ArrayList<>();
        for (Campaign rule : rules) {
            List<EventCondition> rules = rule.getEventConditions();
            if (rules != null) {
                counterRules.addAll(rules);
            }
        }
        return counterRules;
    }

    /**
     * Only actions of campaigns already triggered are collected, so these conditions are checked
     * only after triggering.
     */
    private List<TrackedEvent> getConditionRules() {
        List<TrackedEvent> conditionRules = new ArrayList<>();
        for (Campaign rule : rules) {
            if (rule.isTriggered()) {
                List<TrackedEvent> rules = rule.getActions();
                if (rules != null) {
                    conditionRules.addAll(rules);
                }
            }
        }
        return conditionRules;
    }

    /**
     * Collects the trigger geofencing areas of every loaded campaign into one new list.
     */
    public List<GeofencingArea> getAllRules() {
        List<GeofencingArea> allFences = new ArrayList<>();
        for (Campaign rule : rules) {
            allFences.addAll(rule.getTriggerRules());
        }
        return allFences;
    }

    /**
     * Returns the campaigns whose triggers pass now, marking each triggered and not canceled and
     * persisting that status.
     */
    public List<Campaign> triggerRules(Location location, String areaIdentifier) {
        List<Campaign> triggered = new ArrayList<>();
        for (Campaign rule : this.rules) {
            boolean isTriggered = rule.isTriggered();
            // && binds tighter than ||. A campaign is skipped when it is already triggered and has
            // no trigger conditions, and otherwise whenever evaluateTriggers rejects it. A
            // triggered campaign whose conditions pass again is kept, but it logs only if it had
            // been canceled.
            if (isTriggered && !rule.hasTriggerConditions() ||
                    !rule.evaluateTriggers(location, areaIdentifier, launchCount)) {
                continue;
            }
            if (!isTriggered || rule.isCanceled()) {
                tracker.logEventWithValue(
                        AnalyticsLog.LogType.AUTOMATIC,
                        "FALogNameTriggersReached",
                        rule.getIdentifier());
            }
            rule.setTriggered(true);
            rule.setCanceled(false);
            ruleStore.updateCampaignStatus(rule);
            triggered.add(rule);
        }
        return triggered;
    }

    public void evaluateCounters(AnalyticsLog event, Location location) {
        if (event == null) {
            return;
        }
        List<EventCondition> rules = getCounterRules();
        for (EventCondition rule : rules) {
            applyCounter(event, rule, location);
        }
    }

    /**
     * Replaces the whole list with the store's active campaigns, so campaigns the store no longer
     * returns are dropped.
     */
    public synchronized void reloadRules() {
        List<Campaign> notLockedRules = ruleStore.getActiveCampaigns(true);
        if (!rules.isEmpty()) {
            rules.clear();
        }
        rules.addAll(notLockedRules);
    }

    public void evaluateConditions(AnalyticsLog event, Location location) {
        if (event == null) {
            return;
        }
        List<TrackedEvent> rules = getConditionRules();
        for (TrackedEvent rule : rules) {
            applyCondition(event, rule, location);
        }
    }

    /**
     * A triggered, not yet canceled campaign whose unless conditions are met is canceled,
     * persisted, logged and returned once. It can appear here again only after triggerRules resets
     * canceled to false.
     */
    public List<Campaign> getUnlockedRules() {
        List<Campaign> unlockerRules = new ArrayList<>();
        for (Campaign rule : rules) {
            if (rule.isTriggered()) {
                if (rule.isCanceled() || !rule.isUnlessSatisfied()) {
                    continue;
                }
                rule.setCanceled(true);
                ruleStore.updateCampaignStatus(rule);
                unlockerRules.add(rule);
                tracker.logEventWithValue(
                        AnalyticsLog.LogType.AUTOMATIC,
                        "FALogNameUnlessConditionsReached",
                        rule.getIdentifier());
            }
        }
        return unlockerRules;
    }
}
