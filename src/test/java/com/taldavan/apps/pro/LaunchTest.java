/*
 * Walks main_activity through its page handling. It opens on the Clean page, and the files menu
 * item moves to page 2 and retitles the bar. The options menu marks the shown page with its "yes"
 * icon, and a drag that ends without leaving the last page wraps to page 0. Back is held while the
 * cleaner runs: this is checked on a busy activity through the snackbar's button, and on a fresh
 * idle one that finishes at once.
 */
package com.taldavan.apps.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

public class LaunchTest extends AppTest {

    @Test
    public void opensOnCleanPageSwitchesPagesAndBackWaitsForTheCleaner() throws Exception {
        install("com.example.a", 0, 1000, 5000, 1000000);
        main_activity activity = launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Clean", activity.getSupportActionBar().getTitle());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_fragment_files));
        idle(1000);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Large files", activity.getSupportActionBar().getTitle());
        // The selected page's icon is its "yes" one.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertEquals(R.drawable.c_yes, shadowOf(menu.findItem(R.id.menu_fragment_files).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.a_no, shadowOf(menu.findItem(R.id.menu_fragment_clean).getIcon()).getCreatedFromResId());

        // A drag past the last page that reaches no other page goes round to the first.
        Field field = ViewPager.class.getDeclaredField("mOnPageChangeListener");
        // The listener is read from ViewPager's private field, so getDeclaredField throws
        // NoSuchFieldException if the support library names that field differently.
        field.setAccessible(true);
        ViewPager.OnPageChangeListener listener = (ViewPager.OnPageChangeListener) field.get(pager);
        // DRAGGING followed straight away by IDLE, with no scroll between them, is a drag that
        // reached no other page.
        listener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
        listener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        idle(1000);
        assertEquals(0, pager.getCurrentItem());

        // While the cleaner runs, back only shows the snackbar, whose action finishes.
        activity.findViewById(R.id.btnClear).performClick();
        assertTrue(activity.isCleanerRunning());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // The path through content follows the stub SnackBar's layout, whose LinearLayout holds
        // the text at index 0 and the button at index 1.
        ViewGroup snackbar = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ((ViewGroup) snackbar.getChildAt(0)).getChildAt(1).performClick();
        assertTrue(activity.isFinishing());

        main_activity idleActivity = launch();
        assertFalse(idleActivity.isCleanerRunning());
        idleActivity.onBackPressed();
        assertTrue(idleActivity.isFinishing());
    }
}
