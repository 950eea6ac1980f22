/*
 * Inflates its preference screen from an XML resource. The framework saves changes to the default
 * shared preferences, which is where ccService reads the reminder switch.
 */
package com.taldavan.apps.pro;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the cleaning reminder that ccService reads.
 */
public class preference_activity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
