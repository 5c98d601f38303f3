/*
 * Shows the general preferences screen, loading its entries from the pref_general XML once
 * creation is complete.
 */
package com.valrotec.sueca.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.fenviza.sueca.R;

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_general);
    }
}
