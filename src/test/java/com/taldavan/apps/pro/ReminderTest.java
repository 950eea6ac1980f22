package com.taldavan.apps.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;

public class ReminderTest extends AppTest {

    /** The alarm set for ccService whose data is the given uri. */
    static ShadowAlarmManager.ScheduledAlarm alarm(Context context, String uri) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (uri.equals(shadowOf(alarm.operation).getSavedIntent().getDataString())) {
                return alarm;
            }
        }
        return null;
    }

    static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildIntentService(ccService.class, intent).create().handleIntent();
    }

    @Test
    public void alarmEveryTwoDaysNotifiesUnlessTheReminderIsOff() {
        long launchedAt = System.currentTimeMillis();
        main_activity activity = launch();
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(context, "cc://33");
        assertEquals(2 * AlarmManager.INTERVAL_DAY, alarm.interval);
        assertTrue(alarm.triggerAtTime >= launchedAt + 2 * AlarmManager.INTERVAL_DAY);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        fire(alarm);
        Notification notification = shadowOf(nm).getNotification(Utils.ALARM_ID_NOTIFY);
        assertNotNull(notification);
        assertEquals(main_activity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        nm.cancelAll();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        preference_activity screen = Robolectric.buildActivity(preference_activity.class, settings).setup().get();
        ((CheckBoxPreference) screen.findPreference(Utils.SP_REMINDER)).setChecked(false);
        fire(alarm);
        assertNull(shadowOf(nm).getNotification(Utils.ALARM_ID_NOTIFY));
    }

    @Test
    public void settingsItemOpensTheReminderSwitch() {
        main_activity activity = launch();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(preference_activity.class.getName(), settings.getComponent().getClassName());
        preference_activity screen = Robolectric.buildActivity(preference_activity.class, settings).setup().get();
        CheckBoxPreference reminder = (CheckBoxPreference) screen.findPreference(Utils.SP_REMINDER);
        assertEquals("Cleaning reminder", reminder.getTitle().toString());
        assertTrue(reminder.isChecked());
    }
}
