/*
 * Posts a notification for each finished download it hears about. onReceive looks the download up
 * by id and, only if its status is successful, builds a big-picture notification whose tap opens
 * the file and whose action shares it. The path decides where the preview comes from: it is either
 * decoded from the file through decodeBitmap or taken from a matching image in the external cache
 * through findCachedBitmap. The download id doubles as the notification id and as the share
 * request code.
 */
package com.syvefen.receiver;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.syvefen.R;
import com.syvefen.util.MiscUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class DownloadImageReceiver extends BroadcastReceiver {

    private static final String logTag = DownloadImageReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        DownloadManager manager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);

        String action = intent.getAction();

        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // Defaults to 0 when the extra is missing; if the query then yields no row,
            // moveToFirst returns false and nothing is posted.
            long downloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = manager.query(query);
            if (cursor.moveToFirst()) {
                int columnIndex = cursor
                        .getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (DownloadManager.STATUS_SUCCESSFUL == cursor
                        .getInt(columnIndex)) {

                    // This is a URI string rather than a plain path, so it is parsed with
                    // Uri.parse wherever it is used.
                    String downloadPath = cursor
                            .getString(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                    Intent viewIntent = new Intent();

                    viewIntent.setAction(android.content.Intent.ACTION_VIEW);

                    Intent shareIntent = new Intent();

                    Bitmap bitmap = null;
                    String title = null;

                    // A substring test on the whole URI: .../Pictures/a.jpg and .../b.png take the
                    // image branch, while .../Movies/c.mp4 takes the video branch.
                    if (downloadPath.contains("Pictures") || downloadPath.contains(".png")) {
                        viewIntent.setDataAndType(Uri.parse(downloadPath), "image/*");

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        DisplayMetrics outMetrics = new DisplayMetrics();
                        display.getMetrics(outMetrics);
                        // The bounds are read first, so the sample size comes from the real width.
                        options.inJustDecodeBounds = true;
                        // With inJustDecodeBounds set, the decode returns no bitmap and only fills
                        // outWidth and outHeight in options.
                        decodeBitmap(context, Uri.parse(downloadPath), options);
                        options.inJustDecodeBounds = false;
                        MiscUtils.calculateInSampleSize(options, outMetrics.widthPixels);
                        // The sample size comes from the bounds just read and the display width in
                        // pixels.
                        options.inSampleSize = MiscUtils.calculateInSampleSize(options, outMetrics.widthPixels);
                        try {
                            bitmap = decodeBitmap(context, Uri.parse(downloadPath), options);
                        } catch (OutOfMemoryError ome) {
                            // Retries with a fixed sample size of 4, which decodes a quarter of
                            // the width and height, about one sixteenth of the pixels; an error on
                            // this retry leaves onReceive.
                            options.inSampleSize = 4;
                            bitmap = decodeBitmap(context, Uri.parse(downloadPath), options);
                        }
                        title = context.getString(R.string.download_image_completed);
                        shareIntent.setType("image/png");
                    } else {
                        viewIntent.setDataAndType(Uri.parse(downloadPath), "video/*");
                        // Videos are not decoded here; the preview is a cached image whose name
                        // matches the download, or null when none does.
                        bitmap = findCachedBitmap(context, downloadPath);
                        title = context.getString(R.string.download_video_completed);
                        shareIntent.setType("video/mp4");
                    }

                    // Every view intent shares request code 0, yet each keeps its own target
                    // because the data URI takes part in intent matching.
                    PendingIntent pIntent = PendingIntent
                            .getActivity(context, 0, viewIntent, 0);

                    shareIntent.setAction(android.content.Intent.ACTION_SEND);
                    shareIntent
                            .putExtra(Intent.EXTRA_STREAM, Uri.parse(downloadPath));

                    // The download's own request code, so an earlier notification keeps its file.
                    PendingIntent shareIntentPending = PendingIntent
                            .getActivity(context, (int) downloadId, shareIntent, 0);

                    Notification.Builder builder = new Notification.Builder(context);
                    builder.setSmallIcon(R.drawable.ic_photo_white_24dp)
                            .setContentIntent(pIntent)
                            .setContentTitle(title)
                            .setStyle(new Notification.BigPictureStyle().bigPicture(bitmap).setBigContentTitle(title))
                            .addAction(R.drawable.ic_share_grey600_24dp, context.getResources().getString(R.string.share), shareIntentPending);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Sets the Notification color for Lollipop+
                        builder.setColor(context.getResources().getColor(R.color.blue_imagine));
                    }

                    Notification notification = builder.build();

                    NotificationManager notificationManager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);

                    // Casting the long id to int gives one notification per download; a later
                    // broadcast with the same id replaces it.
                    int id = (int) downloadId;
                    notificationManager.notify(id, notification);
                }
            }
            cursor.close();
        }
    }

    /**
     * Reads through the ContentResolver, so both file and content URIs work. Returns null when the
     * file cannot be opened; OutOfMemoryError is declared so the caller can retry with a larger
     * sample size.
     */
    private Bitmap decodeBitmap(Context context, Uri uri, BitmapFactory.Options options) throws OutOfMemoryError{
        Bitmap bm = null;
        try {
            ContentResolver cr = context.getContentResolver();
            AssetFileDescriptor fileDescriptor =
                    cr.openAssetFileDescriptor(uri, "r");

            FileDescriptor fd = fileDescriptor.getFileDescriptor();
            bm = BitmapFactory.decodeFileDescriptor(fd, null, options);
            fileDescriptor.close();
        } catch (IOException ioe) {
            Log.d(logTag, ioe.getMessage());
        }
        return bm;
    }

    /**
     * Finds the cached bitmap of the downloaded video. This method iterates over the files in
     * the external cache and compares their names with the name of the downloaded file.
     */
    private Bitmap findCachedBitmap(Context context, String downloadPath) {
        Bitmap bm = null;

        File downloadedFile = new File(downloadPath);
        File[] files = context.getExternalCacheDir().listFiles();

        for (File cacheFile : files) {
            // Only .png is stripped from the download name, but both .png and .mp4 are stripped
            // from cache names: a download clip1.mp4 matches a cache file clip1.png because
            // clip1.mp4 contains clip1.
            String downloadFileName = downloadedFile.getName().replace(".png", "");
            String cacheFileName = cacheFile.getName().replace(".png", "").replace(".mp4", "");

            if (downloadFileName.contains(cacheFileName)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                try {
                    FileInputStream fileStream = new FileInputStream(cacheFile);
                    try {
                        // The first matching file in listFiles order wins; if that file cannot be
                        // opened, the error is logged and the loop moves on.
                        return BitmapFactory.decodeStream(fileStream,null,options);
                    } finally {
                        fileStream.close();
                    }
                } catch (IOException ex) {
                    Log.d(logTag, ex.getMessage());
                }
            }
        }

        return bm;
    }
}
