/*
 * Starts the app from its launcher intent through the AppRun helper and checks four start-up
 * outcomes. The authenticator client is initialised and discovers authenticators before exactly
 * one intro screen opens. An emulator build stops at the splash screen with a dialog. A denied
 * phone-state permission is explained by a toast and not requested again. The about entry shows
 * the app name and SDK version. Each test begins with AppRun.newProcess.
 */
package com.pelmevan.cid.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** S1 start from the launcher, S3 the about dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Before
    public void newProcess() {
        AppRun.newProcess();
    }

    @Test
    public void launcherInitialisesTheClientDiscoversAndOpensIntroOnce() throws Exception {
        AppRun app = new AppRun().start(AppRun.launcher());
        assertTrue(app.top instanceof IntroActivity);
        // Counting intro screens across every opened screen catches a start-up path that would
        // launch the intro screen twice.
        assertEquals(1, app.screens.stream().filter(a -> a instanceof IntroActivity).count());
        assertTrue(BaseActivity.isUafInitialised());
        assertTrue(BaseActivity.hasAuthenticator(AccountJobsTest.SILENT));
    }

    @Test
    public void emulatorIsToldSoAndGoesNoFurther() throws Exception {
        // Only the build fingerprint changes in this test; start-up is expected to read it and
        // stop at the splash screen.
        ShadowBuild.setFingerprint("generic/sdk_phone_x86/generic_x86:9/PSR1/1:userdebug/test-keys");
        AppRun app = new AppRun().start(AppRun.launcher());
        assertTrue(app.top instanceof SplashActivity);
        String emulator = app.top.getString(R.string.uaf_device_emulator);
        // Searches every dialog Robolectric recorded, and needs one that is still showing and
        // whose views contain the emulator message text.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> {
            ArrayList<View> found = new ArrayList<>();
            d.getWindow().getDecorView().findViewsWithText(found, emulator, View.FIND_VIEWS_WITH_TEXT);
            return d.isShowing() && !found.isEmpty();
        }));
        assertFalse(app.screens.stream().anyMatch(a -> a instanceof IntroActivity));
    }

    @Test
    public void deniedOrInterruptedPhoneStatePermissionIsNotAskedAgain() throws Exception {
        AppRun app = new AppRun().start(AppRun.launcher());
        IntroActivity intro = (IntroActivity) app.top;
        shadowOf(intro.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // The denial is fed straight into the callback instead of going through a system dialog.
        // The toast then carries the explanation, and no new permission request follows.
        intro.onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(intro.getString(R.string.permission_msg_read_phone_state), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(intro).getLastRequestedPermission());
        // The system's answer to an interrupted dialog: no permissions, no results.
        intro.onRequestPermissionsResult(0, new String[0], new int[0]);
    }

    @Test
    public void aboutShowsTheAppAndSdkVersions() throws Exception {
        AppRun app = new AppRun().start(AppRun.launcher());
        IntroActivity intro = (IntroActivity) app.top;
        intro.onNavigationItemSelected(((NavigationView) intro.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_about));
        // settle() lets pending main-thread work show the about dialog before its visible text is
        // read.
        String text = app.settle().visibleText();
        assertTrue(text, text.contains(intro.getString(R.string.app_long_name)) && text.contains("SDK Version: 4.0.51"));
    }
}
