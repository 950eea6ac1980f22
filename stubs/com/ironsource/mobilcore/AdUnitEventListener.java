// Stand-in for the mobileCore ad unit listener; the stand-in SDK never calls it.
package com.ironsource.mobilcore;

public interface AdUnitEventListener {
    enum EVENT_TYPE { AD_UNIT_READY, AD_UNIT_DISMISSED }

    void onAdUnitEvent(MobileCore.AD_UNITS adUnitType, EVENT_TYPE event);
}
