/*
 * Drives the settings screen through its preference fragment and checks what leaving it does.
 * Changing a setting that feeds the SDK parameters restarts the app at SplashActivity, and the new
 * value shows up in the bundle returned by Ntvfuncs.sdkParm. A screen-only setting is just saved
 * to the default shared preferences, and nothing else is started.
 */
package com.pelmevan.cid.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** S2: the settings screen edits the pref_* keys; a FIDO client setting restarts the app with it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The preference screen sits in the content frame, so it is found by android.R.id.content.
     * Pressing back ends the screen, and the caller then inspects the returned activity for any
     * intent it started.
     */
    private SettingsActivity check(String key, boolean value) {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        PreferenceFragment screen = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ((CheckBoxPreference) screen.findPreference(key)).setChecked(value);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void clientSettingRestartsTheAppWithItInTheClientBundle() {
        // Before any change the key is absent from the parameter bundle, so the later "true"
        // string must come from the saved preference.
        assertNull(new Ntvfuncs().sdkParm(RuntimeEnvironment.getApplication(), null).getString("com.qualevik.sdk.ados.enabled"));
        Intent restart = shadowOf(check("pref_ados_enabled", true)).getNextStartedActivity();
        assertEquals("com.pelmevan.cid.fido.SplashActivity", restart.getComponent().getClassName());
        assertEquals("true", new Ntvfuncs().sdkParm(RuntimeEnvironment.getApplication(), null).getString("com.qualevik.sdk.ados.enabled"));
    }

    @Test
    public void screenSettingOnlyClosesTheScreen() {
        assertNull(shadowOf(check("pref_tabbed_auth_ui", true)).getNextStartedActivity());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("pref_tabbed_auth_ui", false));
    }
}
