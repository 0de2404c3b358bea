/*
 * Gives entry points for the notification alarm. restart cancels the current alarm first, then
 * sends the broadcast carrying the start action.
 */
package com.syvefen.notification;

import android.content.Context;
import android.content.Intent;

public class NotificationStarter {
    public static void sendStartBroadcast(Context context) {
        context.sendBroadcast(new Intent("com.syvefen.NOTIFICATION_SERVICE_START"));
    }

    public static void cancelAlarm(Context context) {
        NotificationBootReceiver.cancelAlarm(context);
    }

    public static void restart(Context context) {
        cancelAlarm(context);
        sendStartBroadcast(context);
    }
}
