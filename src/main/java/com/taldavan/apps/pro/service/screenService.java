/*
 * Registers the receiver in onCreate and unregisters the same instance in onDestroy, so the
 * receiver lives as long as the service does. START_STICKY asks the system to recreate the service
 * after it is killed. onCreate then runs again and registers a fresh receiver.
 */
package com.taldavan.apps.pro.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Screen on and off are sent only to receivers registered in code, so this service holds a
 * screenOnOffReceiver for them while it runs.
 */
public class screenService extends Service {
    private screenOnOffReceiver mReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new screenOnOffReceiver();
        registerReceiver(mReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start intent is ignored, so repeated starts only keep the service running.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind. The service runs only when it is started.
        return null;
    }
}
