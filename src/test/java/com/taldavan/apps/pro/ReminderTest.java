/*
 * Checks the cleaning reminder: launching schedules an alarm that repeats every two days and posts
 * a notification that opens main_activity. Unticking the reminder in the settings screen stops
 * further notifications. openSettings reaches that screen the way a user does, through the menu
 * item, and builds the activity from the intent that was started.
 */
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

    /** Opens the settings screen through the menu's settings item. */
    private preference_activity openSettings(main_activity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        // getNextStartedActivity gives null when nothing was started, so a menu item that starts
        // no activity fails here with a NullPointerException.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(preference_activity.class.getName(), settings.getComponent().getClassName());
        return Robolectric.buildActivity(preference_activity.class, settings).setup().get();
    }

    @Test
    public void alarmEveryTwoDaysNotifiesUnlessTheReminderIsOff() {
        // The time is taken before launch, so the first trigger must lie at least two full days
        // after it.
        long launchedAt = System.currentTimeMillis();
        main_activity activity = launch();
        ShadowAlarmManager.ScheduledAlarm alarm = alarm("cc://33");
        assertEquals(2 * AlarmManager.INTERVAL_DAY, alarm.interval);
        assertTrue(alarm.triggerAtTime >= launchedAt + 2 * AlarmManager.INTERVAL_DAY);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        fire(alarm);
        Notification notification = shadowOf(nm).getNotification(Utils.ALARM_ID_NOTIFY);
        assertNotNull(notification);
        assertEquals(main_activity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Clearing the earlier notification means the last check sees only what the second firing
        // posts.
        nm.cancelAll();
        ((CheckBoxPreference) openSettings(activity).findPreference(Utils.SP_REMINDER)).setChecked(false);
        // setChecked(false) persists the preference, so this firing must see the reminder as off
        // and post nothing.
        fire(alarm);
        assertNull(shadowOf(nm).getNotification(Utils.ALARM_ID_NOTIFY));
    }

    @Test
    public void settingsItemOpensTheReminderSwitch() {
        main_activity activity = launch();
        CheckBoxPreference reminder = (CheckBoxPreference) openSettings(activity).findPreference(Utils.SP_REMINDER);
        assertEquals("Cleaning reminder", reminder.getTitle().toString());
        assertTrue(reminder.isChecked());
    }
}
