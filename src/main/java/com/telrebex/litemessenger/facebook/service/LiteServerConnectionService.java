/*
 * Runs on the IntentService worker thread, one intent at a time. The action decides which
 * preference values join user_id in the form, and an unrecognised action returns before any
 * connection opens. Only the response code is read, with a 15-second limit for connecting and for
 * reading.
 */
package com.telrebex.litemessenger.facebook.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.telrebex.litemessenger.facebook.util.AppPreferences;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends each action, with the user's id, to the notification host in the settings as a form
 * POST to host/action. A 2xx answer to a registration sets its success flag; a failure leaves it
 * as it is, so the next launch tries again.
 */
public class LiteServerConnectionService extends IntentService {
    public static final String TAG = "LiteServerConnection";
    public static final String CREATE_LITE_NOTIFICATION = "create_lite_notification";
    public static final String UPDATE_UPGRADE_ACTIONS = "update_upgrade_actions";
    public static final String UPDATE_SETTINGS_ACTIONS = "update_settings_actions";
    public static final String UPDATE_TOKEN_ACTION = "update_token_action";

    public LiteServerConnectionService() {
        super("LiteServerConnectionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        AppPreferences preferences = AppPreferences.INSTANCE;
        // The Uri.Builder holds only a query, so getEncodedQuery later yields a percent-encoded
        // form body such as "user_id=…&upgraded=true".
        Uri.Builder form = new Uri.Builder().appendQueryParameter("user_id", preferences.getUSerID());
        if (CREATE_LITE_NOTIFICATION.equals(action)) {
            form.appendQueryParameter("user_name", preferences.getUSerName())
                    .appendQueryParameter("global_id", preferences.getGlobalId())
                    .appendQueryParameter("country_code", preferences.getCountryCode())
                    .appendQueryParameter("token", preferences.getFirebaseToken());
        } else if (UPDATE_UPGRADE_ACTIONS.equals(action)) {
            form.appendQueryParameter("upgraded", String.valueOf(preferences.isUpgraded()));
        } else if (UPDATE_SETTINGS_ACTIONS.equals(action)) {
            form.appendQueryParameter("notifications", String.valueOf(preferences.isGeneralNotificationEnable()))
                    .appendQueryParameter("message_notifications", String.valueOf(preferences.isMessageNotificationEnable()))
                    .appendQueryParameter("sync_interval", String.valueOf(preferences.getSyncInterval()));
        } else if (UPDATE_TOKEN_ACTION.equals(action)) {
            form.appendQueryParameter("token", preferences.getFirebaseToken());
        } else {
            // A null action also ends up here, because each equals check is called on the
            // constant.
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(preferences.getNotificationHost() + "/" + action).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.build().getEncodedQuery().getBytes("UTF-8"));
            }
            // getResponseCode waits for the answer. Only the status is used, and the response body
            // is never read.
            int status = connection.getResponseCode();
            connection.disconnect();
            // Integer division picks the class of the status: 204 gives 2 and counts as success,
            // while 301 or 404 gives 3 or 4 and is logged.
            if (status / 100 != 2) {
                Log.e(TAG, action + " answered " + status);
            } else if (CREATE_LITE_NOTIFICATION.equals(action)) {
                preferences.setRegisterLiteNotificationSucceed(true);
            } else if (UPDATE_UPGRADE_ACTIONS.equals(action)) {
                preferences.setRegisterUpgradedUserSucceed(true);
            }
        } catch (IOException e) {
            // Only IOException is caught, so an exception of any other type ends the intent
            // without this log.
            Log.e(TAG, action + " failed: " + e);
        }
    }
}
