package com.dordemex.frontandroidbridge;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. Server, ServerService and BeepManager read these values from the default
 * shared preferences.
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
