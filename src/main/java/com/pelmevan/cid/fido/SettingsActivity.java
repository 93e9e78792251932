package com.pelmevan.cid.fido;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

/**
 * The app's settings (the pref_* keys that the code reads). The FIDO client reads its settings
 * (Ntvfuncs.sdkParm) only when it is initialised, so leaving this screen after one of them changed
 * restarts the app.
 */
public class SettingsActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    static final List<String> SDK_KEYS = Arrays.asList("pref_ados_enabled", "pref_ados_root_cert_supplied",
            "pref_ados_dec_san", "pref_alt_ados_root_cert_provided", "pref_screen_capture", "pref_silent_finger_reg",
            "pref_srp_ados_passcode_enabled", "pref_invalidate_finger_on_new_enrolment");

    private boolean sdkSettingChanged;

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(R.string.nav_settings);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
        // The defaults are stored first, so that only the user's changes are heard.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        sdkSettingChanged |= SDK_KEYS.contains(key);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (sdkSettingChanged) {
            restartApplication(this);
        } else {
            super.onBackPressed();
        }
    }
}
