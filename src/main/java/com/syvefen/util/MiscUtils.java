/*
 * Collects stateless Android helpers used across the app: storage paths, unit and number
 * formatting, color and bitmap math, and intents for sharing, feedback, the store listing and the
 * clipboard. downloadMedia ties several of these together. It derives a file name from the media
 * URL and picks the pictures or movies folder. For videos it caches a thumbnail bitmap through
 * Glide before handing the request to the system DownloadManager.
 */
package com.syvefen.util;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v7.graphics.Palette;
import android.view.View;

import api.model.Image;
import api.model.Media;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.syvefen.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class MiscUtils {

    public static String getPicturesDirectory() {
        // Ends with a separator so callers can append a file name directly.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + File.separator + "Instagram" + File.separator;
    }

    public static String getMoviesDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                + File.separator + "Instagram" + File.separator;
    }

    public static int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Uses the system display density and truncates: 3 dp at density 2.625 is 7.875, returned
        // as 7.
        return (int)(dp * density);
    }

    public static boolean isNetworkAvailable(Context context) {
        boolean connected = false;
        // A null context reports no network instead of throwing.
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connected = cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
        }
        return connected;
    }

    public static int getStatusBarHeight() {
        int result = 0;
        // Looked up by name among framework resources; the result is 0 when no such identifier
        // exists.
        int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = Resources.getSystem().getDimensionPixelSize(resourceId);
        return result;
    }

    public static void openPlayStore(Context context, String packageName) {
        try {
            // The market scheme needs an installed store app; without one, the web listing opens
            // instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static String capitalize(String str) {
        // Uppercases the whole string in the default locale and keeps only its first char. An
        // empty string throws StringIndexOutOfBoundsException.
        return str.toUpperCase().charAt(0) + str.substring(1);
    }

    public static void shareMedia(Context context, Media media) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        String mediaType = media.mediaType == Media.MEDIA_TYPE_IMAGE ? context.getString(R.string.photo) : context.getString(R.string.video);
        // The share_text format receives the media kind first and the post URL second.
        String text = String.format(context.getString(R.string.share_text), mediaType, getMediaUrl(media));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static String formatNumber(int number) {
        // Formats with the locale's grouping, so 1234567 becomes "1,234,567" in an English locale.
        DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
        return format.format(number);
    }

    public static boolean isViewVisible(View view, View parent) {
        Rect scrollBounds = new Rect();
        view.getHitRect(scrollBounds);
        return parent.getLocalVisibleRect(scrollBounds);
    }

    public static int resolveColor(Palette palette, int fallback) {
        // The vibrant color is tried first. When that yields 0 or the fallback itself, the muted
        // color is tried, and a 0 result still ends as the fallback.
        int color = palette.getVibrantColor(fallback);
        if (color == 0 || color == fallback)
            color = palette.getMutedColor(fallback);
        return color != 0 ? color : fallback;
    }

    public static void sendFeedbackEmail(Context context, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // Device, OS and app version lead the body above a divider, so they arrive with every
        // message.
        String device = context.getString(R.string.device) + ": "
                + (Build.MANUFACTURER == null ? "" : Build.MANUFACTURER + " ")
                + (Build.MODEL == null ? "" : Build.MODEL + " ");
        device += "\n" + context.getString(R.string.android_version) + ": " + Build.VERSION.RELEASE;
        device += "\n" + context.getString(R.string.app_version) + ": " + getAppVersion(context);
        String mailSubject = "[" + context.getString(R.string.app_name) + "] ";
        if (subject != null) {
            mailSubject += subject;
        }
        String mailBody = device + "\n------------------------------------\n\n";
        if (body != null) {
            mailBody += body + "\n";
        }
        // Subject and body are URI-encoded because they contain spaces, brackets and newlines.
        intent.setData(Uri.parse("mailto:feedback@mail.example?subject=" + Uri.encode(mailSubject) + "&body=" + Uri.encode(mailBody)));
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static String getAppVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        String versionName = "";
        try {
            // An empty string is returned if the package lookup fails.
            versionName = manager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String toHexColor(int color) {
        // Drops the first two hex digits, which are the alpha byte when the string has eight
        // digits: 0xFF3366CC gives "ff3366cc", then "#3366CC".
        return "#" + Integer.toHexString(color).toUpperCase().substring(2);
    }

    public static void downloadMedia(final Context context, Media media) {
        final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        boolean video = MediaUtil.isVideo(media);
        final String thumbnailUrl = MediaUtil.getFirstImageUrl(media);
        final String downloadUrl = video ? MediaUtil.getFirstVideo(media).url : thumbnailUrl;
        String dir = video ? getMoviesDirectory() : getPicturesDirectory();

        Uri uri = Uri.parse(downloadUrl);
        final DownloadManager.Request request = new DownloadManager.Request(uri);
        // The file name is the last path segment without the query: ".../a/b.jpg?x=1" gives
        // "b.jpg".
        int paramIndex = downloadUrl.indexOf('?');
        if (paramIndex == -1)
            paramIndex = downloadUrl.length();
        final String filename = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1, paramIndex);
        // mkdir creates only the final folder, and its result is not checked.
        new File(dir).mkdir();
        String destination = dir + filename;
        request.setDestinationUri(Uri.fromFile(new File(destination)));
        // Lets the media scanner index the file once it is downloaded.
        request.allowScanningByMediaScanner();

        if (video) {
            // For video, the enqueue sits inside the thumbnail callback, so the download starts
            // only once Glide delivers the bitmap. A cache write failure is printed, and the
            // download still goes ahead.
            Glide.with(context).load(thumbnailUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                    try {
                        saveBitmapToCache(context, filename + ".png", bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Start the download after the bitmap is downloaded and stored in the cache
                    manager.enqueue(request);
                }
            });
        } else {
            manager.enqueue(request);
        }
    }

    private static Uri saveBitmapToCache(Context context, String filename,
                                         Bitmap bitmap) throws IOException {
        // Writes into the app's external cache directory. PNG is lossless, so the quality value of
        // 100 has no effect.
        File dir = context.getExternalCacheDir();
        File image = new File(dir, filename);
        OutputStream fOut = new FileOutputStream(image);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        fOut.flush();
        fOut.close();
        return Uri.fromFile(image);
    }

    public static void copyToClipboard(Context context, int labelResId, String content) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(context.getString(labelResId), content);
        clipboard.setPrimaryClip(clipData);
    }

    public static void setRoundedCorners(GradientDrawable shape, float topLeftRadius, float topRightRadius,
                                         float bottomRightRadius, float bottomLeftRadius) {
        // Each corner takes an x and a y radius, given pairwise clockwise from the top left, so
        // every corner here is circular.
        shape.setCornerRadii(new float[] {topLeftRadius, topLeftRadius, topRightRadius,
                        topRightRadius, bottomRightRadius, bottomRightRadius,
                        bottomLeftRadius, bottomLeftRadius});
    }

    /**
     * Doubles the sample size while half the width divided by it still exceeds the requested size;
     * only width is considered. Example: width 4000 and requested 500 give 2000/1 > 500, so 2;
     * then 2000/2 = 1000 > 500, so 4; then 2000/4 = 500 stops. The result 4 decodes to 1000 px.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int requestedSize) {
        final int originalSize = options.outWidth;
        int inSampleSize = 1;
        if (originalSize > requestedSize) {
            int halfSize = originalSize / 2;
            while ((halfSize / inSampleSize) > requestedSize) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static void setHeightFromAspect(View view, int width, Media media) {
        Image image = MediaUtil.getFirstImage(media);
        // Ratio of the first image's width to its height. A 1080x1350 image shown 540 wide gives
        // 0.8 and a height of 675, rounded up.
        float ratio = (float) image.width / image.height;
        float height = width / ratio;
        view.getLayoutParams().height = (int) Math.ceil(height);
    }

    public static String getMediaUrl(Media media) {
        // Builds the public post link from the media's short code.
        return "https://www.instagram.com/p/" + media.code;
    }

}
