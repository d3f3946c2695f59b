/*
 * Keeps the platform geofencing client in step with the geofencing areas held by the trigger
 * store. reload refreshes the store's rules and syncs them: areas whose ids are not recorded as
 * loaded are registered with the client, and recorded ids that are no longer present are removed.
 * The loaded ids live in private shared preferences as one comma-joined string next to a storage
 * version. loadGeofenceIds and storeGeofenceIds are package-visible, and the listeners built here
 * receive this manager. Preferences older than the current version are cleared when the manager is
 * constructed.
 */
package app.geofence;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.campaign.Campaign;
import app.geofence.campaign.GeofencingArea;
import app.integration.util.Logger;
import app.storage.db.DataStore;
import d.g.a.a.trigger.TriggerManager;

import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeofenceManager {

    static final Logger logger = new Logger(GeofenceManager.class);
    /**
     * Storage version written with every save of the loaded ids; preferences with a lower version,
     * including none at all, which reads as 0, are wiped at construction.
     */
    private static final Integer CURRENT_VERSION = 1;
    private final Context context;
    private final TriggerManager geofenceStore;
    private final GeofencingClient geofencingClient;
    /**
     * One pending intent, created once, that the client fires for the transitions of every
     * geofence added here.
     */
    private final PendingIntent pendingIntent;
    private final DataStore dataStore;
    private final SharedPreferences prefs;

    /**
     * The client and pending intent are created before migrateStorage runs, so an outdated
     * loaded-id list is cleared before reload or reset can read it.
     */
    public GeofenceManager(Context context, TriggerManager geofenceStore, DataStore dataStore) {
        this.context = context;
        this.geofenceStore = geofenceStore;
        this.geofencingClient = LocationServices.getGeofencingClient(this.context);
        this.pendingIntent = FaSdkReceiver.createGeofencePendingIntent(this.context);
        this.dataStore = dataStore;

        this.prefs = this.context.getSharedPreferences("dorbevex_geofencing", Context.MODE_PRIVATE);
        this.migrateStorage();
    }

    // 1 = enter, 2 = exit, 3 = both transitions
    private int parseTransitionType(String areaId) {
        // The event name stored for the area chooses the transition and is compared ignoring case;
        // an unknown or missing name falls back to 3, which watches both entry and exit.
        String eventName = dataStore.getEventName(areaId);
        if ("EnterArea".equalsIgnoreCase(eventName)) {
            return Geofence.GEOFENCE_TRANSITION_ENTER;
        } else if ("ExitArea".equalsIgnoreCase(eventName)) {
            return Geofence.GEOFENCE_TRANSITION_EXIT;
        }

        return 3;
    }

    @SuppressLint("MissingPermission")
    private void addGeofences(List<GeofencingArea> geofencingAreas) {
        // Without fine location permission nothing is registered and the loaded-id list stays
        // unchanged, so the same areas are offered again on the next sync.
        if (!LocationTracker.hasPermission(this.context, "android.permission.ACCESS_FINE_LOCATION")) {
            logger.debug("Location permission is not granted. NorleNor SDK cannot create geofences.");
            return;
        }

        List<Geofence> geofenceList = new ArrayList<>();

        for (GeofencingArea area : geofencingAreas)
            geofenceList.add(area.toGeofence(this.parseTransitionType(area.getAreaId())));

        // An empty list returns before a request is built.
        if (geofenceList.isEmpty()) {
            return;
        }

        GeofencingRequest geofencingRequest = this.buildGeofencingRequest(geofenceList);
        // The call is asynchronous: the listeners run later with the outcome, and the success
        // listener gets the request so it knows which geofences were added.
        Task<Void> task = this.geofencingClient.addGeofences(geofencingRequest, this.pendingIntent);

        task.addOnSuccessListener(new GeofenceAddSuccessListener(this, geofencingRequest));
        task.addOnFailureListener(new GeofenceFailureListener(this));
    }

    private GeofencingRequest buildGeofencingRequest(List<Geofence> geofenceList) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.addGeofences(geofenceList);
        return builder.build();
    }

    /**
     * Diffs the given areas against the stored ids. For example, stored "a,b" and rules for a and
     * c lead to c being added and b being removed. A null list does nothing, and removals are
     * requested before additions.
     */
    private synchronized void syncGeofences(List<GeofencingArea> updateGeofencingRules) {
        if (updateGeofencingRules != null) {
            List<String> loadedGeofenceIds = this.loadGeofenceIds();
            List<String> currentGeofenceIds = new ArrayList<>();
            List<GeofencingArea> toAdd = new ArrayList<>();
            List<String> toRemove = new ArrayList<>();

            for (GeofencingArea geofence : updateGeofencingRules) {
                String geofenceId = geofence.getAreaId();

                currentGeofenceIds.add(geofenceId);

                if (!loadedGeofenceIds.contains(geofenceId)) {
                    toAdd.add(geofence);
                }
            }

            for (String geofenceId : loadedGeofenceIds) {
                if (!currentGeofenceIds.contains(geofenceId)) {
                    toRemove.add(geofenceId);
                }
            }

            if (!toRemove.isEmpty()) {
                this.removeGeofences(toRemove);
            }

            if (!toAdd.isEmpty()) {
                this.addGeofences(toAdd);
            }
        }
    }

    /**
     * Removal is asynchronous like addition. The success listener gets the ids, and the call can
     * arrive here from onGeofenceEvent with an empty list.
     */
    private void removeGeofences(List<String> geofenceIds) {
        Task<Void> task = this.geofencingClient.removeGeofences(geofenceIds);
        task.addOnSuccessListener(new GeofenceRemoveSuccessListener(this, geofenceIds));
        task.addOnFailureListener(new GeofenceRemoveFailureListener(this));
    }

    /**
     * commit writes synchronously and returns whether it succeeded; migrateStorage logs only on
     * success.
     */
    private boolean clearPrefs() {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.clear();

        return editor.commit();
    }

    /**
     * A missing key gives an empty list; otherwise the stored string is split on commas, so "a,b"
     * gives [a, b].
     */
    final List<String> loadGeofenceIds() {
        List<String> loadedGeofenceIds = new ArrayList<>();
        String geofenceIdsString = this.prefs.getString("LOADED_GEOFENCES", null);

        if (geofenceIdsString != null) {
            loadedGeofenceIds.addAll(Arrays.asList(geofenceIdsString.split(",")));
        }

        return loadedGeofenceIds;
    }

    @SuppressLint("CommitPrefEdits")
    final boolean storeGeofenceIds(List<String> geofenceIds) {
        String geofenceIdsString = TextUtils.join(",", geofenceIds);
        SharedPreferences.Editor editor = this.prefs.edit();

        editor.putString("LOADED_GEOFENCES", geofenceIdsString);
        editor.putInt("VERSION", GeofenceManager.CURRENT_VERSION);

        return editor.commit();
    }

    /**
     * A missing VERSION reads as 0, so preferences written before versioning are cleared once.
     */
    private void migrateStorage() {
        int version = this.prefs.getInt("VERSION", 0);

        if (version < CURRENT_VERSION) {
            if (this.clearPrefs())
                logger.debug("Migrated geofence data to version : " + CURRENT_VERSION);
        }
    }

    /**
     * Removes every area of the triggering campaign; when the campaign has no rules, removal is
     * still requested with an empty list.
     */
    public void onGeofenceEvent(Campaign campaign) {
        List<? extends GeofencingArea> triggerRules = campaign.getTriggerRules();
        List<String> geofenceIds = new ArrayList<>();

        if (triggerRules != null && !triggerRules.isEmpty()) {
            for (GeofencingArea geofence : triggerRules) {
                geofenceIds.add(geofence.getAreaId());
            }
        }

        this.removeGeofences(geofenceIds);
    }

    public void reload() {
        // The store must reload before getAllRules so that the sync works on the current rule set.
        this.geofenceStore.reloadRules();

        List<GeofencingArea> areas = this.geofenceStore.getAllRules();

        this.syncGeofences(areas);
    }

    /**
     * Clearing the preferences first makes every area look new, so reload asks to add all of them
     * again; ids that are already registered are not removed beforehand.
     */
    public void reset() {
        this.clearPrefs();
        this.reload();
    }
}
