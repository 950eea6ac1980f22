/*
 * Base class for the Robolectric tests. Before each test it makes AsyncTask work run synchronously
 * and registers the app's own package with empty stats. Subclasses call install to add fake
 * packages, start or launch to bring up main_activity, and idle to advance the paused main looper.
 * alarm and fire find a scheduled ccService alarm and run it by hand. Tests install before
 * launching, so the first scan sees the packages.
 */
package com.taldavan.apps.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.TimeUnit;

/** Sets up the device's installed packages and launches the app as its launcher would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application context;
    protected PackageManager pm;

    @Before
    public void setUpDevice() throws Exception {
        // AsyncTasks run at once on the calling thread; their results still come on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
        pm = context.getPackageManager();
        // Reads the app's own entry together with its components, so adding it again with stats
        // keeps them.
        PackageInfo own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES
                | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
        // The own package gets code and cache 0, so with the fixed data size it totals 1000 bytes.
        shadowOf(pm).addPackage(own, stats(own.packageName, 0, 0));
    }

    protected void install(String name, int flags, long installedAt, long codeSize, long cacheSize) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.firstInstallTime = installedAt;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        // FLAG_INSTALLED is always added. Flags such as FLAG_SYSTEM come from the caller.
        info.applicationInfo.flags = flags | ApplicationInfo.FLAG_INSTALLED;
        // Tests look for the label as "label of " followed by the package name.
        info.applicationInfo.nonLocalizedLabel = "label of " + name;
        shadowOf(pm).addPackage(info, stats(name, codeSize, cacheSize));
    }

    private PackageStats stats(String name, long codeSize, long cacheSize) {
        // Every package gets a green icon, set here while its stats are built.
        shadowOf(pm).setApplicationIcon(name, new ColorDrawable(Color.GREEN));
        PackageStats stats = new PackageStats(name);
        stats.codeSize = codeSize;
        // The data size is fixed at 1000 bytes for every package, so a total is code + 1000 +
        // cache. For example, code 5000 and cache 1000 give 7000.
        stats.dataSize = 1000;
        stats.cacheSize = cacheSize;
        return stats;
    }

    protected ActivityController<main_activity> start() {
        // Launches with the app's own launch intent. setup drives create, start, postCreate,
        // resume and visible.
        return Robolectric.buildActivity(main_activity.class,
                pm.getLaunchIntentForPackage(context.getPackageName())).setup();
    }

    protected main_activity launch() {
        return start().get();
    }

    protected static void idle(long millis) {
        // idleFor advances the paused looper's clock and runs every task due by then, delayed
        // posts included.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** The alarm set for ccService whose data is the given uri. */
    protected ShadowAlarmManager.ScheduledAlarm alarm(String uri) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Returns the first alarm whose PendingIntent data string equals uri, or null when none
        // matches.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (uri.equals(shadowOf(alarm.operation).getSavedIntent().getDataString())) {
                return alarm;
            }
        }
        return null;
    }

    protected static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // Runs the service's onHandleIntent on the test thread with the alarm's saved intent.
        Robolectric.buildIntentService(ccService.class, intent).create().handleIntent();
    }
}
