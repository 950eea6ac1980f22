// Stand-in for the mobileCore ad SDK: the sticky ad is never ready or showing, and the listener is
// never called.
package com.ironsource.mobilcore;

import android.app.Activity;

public class MobileCore {
    public enum LOG_TYPE { DEBUG }

    public enum AD_UNITS { STICKEEZ }

    public enum EStickeezPosition { BOTTOM_RIGHT }

    public static void init(Activity activity, String devHash, LOG_TYPE logType, AD_UNITS... adUnits) {
    }

    public static void setAdUnitEventListener(AdUnitEventListener listener) {
    }

    public static void setStickeezPosition(EStickeezPosition position) {
    }

    /**
     * Fixed at false; the SDK reports whether the sticky ad is showing.
     */
    public static boolean isStickeeShowing() {
        return false;
    }

    public static void showStickee(Activity activity) {
    }
}
