/*
 * Tests the clean page on main_activity. It checks the total cache of the installed packages shown
 * after a scan, the count-down while clearing, a rescan in the middle of a clear, and that leaving
 * during a clear leaves no task queued on the main looper. Tests configured with
 * ShadowFreeingPackageManager get a success report from freeStorageAndNotify without any stats
 * changing.
 */
package com.taldavan.apps.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.IPackageDataObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.time.Duration;

public class CleanTest extends AppTest {

    /** Plays the system's part: reports on the main looper that the caches were freed. */
    @Implements(ApplicationPackageManager.class)
    public static class ShadowFreeingPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        protected void freeStorageAndNotify(long freeStorageSize, IPackageDataObserver observer) {
            // The report is posted rather than delivered at once, so it arrives later on the main
            // looper, like a report from another process.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    // A null package name and true for success.
                    observer.onRemoveCompleted(null, true);
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            });
        }
    }

    @Test
    public void scanCountsUpToTheTotalCacheAndRescanFindsNone() {
        // Caches of 1000000 and 500000 sum to 1500000 bytes. By 1024 twice that is about 1.43, yet
        // the page shows "1.5 MB", so this total is scaled by 1000, unlike the app sizes.
        install("com.example.a", 0, 1000, 5000, 1000000);
        install("com.example.b", 0, 2000, 5000, 500000);
        main_activity activity = launch();
        idle(1000);
        TextView tvPercentage = (TextView) activity.findViewById(R.id.tvPercentage);
        assertEquals("1.5 MB", tvPercentage.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llControls).getVisibility());
        assertFalse(activity.isCleanerRunning());

        // Reinstalling with zero cache means the next scan finds nothing to clean.
        install("com.example.a", 0, 1000, 5000, 0);
        install("com.example.b", 0, 2000, 5000, 0);
        activity.findViewById(R.id.btnReScan).performClick();
        // Still running right after the click: AsyncTasks run inline, but their results wait on
        // the main looper.
        assertTrue(activity.isCleanerRunning());
        idle(1000);
        assertEquals("Clean :)", tvPercentage.getText().toString());
        assertFalse(activity.isCleanerRunning());
    }

    @Test
    @Config(shadows = ShadowFreeingPackageManager.class)
    public void clearShrinksTheTotalUntilTheSystemHasReported() {
        install("com.example.a", 0, 1000, 5000, 1000000);
        main_activity activity = launch();
        idle(1000);
        View btnClear = activity.findViewById(R.id.btnClear);
        btnClear.performClick();
        // The clear button hides as soon as it is clicked.
        assertEquals(View.INVISIBLE, btnClear.getVisibility());
        TextView tvPercentage = (TextView) activity.findViewById(R.id.tvPercentage);
        idle(70);
        // After 70 ms the shown total has fallen below 1000000 bytes into kB, so the count-down
        // moves in small steps.
        assertTrue(tvPercentage.getText().toString().endsWith(" kB"));
        idle(5000);
        // Five seconds later the count-down has ended on the success message.
        assertEquals("Congratulations,\nCache cleared!", tvPercentage.getText().toString());
        assertFalse(activity.isCleanerRunning());
    }

    @Test
    @Config(shadows = ShadowFreeingPackageManager.class)
    public void rescanDuringTheClearEndsOnTheNewTotal() {
        install("com.example.a", 0, 1000, 5000, 1000000);
        main_activity activity = launch();
        idle(1000);
        activity.findViewById(R.id.btnClear).performClick();
        idle(1000);
        // The shadow frees nothing, so the cache is still 1000000 bytes. The rescan therefore ends
        // on "1.0 MB" instead of the success text.
        activity.findViewById(R.id.btnReScan).performClick();
        idle(5000);
        assertEquals("1.0 MB", ((TextView) activity.findViewById(R.id.tvPercentage)).getText().toString());
        assertFalse(activity.isCleanerRunning());
    }

    @Test
    @Config(shadows = ShadowFreeingPackageManager.class)
    public void leavingDuringTheClearStopsItsLoops() {
        install("com.example.a", 0, 1000, 5000, 1000000);
        ActivityController<main_activity> controller = start();
        idle(1000);
        controller.get().findViewById(R.id.btnClear).performClick();
        idle(70);
        // Pause, stop and destroy, in that order, as leaving the page would.
        controller.pause().stop().destroy();
        idle(10000);
        // Zero means no task remains scheduled on the main looper, so every delayed step of the
        // clear was removed.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
