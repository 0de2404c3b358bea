/*
 * Checks the path from a boot broadcast to a posted notification. The test logs alice in on a
 * fresh replacement server and copies the session cookies into a saved, selected account. It also
 * sets a last notification time and turns notifications on. The boot broadcast must schedule an
 * alarm, and firing that alarm must start NotificationService, which the test then creates and
 * starts itself. It then idles until one notification is shown and checks its text, and that a tap
 * opens ReceiverActivity on the post's web link.
 */
package com.syvefen.notification;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import api.internal.Store;

import com.syvefen.TestSupport;
import com.syvefen.activity.ReceiverActivity;
import com.syvefen.model.Account;
import com.syvefen.util.AccountStore;
import com.syvefen.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;

import okhttp3.Cookie;
import replacement.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    @Test
    public void bootAlarmFetchesTheInboxAndNotifiesNewerActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.freshServer();
        TestSupport.logIn("alice", "wonderland1");
        // The account the web login stores: its session cookies; and a last run before the newest news.
        StringBuilder cookie = new StringBuilder();
        // Joins the cookies as name=value pairs, each ending in a semicolon. For example, cookies
        // a=1 and b=2 give "a=1;b=2;", the single string the Account keeps.
        for (Cookie c : Store.with(app).getCookies()) {
            cookie.append(c.name()).append('=').append(c.value()).append(';');
        }
        Account account = new Account("token", null, cookie.toString());
        account.selected = true;
        AccountStore.saveAccounts(app, Collections.singletonList(account));
        AccountStore.setLastNotificationTime(app, System.currentTimeMillis() / 1000 - 85000);
        AppPreferences.setNotificationsEnabled(app, true);

        // Only the broadcast is sent here. The idle lets its receiver run and set the alarm that
        // the next lines read back.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Fires the scheduled alarm's PendingIntent at once instead of waiting for its trigger
        // time.
        alarms.getNextScheduledAlarm().operation.send();
        TestSupport.idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        // Robolectric records a started service's Intent without running it, so the service is
        // built from that Intent and given one start command (flags 0, startId 1).
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The inbox fetch finishes later, so this idles up to 500 rounds and stops as soon as a
        // notification is posted. The assert below fails if none came.
        for (int i = 0; i < 500 && shadowOf(manager).size() == 0; i++) {
            TestSupport.idle();
        }
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("bob") && text.contains("good shot"));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ReceiverActivity.class.getName(), tap.getComponent().getClassName());
        // The link is the replacement server's base URL plus p/, the post code and a slash.
        assertEquals(ReplacementServer.shared().url() + "p/C2Z/", tap.getDataString());
    }
}
