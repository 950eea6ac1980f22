/*
 * Tests the apps page. Setup installs two user packages and one system package with set install
 * times and sizes, launches, waits for the first scan, then opens the apps page through its menu
 * item. The tests check what the database stores, the list's rows and text, the sort spinner
 * reversing on a repeated pick, and the tap dialog's uninstall and details actions, including the
 * resync after returning from an uninstall.
 */
package com.taldavan.apps.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavan.apps.pro.db.DatabaseHelper;
import com.taldavan.apps.pro.model.App;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

public class AppsTest extends AppTest {
    private main_activity activity;
    private ListView lvApps;

    @Before
    public void launchOnAppsPage() {
        long now = System.currentTimeMillis();
        // Three days back is 3 × 86400000 ms, shown as "3 days ago". Code 5000 plus cache 1000
        // plus the fixed 1000 data give 7000 bytes.
        install("com.example.a", 0, now - 3 * 86400000L, 5000, 1000);
        // One hour old, with 2000000 code bytes, making it the largest at 2001000.
        install("com.example.b", 0, now - 3600000L, 2000000, 0);
        // FLAG_SYSTEM keeps this package out of the stored apps.
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM, now, 5000, 0);
        activity = launch();
        // Lets the launch scan finish before switching pages.
        idle(1000);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_fragment_apps));
        idle(1000);
        lvApps = (ListView) activity.findViewById(R.id.lvApps);
    }

    private String pname(int position) {
        return ((App) lvApps.getAdapter().getItem(position)).getPname();
    }

    @Test
    public void listsTheStoredUserApps() {
        Map<String, Long> sizes = new HashMap<String, Long>();
        for (App app : new DatabaseHelper(context).getAllApps()) {
            sizes.put(app.getPname(), app.getSize());
        }
        // Code + data + cache; the system package is left out.
        assertEquals(Map.of(context.getPackageName(), 1000L, "com.example.a", 7000L,
                "com.example.b", 2001000L), sizes);

        assertEquals("Apps", activity.getSupportActionBar().getTitle());
        assertEquals(3, lvApps.getAdapter().getCount());
        assertEquals("com.example.a", pname(1));
        TextView name = (TextView) lvApps.getChildAt(1).findViewById(R.id.tvAppName);
        TextView details = (TextView) lvApps.getChildAt(1).findViewById(R.id.tvDetails);
        assertEquals("label of com.example.a", name.getText().toString());
        // "6.8 KB" is 7000 / 1024 ≈ 6.84, so app sizes are shown in units of 1024. "no data"
        // stands for a last use of 0.
        assertEquals("Installed 3 days ago | last used no data | size 6.8 KB", details.getText().toString());
    }

    @Test
    public void sortsBySizeAndReversesOnTheSamePick() {
        Spinner spnSort = (Spinner) activity.findViewById(R.id.spnSort);
        // Position 2 sorts by size. Ascending puts the own package (1000) first and b (2001000)
        // last.
        spnSort.setSelection(2);
        idle(100);
        assertEquals(context.getPackageName(), pname(0));
        assertEquals("com.example.b", pname(2));
        // Picking the same position again must reach the listener, and the page then reverses the
        // order.
        spnSort.setSelection(2);
        idle(100);
        assertEquals("com.example.b", pname(0));
        assertEquals(context.getPackageName(), pname(2));
    }

    @Test
    public void tapOffersUninstallAndDetailsAndResyncsOnReturn() {
        // Taps b, the row at position 2 in setup's order.
        lvApps.performItemClick(lvApps.getChildAt(2), 2, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.b", uninstall.getDataString());

        // The package is removed before the result comes back, so the resync finds it gone.
        shadowOf(pm).removePackage("com.example.b");
        shadowOf(activity).receiveResult(uninstall, Activity.RESULT_OK, null);
        idle(1000);
        assertEquals(2, lvApps.getAdapter().getCount());
        // Both the list and the table drop to 2, so the resync deletes the stored row as well.
        assertEquals(2, new DatabaseHelper(context).getAllApps().size());

        lvApps.performItemClick(lvApps.getChildAt(1), 1, 0);
        // The neutral button opens the system's details screen for the tapped app.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(100);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.a", details.getDataString());
    }
}
