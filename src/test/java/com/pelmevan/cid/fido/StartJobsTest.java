package com.pelmevan.cid.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals(1, app.screens.stream().filter(a -> a instanceof IntroActivity).count());
        assertTrue(BaseActivity.isUafInitialised());
        assertTrue(BaseActivity.hasAuthenticator(AccountJobsTest.SILENT));
    }

    @Test
    public void aboutShowsTheAppAndSdkVersions() throws Exception {
        AppRun app = new AppRun().start(AppRun.launcher());
        IntroActivity intro = (IntroActivity) app.top;
        intro.onNavigationItemSelected(((NavigationView) intro.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_about));
        String text = app.settle().visibleText();
        assertTrue(text, text.contains(intro.getString(R.string.app_long_name)) && text.contains("SDK Version: 4.0.51"));
    }
}
