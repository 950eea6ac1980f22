/*
 * Measures the storage of installed packages one at a time, sums the cache of those holding any,
 * and on request asks the package manager to free cache while the shown total shrinks. A scan
 * starts in startPackageScanProcess, which reads the package list and fires one hidden
 * getPackageSizeInfo call through reflection. The size observer posts each result to mHandler, and
 * savePackageSizeInfo stores it and posts a message that fires the next package, with mPackageInfo
 * naming the package being measured. When the list runs out, determineTotalSize counts the total
 * up on screen. The clear button calls freeStorageAndNotify reflectively and runs adjustCacheSize
 * until the data observer reports back; mCacheSize, cacheCleared and the round counter are shared
 * by these paths and reset by the rescan button.
 */
package com.taldavan.apps.pro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.taldavan.apps.pro.model.PackageItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class fragment_clean extends Fragment {
    /**
     * Bytes of cache summed over the scanned apps; reset to 0 at each scan start and shrunk 2% per
     * round by adjustCacheSize after a clear.
     */
    private long mCacheSize = 0;
    /**
     * Runs of adjustCacheSize since the last rescan; the shrinking stops only once this passes 50
     * and the clear has been reported.
     */
    private int mCacheAdjustmentRounds = 0;
    /**
     * Set by CachePackageDataObserver when the system reports the free-storage request done, and
     * cleared again by the rescan button.
     */
    private boolean cacheCleared = false;
    ProgressBarCircularIndeterminate pbLoading;
    ButtonFlat btnReScan;
    ButtonFlat btnClear;
    LinearLayout llControls;
    Animation scaleUp;
    SharedPreferences newPrefs;
    SharedPreferences.Editor editor;
    private boolean isAlarmSet;
    private CachePackageDataObserver mClearCacheObserver;
    /**
     * Hidden PackageManager method looked up by reflection at each scan; it stays null if the
     * lookup fails, and then fireGetPackageSize sends no request at all.
     */
    private Method getPackageSizeInfoMethod;
    TextView tvPercentage;
    /**
     * Message asking mHandler to measure the next package.
     */
    private final int M_PARSE_PACKAGE_INFO = 1;
    /**
     * Signals that the size information of a package has been measured
     * and must be saved
     */
    private final int M_SAVE_PACKAGE_INFO = 2;
    private final int M_CACHE_CLEANED = 3;
    private String mNoVersionString;
    private PackageManager mPM;
    private String mVersionTipString;
    private PackageSizeObserver mPackageSizeObserver;
    /**
     * Number of installed packages while scanning, used as the percentage denominator;
     * determineTotalSize replaces it with the number of apps that hold cache.
     */
    private int mAllPackageCount;
    private int mProcessedPackageCount = 0;
    /**
     * Package whose size request is in flight; extraPackageInfo reads it, so the next request must
     * not be fired until the current result is stored.
     */
    private PackageInfo mPackageInfo;
    /**
     * Packages not yet requested; fireGetPackageSize takes them from the front.
     */
    private List<PackageInfo> mAllData = null;
    private List<PackageItem> mAppsData = null;
    private Method freeStorageAndNotify = null;
    /**
     * Number of scans started; each scan after the first requests an interstitial from the
     * activity.
     */
    private int scanCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scaleUp = AnimationUtils.loadAnimation(getActivity(), R.anim.scale); //load an animation
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_clean, container, false);
        pbLoading = (ProgressBarCircularIndeterminate)view.findViewById(R.id.pbLoading);
        btnReScan = (ButtonFlat)view.findViewById(R.id.btnReScan);
        btnClear = (ButtonFlat)view.findViewById(R.id.btnClear);
        tvPercentage = (TextView)view.findViewById(R.id.tvPercentage);
        llControls = (LinearLayout)view.findViewById(R.id.llControls);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        newPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = newPrefs.edit();
        // The alarm is set only while the stored flag is false, and the flag is written right
        // after, so later launches skip it.
        isAlarmSet = newPrefs.getBoolean(Utils.SP_ALARM_SET, false);
        if (!isAlarmSet) {
            setAlarm();
            editor.putBoolean(Utils.SP_ALARM_SET, true).apply();
        }
        // The pager marks the first page visible before it is attached, so its title is set here.
        setUserVisibleHint(getUserVisibleHint());
        // mPM must be set before the scan starts, since getInstalledPackagesCount and
        // extraPackageInfo both use it.
        mPM = getActivity().getPackageManager();
        startPackageScanProcess();

        btnReScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation fadeOut = new AlphaAnimation(1, 0);  // AlphaAnimation
                // start - from full visibility
                // end - to  invisibility
                fadeOut.setDuration(500); //Miliseconds
                llControls.setVisibility(View.INVISIBLE);
                llControls.setAnimation(fadeOut);
                // Stops the shrinking display of an earlier clear, and resets so a following clear
                // waits for a new observer callback and a full round count again.
                mHandler.removeCallbacks(adjustCacheSize);
                cacheCleared = false;
                mCacheAdjustmentRounds = 0;
                startPackageScanProcess();
            }
        });

        // Hides the clear button so it takes no further clicks while freeing runs, then starts the
        // clear.
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation fadeOut = new AlphaAnimation(1, 0);  // AlphaAnimation
                // start - from full visibility
                // end - to  invisibility
                fadeOut.setDuration(500); //Miliseconds
                btnClear.setVisibility(View.INVISIBLE);
                ((main_activity)getActivity()).setIsCleanerRunning(true);
                btnClear.setAnimation(fadeOut);
                clearCache();
            }
        });
    }

    /**
     * Schedules ccService to start two days from now and then every two days, waking the device;
     * the data and action built from the alarm ID tie the PendingIntent to that ID.
     */
    private void setAlarm() {
        Intent i = new Intent(getActivity(), ccService.class);
        i.setData(Uri.parse(Utils.ALARM + Utils.ALARM_ID_NOTIFY));
        i.setAction(String.valueOf(Utils.ALARM_ID_NOTIFY));
        i.putExtra(Utils.ALARM, Utils.ALARM_ID_NOTIFY);
        PendingIntent pi = PendingIntent.getService(getActivity(), 0, i, 0);
        AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 2);
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 2 * AlarmManager.INTERVAL_DAY, pi);
    }

    /**
     * Resets the cache total, shows the spinner, reloads the package list and fires the first size
     * request; the rest of the scan runs through mHandler messages.
     */
    private void startPackageScanProcess() {
        ((main_activity)getActivity()).setIsCleanerRunning(true);
        mCacheSize = 0;
        if (scanCount > 0) {
            ((main_activity) getActivity()).requestInterstitial();
        }
        scanCount++;
        Animation fadeIn = new AlphaAnimation(0, 1);  // AlphaAnimation
        fadeIn.setDuration(500); //Miliseconds
        pbLoading.setVisibility(View.VISIBLE);
        pbLoading.setAnimation(fadeIn);
        tvPercentage.setTextSize(20);
        getInstalledPackagesCount();
        fireGetPackageSize();
    }

    /**
     * Get the package count.
     */
    private void getInstalledPackagesCount() {
        DataStore.init();
        mPackageSizeObserver = new PackageSizeObserver();
        try {
            getPackageSizeInfoMethod = mPM.getClass()
                    .getMethod("getPackageSizeInfo", String.class,
                            IPackageStatsObserver.class);
        } catch (Exception e) {
        }

        // Flags 0 returns basic PackageInfo for each package, which is enough for the name,
        // version and applicationInfo read later.
        mAllData = mPM.getInstalledPackages(0);
        mAllPackageCount = mAllData.size();
        updatePercentageText();
    }

    /**
     * Example: 30 of 120 packages processed gives round(0.25 × 100) = "25%"; before any result the
     * text is "0%".
     */
    private void updatePercentageText() {
        String buttonText = "0%";
        if (mProcessedPackageCount > 0) {
            buttonText = Math.round(((float) mProcessedPackageCount / (float) mAllPackageCount) * 100)
                    + "%";
        }
        tvPercentage.setText(buttonText);
    }

    private void fireGetPackageSize() {
        // An empty list ends the chain, because the last result has already been stored by
        // savePackageSizeInfo.
        if (mAllData.isEmpty())
            return;
        if (getPackageSizeInfoMethod == null)
            return;

        // Removing before the call keeps mAllData.size() equal to the packages still unrequested,
        // which savePackageSizeInfo uses for progress and to detect the end.
        mPackageInfo = mAllData.remove(0);
        try {
            // If invoke throws, no observer callback comes, so no further package is fired for
            // this scan.
            getPackageSizeInfoMethod.invoke(mPM, mPackageInfo.packageName,
                    mPackageSizeObserver);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created on the thread that builds the fragment, so every message is handled there; observer
     * results reach the views only through it.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case M_PARSE_PACKAGE_INFO:
                    fireGetPackageSize();
                    break;
                case M_SAVE_PACKAGE_INFO:
                    savePackageSizeInfo(msg);
                    break;
                case M_CACHE_CLEANED:
                    startPackageScanProcess();
                    break;
            }
        }
    };

    /**
     * Observer which receives notifications when a package's size has been
     * measured.
     */
    private class PackageSizeObserver extends IPackageStatsObserver.Stub {
        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
            // mHandler is null after onDestroy, so results arriving later are dropped.
            if (mHandler != null) {
                Message m = mHandler.obtainMessage(M_SAVE_PACKAGE_INFO);
                m.obj = pStats;
                mHandler.sendMessage(m);
            }
        }
    }

    /**
     * Callback invoked when the size of a package is fetched;
     * once all sizes have been discovered the total cache size is determined.
     */
    private void savePackageSizeInfo(Message msg) {
        PackageStats pStats = (PackageStats) msg.obj;
        extraPackageInfo(pStats);
        // Example: 120 packages with 90 still in the list gives 30 processed.
        mProcessedPackageCount = mAllPackageCount - mAllData.size();
        updatePercentageText();
        // After the last package the clear button appears and the total is counted up; the parse
        // message sent next finds the list empty and does nothing.
        if (mAllData.size() == 0) {
            btnClear.setVisibility(View.VISIBLE);
            determineTotalSize();
        }
        mHandler.sendEmptyMessage(M_PARSE_PACKAGE_INFO);
    }

    private void determineTotalSize() {
        // Copies DataStore's cache list so the loop below works on a fixed snapshot.
        mAppsData = new ArrayList<PackageItem>(DataStore.getCacheApps());
        mAllPackageCount = mAppsData.size();
        if (mAllPackageCount == 0) {
            pbLoading.setVisibility(View.INVISIBLE);
            tvPercentage.setText("Clean :)");
            ((main_activity)getActivity()).setIsCleanerRunning(false);
        } else {
            int i = 0;
            for (PackageItem pi : mAppsData) {
                i++;
                mCacheSize += pi.getOrgCacheSize();
                final long sumCache = mCacheSize;
                final int count = i;
                // Each running sum is shown i × 10 ms after the start: with 2,000,000, 1,000,000
                // and 500,000 bytes of cache the text reads 2.0 MB at 10 ms, 3.0 MB at 20 ms and
                // 3.5 MB at 30 ms.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvPercentage.setText(humanReadableByteCount(sumCache, true));
                        // Only the last runnable, whose count equals the number of cache apps,
                        // enlarges the text and reveals the controls.
                        if (count == mAllPackageCount) {
                            pbLoading.setVisibility(View.INVISIBLE);
                            scaleUp.reset();
                            tvPercentage.clearAnimation();
                            tvPercentage.startAnimation(scaleUp); //Set animation to the TextView
                            tvPercentage.setTextSize(40);
                            Animation fadeIn = new AlphaAnimation(0, 1);  // AlphaAnimation
                            fadeIn.setDuration(500); //Miliseconds
                            llControls.setVisibility(View.VISIBLE);
                            llControls.setAnimation(fadeIn);
                            // The call is wrapped so a failure here, such as no attached activity,
                            // does not escape the handler.
                            try {
                                ((main_activity) getActivity()).setIsCleanerRunning(false);
                            } catch (Exception e) {

                            }
                        }
                    }
                }, i * 10);
            }
        }
    }

    /**
     * Clear the cache sizes.
     */
    private final void clearCache() {
        // One observer is created on the first clear and reused afterwards.
        if (mClearCacheObserver == null) {
            mClearCacheObserver = new CachePackageDataObserver();
        }
        ((main_activity)getActivity()).requestInterstitial();
        // Lets try to free the cache
        final PackageManager mPM = getActivity().getPackageManager();
        Class[] classes = new Class[] {
                Long.TYPE, IPackageDataObserver.class
        };
        // The largest long is passed as the amount of storage to free.
        Long cacheSizeLimit = Long.MAX_VALUE;
        try {
            Method freeStorageMethod = mPM.getClass().getMethod(
                    "freeStorageAndNotify", classes);
            try {
                freeStorageMethod.invoke(mPM, cacheSizeLimit,
                        mClearCacheObserver);
                // The shrinking display starts at once and keeps reposting itself until
                // cacheCleared is set and enough rounds have passed.
                mHandler.post(adjustCacheSize);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                // On a reflection failure this removes any pending run of adjustCacheSize, such as
                // one left from an earlier clear.
                mHandler.removeCallbacks(adjustCacheSize);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                mHandler.removeCallbacks(adjustCacheSize);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                mHandler.removeCallbacks(adjustCacheSize);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            mHandler.removeCallbacks(adjustCacheSize);
        }
    }

    /**
     * Called back when freeStorageAndNotify finishes; it only sets cacheCleared, which
     * adjustCacheSize picks up on its next run.
     */
    private class CachePackageDataObserver extends IPackageDataObserver.Stub {
        @Override
        public void onRemoveCompleted(final String packageName,
                                      final boolean succeeded) {
            cacheCleared = true;
        }
    }

    /**
     * Build the package item from its measured sizes and store it
     *
     * @param pStats
     */
    private void extraPackageInfo(PackageStats pStats) {
        // The package comes from mPackageInfo, not from pStats, so this relies on the result
        // belonging to the one request fired last.
        String label = mPM.getApplicationLabel(mPackageInfo.applicationInfo)
                .toString();
        Drawable icon = mPM.getApplicationIcon(mPackageInfo.applicationInfo);
        String packageName = mPackageInfo.packageName;
        String packageVersion;
        if (mPackageInfo.versionName == null) {
            packageVersion = mNoVersionString;
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(mVersionTipString);
            builder.append(mPackageInfo.versionName);
            packageVersion = builder.toString();
        }
        // Size counts code and data only; cache is kept apart as orgCacheSize.
        long orgSize = (pStats.codeSize + pStats.dataSize);
        String size = humanReadableByteCount(orgSize, true);
        long orgCacheSize = pStats.cacheSize;
        String cacheSize = humanReadableByteCount(orgCacheSize, true);
        int isSysApp = isSysApp(mPackageInfo.applicationInfo.flags);
        Intent launchIntent = mPM.getLaunchIntentForPackage(packageName);
        PackageItem pItem = new PackageItem(label, icon, packageName,
                packageVersion, size, orgSize, cacheSize, orgCacheSize,
                isSysApp, launchIntent);
        // Every item goes into the all-apps list and into the downloaded or system list; only
        // items with cache above zero enter the cache list that determineTotalSize sums.
        if (isSysApp == 2) {
            DataStore.addDownloadedAppsItem(pItem);
        } else if (isSysApp == 1) {
            DataStore.addSysAppsItem(pItem);
        }

        if (orgCacheSize > 0) {
            DataStore.addCacheAppsItem(pItem);
        }

        DataStore.addAllAppsItem(pItem);
    }

    /**
     * @param flags
     * @return 1 for a system app, 2 for a user app
     */
    private int isSysApp(int flags) {
        return (0 != (flags & ApplicationInfo.FLAG_SYSTEM)) ? 1 : 2;
    }

    /**
     * Converts the bytes to human readable format.
     *
     * @param bytes
     * @param si
     * @return
     */
    private String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Values below the unit, such as 999 with si, come back as plain bytes.
        if (bytes < unit)
            return bytes + " B";
        // exp is the power of the unit below the value: 1,500,000 with si gives
        // log(1.5e6)/log(1000) ≈ 2.06, so exp 2, prefix "M" and "1.5 MB"; the non-SI form adds
        // "i", as in "KiB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    private Runnable adjustCacheSize = new Runnable() {
        @Override
        public void run() {
            // Reads the count before increasing it, so the stop test sees 51 on the 52nd run; with
            // 70 ms between runs that takes about 3.6 s at least.
            int currentCacheAdjustment = mCacheAdjustmentRounds++;
            // Each run keeps 98% of the shown total; after 52 runs about 0.98^52 ≈ 0.35 remains,
            // so 10,000,000 bytes would show as roughly 3.5 MB before the message replaces it.
            mCacheSize = Math.round(mCacheSize * 0.98); //Zeno
            tvPercentage.setText(humanReadableByteCount(mCacheSize, true));
            // Both conditions are needed: a fast observer reply still waits out the rounds, and a
            // slow one keeps the loop running every 70 ms until it arrives.
            if (cacheCleared && currentCacheAdjustment > 50)
            {
                tvPercentage.setText("Congratulations,\nCache cleared!");
                ((main_activity)getActivity()).setIsCleanerRunning(false);
            }
            else {
                mHandler.postDelayed(adjustCacheSize, 70);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The scan chain and the shrinking display use the activity, which is gone from here on;
        // the size observer posts nothing once the handler is null.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // getActivity() is null before the fragment is attached, which is the case the call in
        // onActivityCreated covers.
        if (isVisibleToUser && getActivity() != null) {
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.fragment_clean);
        }
    }
}
