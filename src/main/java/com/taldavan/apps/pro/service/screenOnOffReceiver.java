/*
 * Builds the same PendingIntent on every broadcast, then either cancels it or schedules it.
 * AlarmManager treats a matching PendingIntent as the same alarm, so a repeated screen-on replaces
 * the alarm instead of adding a second one.
 */
package com.taldavan.apps.pro.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.taldavan.apps.pro.Utils;
import com.taldavan.apps.pro.ccService;

/**
 * On start.monitor or screen-on, sets a repeating alarm that has ccService record the apps in the
 * foreground once a minute; on screen-off, cancels it.
 */
public class screenOnOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, ccService.class);
        // Action and data take part in PendingIntent matching, so the cancel finds this alarm.
        i.setData(Uri.parse(Utils.ALARM + Utils.ALARM_ID_SCAN));
        i.setAction(String.valueOf(Utils.ALARM_ID_SCAN));
        i.putExtra(Utils.ALARM, Utils.ALARM_ID_SCAN);
        // Flags 0 reuse an existing matching PendingIntent, which is what lets cancel find the
        // alarm set earlier.
        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            am.cancel(pi);
        } else {
            // RTC, not RTC_WAKEUP, so a sleeping device isn't woken for this alarm. The first run
            // is due at once, then every 60000 ms.
            am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 60 * 1000, pi);
        }
    }
}
