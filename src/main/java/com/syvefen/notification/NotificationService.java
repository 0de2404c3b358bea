/*
 * Checks the inbox once per start and posts system notifications for items newer than the last
 * check. onStartCommand prepares a shared builder and starts an InboxFetcher with the service as
 * its callback. onFetched keeps only new items, groups them by item id and posts one notification
 * per group, using the first item's image, loaded by Glide, as the large icon. The last-check time
 * is kept in AccountStore as seconds.
 */
package com.syvefen.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.Glide;
import com.syvefen.R;
import com.syvefen.activity.ReceiverActivity;
import com.syvefen.notification.inbox.NotificationItem;
import com.syvefen.util.AccountStore;
import com.syvefen.util.AppPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationService extends Service implements InboxFetcher.FetchCallback {
    private static final String TAG = NotificationService.class.getSimpleName();
    /**
     * Every group's image callback shares this builder. Each callback sets the number, title,
     * text, intent, icon and style before building, so nothing from one group carries into the
     * next.
     */
    private NotificationCompat.Builder builder;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!AppPreferences.areNotificationsEnabled(getApplicationContext())) {
            // When notifications are off, the service ends at once without fetching.
            stopSelf();

            return Service.START_STICKY_COMPATIBILITY;
        }

        builder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_notification).setAutoCancel(true);

        Log.d(TAG, "notification service started");
        new InboxFetcher(getApplicationContext()).fetch(this);

        // The fetch runs asynchronously, so this returns before any result arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    private void showNotification(List<NotificationItem> items) {
        // Only the first item's image is loaded. The notification is built and posted only once
        // the bitmap is ready, so this group posts nothing if the load never completes.
        Glide.with(getApplicationContext())
                .load(items.get(0).getImageUrl())
                .asBitmap()
                .centerCrop()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation transition) {
                        builder.setLargeIcon(bitmap);

                        String message = items.get(0).getText().toString();
                        Intent intent = new Intent(getApplicationContext(), ReceiverActivity.class);
                        intent.setAction(Intent.ACTION_VIEW);

                        // A group of several items gets a count badge, a plural title chosen by
                        // the item count, the first item's text with "..." appended, and a generic
                        // link. A single item instead links to its own URL.
                        if (items.size() > 1) {
                            message = message.concat("...");
                            builder.setNumber(items.size());
                            intent.setData(Uri.parse("https://activity"));
                            builder.setContentTitle(getApplicationContext().getResources().getQuantityString(R.plurals.notification_new_activities, items.size(), items.size()));
                        } else {
                            intent.setData(Uri.parse(items.get(0).getLink()));
                            builder.setNumber(0);
                            builder.setContentTitle(getApplicationContext().getString(R.string.instagram));
                        }

                        builder.setContentText(message);

                        // The notification id is the request code, so a later group's generic link
                        // leaves the earlier notification's tap target in place.
                        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), items.get(0).getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        builder.setContentIntent(pendingIntent);

                        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                        for (NotificationItem item : items) {
                            inboxStyle.addLine(item.getText());
                        }
                        builder.setStyle(inboxStyle);

                        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        // Because the group's id is used, a later post with the same id replaces
                        // this notification instead of adding another.
                        notificationManager.notify(items.get(0).getId(), builder.build());
                    }
                });
    }

    /**
     * filter newer items from items
     *
     * @param items all items
     * @return newer items
     */
    private List<NotificationItem> filterNewer(List<NotificationItem> items) {
        // Timestamps are compared in seconds, since the stored mark is current millis divided by
        // 1000. For example, with lastNotified 1000, items at 999 and 1001 leave only the one at
        // 1001.
        long lastNotified = AccountStore.getLastNotificationTime(getApplicationContext());
        List<NotificationItem> newer = new ArrayList<>();

        if (lastNotified == 0) {  // ignore notifications on value is init, on service first start.
            AccountStore.setLastNotificationTime(getApplicationContext(), (int) (System.currentTimeMillis() / 1000));
        } else {
            for (NotificationItem item : items) {
                if (item.getTimestamp() > lastNotified) {
                    newer.add(item);
                }
            }
            // The mark moves to now after each check, so the next run compares against this run's
            // time.
            AccountStore.setLastNotificationTime(getApplicationContext(), (int) (System.currentTimeMillis() / 1000));
        }

        return newer;
    }

    /**
     * create hashmap of same item ids
     *
     * @param items for grouping
     * @return map of type <item id, items>
     */
    private HashMap<Integer, List<NotificationItem>> groupById(List<NotificationItem> items) {
        HashMap<Integer, List<NotificationItem>> grouped = new HashMap<>();
        for (NotificationItem item : items) {
            int id = item.getId();
            if (!grouped.containsKey(id)) {
                grouped.put(id, new ArrayList<NotificationItem>());
            }

            List<NotificationItem> newlist = grouped.get(id);
            newlist.add(item);
            grouped.put(id, newlist);
        }

        return grouped;
    }

    @Override
    public void onFetched(List<NotificationItem> list) {
        List<NotificationItem> newList = filterNewer(list);
        // The logged count covers all fetched items, before filtering.
        Log.d(TAG, "notification count: " + list.size());

        HashMap<Integer, List<NotificationItem>> grouped = groupById(newList);
        // HashMap iteration order is unspecified, so the groups are posted in no set order.
        for (Map.Entry<Integer, List<NotificationItem>> group : grouped.entrySet()) {
            showNotification(group.getValue());
        }

        // stopSelf runs as soon as the image loads are started, not after the notifications are
        // posted.
        stopSelf();
    }

    @Override
    public void onError() {
        // A failed fetch leaves the last-check time unchanged, since filterNewer never runs.
        stopSelf();
    }
}
