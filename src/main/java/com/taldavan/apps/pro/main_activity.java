/*
 * Hosts a three-page JazzyViewPager whose options-menu icons track the selected page, and jumps to
 * the other end when the user drags past either end. At creation it loads an AdMob banner and
 * interstitial, initialises the MobileCore Stickeez unit, starts the installed-apps task and
 * screenService, and broadcasts ACTION_START_MONITOR to screenOnOffReceiver. The banner and the
 * Stickee share the bottom of the screen, and whichever is showing decides whether the pager keeps
 * a 50dp bottom margin. Interstitials appear through a handler loop started by
 * requestInterstitial, and a cleaner-running flag changes what Back does.
 */
package com.taldavan.apps.pro;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.gc.materialdesign.widgets.SnackBar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ironsource.mobilcore.AdUnitEventListener;
import com.ironsource.mobilcore.MobileCore;
import com.taldavan.apps.pro.db.DatabaseHelper;
import com.taldavan.apps.pro.service.screenOnOffReceiver;
import com.taldavan.apps.pro.service.screenService;
import com.taldavan.apps.pro.viewpager.JazzyViewPager;

public class main_activity extends ActionBarActivity  implements OnGetInstalledAppsComplete, AdUnitEventListener {
    public static final int RESULT_SETTINGS = 1;
    private boolean menuItemsVisible=true;
    private int fragment_selected = 0;
    private int previousState, currentState;
    private DatabaseHelper dbHelper;
    private FragmentAdapter mAdapter;
    private InterstitialAd interstitial;
    AdView mAdView;
    private boolean mIsCleanerRunning = false;
    /**
     * Static so the static FragmentAdapter can reach it. It is assigned in onCreate before the
     * adapter is set, and instantiateItem depends on that order.
     */
    private static JazzyViewPager mJazzy;
    private boolean hasShownInterstitial = false;
    Handler mHandler = new Handler();
    /**
     * Each run that finds no loaded ad posts itself again one second later. The loop stops only
     * after displayInterstitial has shown an ad, or when the activity is destroyed.
     */
    private Runnable showInterstitial = new Runnable() {
        @Override
        public void run() {
            if (!hasShownInterstitial) {
                displayInterstitial();
                mHandler.postDelayed(showInterstitial, 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        dbHelper = new DatabaseHelper(this);
        mJazzy = (JazzyViewPager) findViewById(R.id.pager);

        MobileCore.init(this, getResources().getString(R.string.mobilecore), MobileCore.LOG_TYPE.DEBUG, MobileCore.AD_UNITS.STICKEEZ);
        MobileCore.setAdUnitEventListener(this);

        // Add banner
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // When a banner loads while no Stickee is showing, the banner is revealed and the pager
        // gets a 50dp bottom margin, converted to pixels, so the pager ends above the banner's
        // space.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (!MobileCore.isStickeeShowing()) {
                    mAdView.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mJazzy.getLayoutParams();
                    lp.setMargins(0, 0, 0, Utils.dpToPx(getResources(), 50));
                    mJazzy.setLayoutParams(lp);
                }
            }
        });

