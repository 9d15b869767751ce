package com.telrebex.litemessenger.facebook;

import android.app.Application;

import com.telrebex.litemessenger.facebook.custome.Utils;
import com.telrebex.litemessenger.facebook.service.BootDeviceBroadcastReceiver;
import com.telrebex.litemessenger.facebook.util.AppPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide state shared by the screens and the background checks. The settings are loaded
 * and the check alarm scheduled when the process starts, not only after a reboot.
 */
public class FacebookLightApplication extends Application {
    public static boolean isDebugging = false;
    public static boolean isTutorialActivityRunning;
    public static boolean isShowAds;
    public static boolean mainActivityIsRunning;
    public static boolean isChatScreenOpening;
    public static int notificationCount;
    public static int messageCount;
    public static List<String> currentNotifNotifications = new ArrayList<>();
    public static Map<Integer, String> listShowingNotifNotifications = new HashMap<>();
    public static Map<Integer, String> listShowingMessagesNotifications = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        AppPreferences.load(this);
        Utils.applicationContext = this;
        BootDeviceBroadcastReceiver.setAlarm(this);
    }
}
