package com.telrebex.litemessenger.facebook.custome;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.telrebex.litemessenger.facebook.R;
import com.telrebex.litemessenger.facebook.activity.TutorialActivity;
import com.telrebex.litemessenger.facebook.util.AppPreferences;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    public static final int QUICK_BAR_NOTIFICATION_ID = 1000;
    // Log drops the end of a line longer than about 4000 characters, so longer text is cut up.
    private static final int LOG_CHUNK = 4000;

    /**
     * Set by FacebookLightApplication when the process starts.
     */
    public static Context applicationContext;

    /**
     * Runs the task on the thread pool, so it does not wait behind other tasks.
     */
    public static void executeAsyncTask(AsyncTask<Void, ?, ?> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * The download manager is usable unless its provider is missing or turned off.
     */
    public static boolean isDownloadManagerAvailable(Context context) {
        try {
            int state = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
            return state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The ongoing notification that opens the app, shown while the quick bar is enabled.
     */
    public static void showQuickBar(Context context) {
        if (!AppPreferences.INSTANCE.isQuickBarEnabled()) {
            return;
        }
        PendingIntent openApp = PendingIntent.getActivity(context, QUICK_BAR_NOTIFICATION_ID,
                new Intent(context, TutorialActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_ic_launcher_fbtext)
                .setContentTitle(context.getString(R.string.app_name))
                .setOngoing(true)
                .setContentIntent(openApp);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(QUICK_BAR_NOTIFICATION_ID, builder.build());
    }

    public static boolean isConnectToInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Group 1 of the first match of regex in text, or null when nothing matches.
     */
    public static String getTextBetween(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * The url's query names with their decoded values, or null when the url can't be read.
     */
    public static Map<String, String> getQueryParams(String url) {
        try {
            Map<String, String> params = new HashMap<>();
            String query = new URI(url).getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int equals = pair.indexOf('=');
                    String name = equals < 0 ? pair : pair.substring(0, equals);
                    String value = equals < 0 ? "" : pair.substring(equals + 1);
                    params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                }
            }
            return params;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The image at url, or null when it can't be fetched or decoded.
     */
    public static Bitmap getImage(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e("Utils", "getImage: " + e);
            return null;
        }
    }

    public static void logLoge(String tag, String text) {
        for (int start = 0; start < text.length(); start += LOG_CHUNK) {
            Log.e(tag, text.substring(start, Math.min(text.length(), start + LOG_CHUNK)));
        }
    }
}