        // Add interstitial
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);

        //Load the list with installed apps
        GetInstalledAppsTask getInstalledAppsTask = new GetInstalledAppsTask(this,this,true);
        getInstalledAppsTask.execute();

        //Start monitoring the screen for apps usage
        Intent ss = new Intent(this, screenService.class);
        this.startService(ss);

        Intent broadcast=new Intent(this,screenOnOffReceiver.class);
        broadcast.setAction(Utils.ACTION_START_MONITOR);
        sendBroadcast(broadcast);

        mJazzy.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
        // Keeps up to two pages alive on each side, so with three pages none is torn down while
        // swiping.
        mJazzy.setOffscreenPageLimit(2);
        mJazzy.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
            }
            @Override
            public void onPageSelected(int position){
                // Storing the page and then invalidating the menu makes onPrepareOptionsMenu run
                // again and swap the page icons.
                fragment_selected = position;
                invalidateOptionsMenu();
            }

            // Wraps around from the last page to the first and back when scrolling past the ends
            @Override
            public void onPageScrollStateChanged(int state){
                int mCurrentPage = mJazzy.getCurrentItem();
                int toPage = 0;
                // State is tracked only while on an end page. State 1 is dragging and 0 is idle,
                // so a direct change from dragging to idle, with no settling step, means the drag
                // did not reach another page. Example: on page 2 the user drags further, the pager
                // snaps back, the states go 1 then 0, and toPage becomes 0; from page 0 it becomes
                // 2.
                if (mCurrentPage == 2 || mCurrentPage == 0) {
                    previousState = currentState;
                    currentState = state;
                    if (previousState == 1 && currentState == 0) {
                        toPage = mCurrentPage == 0 ? 2 : 0;
                        mJazzy.setCurrentItem(toPage);
                    }

                }
            }
        });
    }

    @Override
    public void onTaskCompleted(boolean success) {
    }

    @Override
    public void onAdUnitEvent(MobileCore.AD_UNITS adUnitType,  AdUnitEventListener.EVENT_TYPE event) {
        // A ready Stickee is shown in place of the banner, which is hidden while its 50dp margin
        // is removed. When the Stickee is dismissed, the banner and the margin come back.
        if (adUnitType == MobileCore.AD_UNITS.STICKEEZ) {
            if (event == EVENT_TYPE.AD_UNIT_READY) {
                MobileCore.showStickee(this);
                mAdView.setVisibility(View.GONE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mJazzy.getLayoutParams();
                lp.setMargins(0, 0, 0, Utils.dpToPx(getResources(),0));
                mJazzy.setLayoutParams(lp);
            }
            if (event == EVENT_TYPE.AD_UNIT_DISMISSED) {
                mAdView.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mJazzy.getLayoutParams();
                lp.setMargins(0, 0, 0, Utils.dpToPx(getResources(),50));
                mJazzy.setLayoutParams(lp);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem fragment_a = menu.findItem(R.id.menu_fragment_clean);
        MenuItem fragment_b = menu.findItem(R.id.menu_fragment_apps);
        MenuItem fragment_c = menu.findItem(R.id.menu_fragment_files);
        MenuItem settings = menu.findItem(R.id.menu_settings);
        // Exactly one of the three page icons gets its _yes drawable, chosen by fragment_selected.
        // The visibility of all four items follows menuItemsVisible.
        if (fragment_selected == 0) {
            fragment_a.setIcon(R.drawable.a_yes);
            fragment_b.setIcon(R.drawable.b_no);
            fragment_c.setIcon(R.drawable.c_no);
        } else if (fragment_selected == 1) {
            fragment_a.setIcon(R.drawable.a_no);
            fragment_b.setIcon(R.drawable.b_yes);
            fragment_c.setIcon(R.drawable.c_no);
        } else if (fragment_selected == 2) {
            fragment_a.setIcon(R.drawable.a_no);
            fragment_b.setIcon(R.drawable.b_no);
            fragment_c.setIcon(R.drawable.c_yes);
        }
        fragment_a.setVisible(menuItemsVisible);
        fragment_b.setVisible(menuItemsVisible);
        fragment_c.setVisible(menuItemsVisible);
        settings.setVisible(menuItemsVisible);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_fragment_clean:
                mJazzy.setCurrentItem(0, true);
                return true;
            case R.id.menu_fragment_apps:
                mJazzy.setCurrentItem(1, true);
                return true;
            case R.id.menu_fragment_files:
                mJazzy.setCurrentItem(2, true);
                return true;
            // There is no return here, so after starting preference_activity the case falls
            // through to default, which also reports the item as handled.
            case R.id.menu_settings:
                Intent settingsIntent = new Intent(this, preference_activity.class);
                startActivity(settingsIntent);
            default:
                return true;
        }
    }

    @Override
    public void onBackPressed() {
        // While the cleaner runs, Back only shows a snackbar whose action closes the activity;
        // otherwise the activity finishes at once. In neither case is super.onBackPressed called.
        if(isCleanerRunning()){
            SnackBar snackbar = new SnackBar(this, getResources().getString(R.string.cleaner_running), getResources().getString(R.string.close_cleaner), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            snackbar.show();
        }else{
            finish();
        }
    }

    public void requestInterstitial(){
        // Starts polling after five seconds. From then on, displayInterstitial is tried once per
        // second until an ad has loaded and been shown.
        mHandler.postDelayed(showInterstitial, 5000);
    }

    public void displayInterstitial() {
        // Does nothing until the interstitial has loaded, so the flag is set only when an ad was
        // actually shown.
        if (interstitial.isLoaded()) {
            interstitial.show();
            hasShownInterstitial = true;
        }
    }
    /** Called when leaving the activity */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /** Called when returning to the activity */
    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the layout on return, since the Stickee may have appeared or gone in the
        // meantime. The banner and its 50dp margin are shown only when no Stickee is on screen.
        MobileCore.setStickeezPosition(MobileCore.EStickeezPosition.BOTTOM_RIGHT);

        if(MobileCore.isStickeeShowing()) {
            mAdView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mJazzy.getLayoutParams();
            lp.setMargins(0, 0, 0, Utils.dpToPx(getResources(),0));
            mJazzy.setLayoutParams(lp);
        }else{
            mAdView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mJazzy.getLayoutParams();
            lp.setMargins(0, 0, 0, Utils.dpToPx(getResources(),50));
            mJazzy.setLayoutParams(lp);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending poll so the loop does not keep running after the activity is
        // destroyed.
        mHandler.removeCallbacks(showInterstitial);
    }

    public boolean isCleanerRunning() {
        return mIsCleanerRunning;
    }
    /**
     * Nothing in this class calls it; the value only changes what onBackPressed does.
     */
    public void setIsCleanerRunning(boolean cleanerIsRunning) {
        mIsCleanerRunning = cleanerIsRunning;
    }

    public static class FragmentAdapter extends FragmentPagerAdapter {

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at three pages, so getItem is asked only for positions 0 to 2.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch(position) {
                case 0:
                    fragment = new fragment_clean();
                    break;
                case 1:
                    fragment = new fragment_apps();
                    break;
                case 2:
                    fragment = new fragment_files();
                    break;
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // super may return a fragment that the FragmentManager already holds instead of
            // calling getItem. Registering here therefore covers restored pages as well as new
            // ones, telling the pager which object sits at each position.
            Object obj = super.instantiateItem(container, position);
            mJazzy.setObjectForPosition(obj, position);
            return obj;
        }
    }
}
