/*
 * Routes system boot and connectivity broadcasts, plus the SDK's own action strings, to the
 * matching component. Boot and reboot reset geofences and retry pending work, and the session
 * action closes the session. The send action and connectivity changes drive the request handler.
 * Geofence transitions become logged events, and the two notification actions go to the push
 * manager. Components arrive through run, and onReceive drops every intent until the dispatcher
 * reports the SDK initialised. The static helpers build explicit intents aimed at this class, so
 * pending intents made from them come back to onReceive.
 */
package com.dorbevex.android.internal.listener;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.dorbevex.android.internal.service.NetworkStateService;
import com.dorbevex.android.internal.service.RequestHandler;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import norlenor.config.AnalyticsConsumer;
import norlenor.config.AnalyticsDispatcher;
import com.dorbevex.config.SdkComponents;
import app.geofence.GeofenceManager;
import app.log.AnalyticsLog;
import app.analytics.network.NetworkUtils;
import app.push.notification.PushManager;
import app.session.SessionManager;
import app.integration.util.Logger;

import java.util.List;

public class FaSdkReceiver extends BroadcastReceiver implements AnalyticsConsumer {

    private final Logger logger = new Logger(FaSdkReceiver.class);

    private SessionManager sessionManager;
    /**
     * The receiver the network job registers on the application context; handleConnectivityChange
     * unregisters it on API 24 and later.
     */
    private BroadcastReceiver connectivityReceiver;
    private PushManager pushManager;
    private GeofenceManager geofenceManager;
    private RequestHandler requestHandler;

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every call,
     * updating its extras, so geofences registered earlier keep a matching target.
     */
    public static PendingIntent createGeofencePendingIntent(Context context) {
        Intent intent = createActionIntent(context, "com.dorbevex.android.geofencing");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Setting the class makes the intent explicit, so only this receiver gets it, and the action
     * selects the branch in onReceive.
     */
    public static Intent createActionIntent(Context context, String action) {
        Intent actionIntent = new Intent(context, FaSdkReceiver.class);
        actionIntent.setAction(action);
        return actionIntent;
    }

    /**
     * Logs one automatic event per triggering geofence, with its request id as the value; a null
     * event, an event with an error and any transition other than enter or exit are ignored.
     */
    private void handleGeofenceEvent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent != null && !geofencingEvent.hasError()) {
            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER
                    || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

                List<Geofence> triggered
                        = geofencingEvent.getTriggeringGeofences();


                for (Geofence geofence : triggered) {
                    // Only enter and exit reach this loop, so anything that is not EXIT is logged
                    // as entering.
                    String logName = geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT ?
                            "FALogNameUserExitedArea"
                            : "FALogNameUserEnteredArea";

                    sessionManager.logEventWithValue(
                            AnalyticsLog.LogType.AUTOMATIC,
                            logName,
                            geofence.getRequestId());
                }
            }
        }
    }

    /**
     * On API 24 and later it first drops the dynamically registered receiver. It then cancels the
     * pending-send alarm when offline, or asks for pending actions to run when online.
     */
    private void handleConnectivityChange(Context context) {
        String connectionType = NetworkUtils.getNetworkType(context);

        logger.debug("Connectivity changed");

        // Runs only when the network job recorded a registration; if unregisterReceiver throws,
        // the flag stays true because the reset below is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && NetworkStateService.isReceiverRegistered()) {
            try {
                context.unregisterReceiver(connectivityReceiver);
                NetworkStateService.setReceiverRegistered(false);
            } catch (Exception e) {
                logger.debug("No need to unregister receiver because the NetworkStateService wasn't activated.");
            }
        }

        // A null type or "none" in any letter case counts as offline, and any other string counts
        // as connected.
        boolean disconnected = (connectionType == null || connectionType.equalsIgnoreCase("none"));
        if (disconnected) {
            requestHandler.cancelExecutePendingAlarm();
        } else {
            requestHandler.requestExecutePendingActions();
        }
    }

    /**
     * getLocationSender supplies the push manager and getServiceManager the request handler.
     */
    @Override
    public void run(SdkComponents c) {
        this.sessionManager = c.getSessionManager();
        this.connectivityReceiver = c.getReceiver();
        this.pushManager = c.getLocationSender();
        this.geofenceManager = c.getGeofenceManager();
        this.requestHandler = c.getServiceManager();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents that arrive before initialisation are dropped, not queued for later.
        if (!AnalyticsDispatcher.whenInitialised(this)) {
            Log.d(FaSdkReceiver.class.getName(), "Acme SDK not initialized...");
            return;
        }

        String action = intent.getAction();

        // ACTION_REBOOT is compared ignoring case, BOOT_COMPLETED exactly.
        if (Intent.ACTION_REBOOT.equalsIgnoreCase(action)
                || Intent.ACTION_BOOT_COMPLETED.equals(action)) {

            geofenceManager.reset();
            requestHandler.requestExecutePendingActions();
            return;
        }

        if ("com.dorbevex.android.session".equalsIgnoreCase(action)) {
            sessionManager.closeSession();
            return;
        }

        // This branch has no return, so the checks below still run, but none of them can match
        // this action.
        if ("com.dorbevex.android.send".equalsIgnoreCase(action)) {
            requestHandler.requestExecutePendingActions();
        }

        if (ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(action)) {
            handleConnectivityChange(context);
            return;
        }

        if ("com.dorbevex.android.geofencing".equalsIgnoreCase(action)) {
            handleGeofenceEvent(intent);
            return;
        }

        if ("com.dorbevex.android.notification.content".equalsIgnoreCase(action)) {
            pushManager.onNotificationOpened(intent);
            return;
        }

        // Any other action passes every check and is ignored.
        if ("com.dorbevex.android.notification.locale".equalsIgnoreCase(action)) {
            pushManager.handleNotificationIntent(intent);
        }
    }
}
