/*
 * After the device boots, schedules the repeating alarm that starts ReadRssService, and shows the
 * quick bar. setAlarm and cancelAlarm build identical PendingIntents, with the same request code
 * and the same service Intent, so a cancel matches the alarm that setAlarm registered.
 */
package com.telrebex.litemessenger.facebook.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telrebex.litemessenger.facebook.custome.Utils;
import com.telrebex.litemessenger.facebook.util.AppPreferences;

import java.util.Calendar;

public class BootDeviceBroadcastReceiver extends BroadcastReceiver {

   /**
    * The AlarmManager is cached in a static field on the first setAlarm call and reused after
    * that.
    */
   public static AlarmManager alarmMgr;

    public static final int requestCode = 1002;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("Light","receive boot complete");
        // Only the boot-completed action acts; any other broadcast delivered here is just logged.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            setAlarm(context);
            Utils.showQuickBar(context);
        }
    }

    public static void setAlarm(Context context){
        if(alarmMgr == null)
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent
                .getService(context, requestCode, new Intent(context, ReadRssService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // An inexact RTC_WAKEUP repeat whose first run is now, repeating at the sync interval from
        // preferences; FLAG_UPDATE_CURRENT reuses a matching PendingIntent instead of creating
        // another.
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AppPreferences.INSTANCE.getSyncInterval(), pendingIntent);
    }

    public static void cancelAlarm(Context context){
        PendingIntent pendingIntent = PendingIntent
                .getService(context, requestCode, new Intent(context, ReadRssService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // A fresh AlarmManager is fetched locally here, so cancelling works even when setAlarm
        // never ran in this process.
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pendingIntent);
    }

}
