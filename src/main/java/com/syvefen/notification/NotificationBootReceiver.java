/*
 * Schedules a repeating wake-up alarm that broadcasts to NotificationServiceStartReceiver, and can
 * cancel it. Both methods build a PendingIntent with the same target and request code 100, which
 * lets cancelAlarm match the alarm that scheduleAlarm set.
 */
package com.syvefen.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.syvefen.util.AppPreferences;

public class NotificationBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any broadcast delivered here reschedules, but nothing is scheduled while notifications
        // are disabled.
        scheduleAlarm(context);
    }

    private void scheduleAlarm(Context context) {
        if (AppPreferences.areNotificationsEnabled(context)) {
            Intent intent = new Intent(context.getApplicationContext(), NotificationServiceStartReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 100, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Clears any alarm already held for this PendingIntent. The first trigger is now, and
            // the interval comes from preferences in milliseconds.
            alarmManager.cancel(pendingIntent);
            Log.d("NotificationService", "interval:" + AppPreferences.getNotificationInterval(context));
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AppPreferences.getNotificationInterval(context), pendingIntent);
        }
    }

    public static void cancelAlarm(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), NotificationServiceStartReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 100, intent, 0);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pIntent);
    }
}
