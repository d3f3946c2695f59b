/*
 * Schedules one device-waking alarm that broadcasts the send action to FaSdkReceiver, which then
 * asks the request handler to run pending actions.
 */
package com.dorbevex.android.internal.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dorbevex.android.internal.listener.FaSdkReceiver;
import app.integration.util.Clock;

public class AlarmScheduler {

    public static void scheduleSendAlarm(final Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent sendIntent = new Intent(context, FaSdkReceiver.class);
        sendIntent.setAction("com.dorbevex.android.send");

        // FaSdkReceiver is a BroadcastReceiver, so the alarm has to broadcast the intent
        PendingIntent pendingSendIntent = PendingIntent.getBroadcast(context, 0, sendIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // RTC_WAKEUP reads the trigger as wall-clock milliseconds, so the added 300000 puts the
        // alarm five minutes after Clock.now().
        long triggerTime = Clock.now() + 300000L;

        // Without an alarm service nothing is scheduled, and the pending intent built above goes
        // unused.
        if (alarmManager == null) {
            return;
        }
        // FLAG_CANCEL_CURRENT cancelled any earlier pending intent for this action, so an older
        // alarm cannot deliver. From API 19 set is inexact, so delivery may come later than five
        // minutes.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingSendIntent);
    }

}
