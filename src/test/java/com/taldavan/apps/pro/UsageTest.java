package com.taldavan.apps.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavan.apps.pro.db.DatabaseHelper;
import com.taldavan.apps.pro.model.App;
import com.taldavan.apps.pro.service.screenService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Collections;

public class UsageTest extends AppTest {

    @Test
    public void screenAlarmStampsTheForegroundAppAsUsed() {
        install("com.example.a", 0, 1000, 5000, 0);
        install("com.example.b", 0, 2000, 5000, 0);
        main_activity activity = launch();
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(screenService.class.getName(), started.getComponent().getClassName());
        assertNotNull(alarm("cc://101"));

        // The service is created and started from the same intent that launch sent, with flags 0
        // and start id 1, before any screen broadcast is sent.
        Robolectric.buildService(screenService.class, started).create().startCommand(0, 1);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(10);
        assertNull(alarm("cc://101"));
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(10);

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                "com.example.b", 1, new String[]{"com.example.b"});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(process));
        // The time is read before firing, so any used_at at or after it was written by this
        // firing.
        long firedAt = System.currentTimeMillis();
        fire(alarm("cc://101"));
        for (App app : new DatabaseHelper(context).getAllApps()) {
            // The boolean equality holds both ways: com.example.b must be stamped and every other
            // app must not be, with the package name as the failure message.
            assertEquals(app.getPname(), app.getPname().equals("com.example.b"), app.getUsed_at() >= firedAt);
        }

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_fragment_apps));
        idle(1000);
        ((Spinner) activity.findViewById(R.id.spnSort)).setSelection(1);
        idle(100);
        ListView lvApps = (ListView) activity.findViewById(R.id.lvApps);
        TextView details = (TextView) lvApps.getChildAt(2).findViewById(R.id.tvDetails);
        assertTrue(details.getText().toString().contains("last used moments ago"));
    }
}
