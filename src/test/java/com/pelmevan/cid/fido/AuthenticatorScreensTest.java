package com.pelmevan.cid.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.qualevik.fido.client.sdk.core.IFidoSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** H1-H4 (the authenticators screen) and L2 (tabbed login), from the screens that start them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorScreensTest {

    private static final String SILENT = AccountJobsTest.SILENT;
    private static final String OTP = "D409#0702";
    private static final int[] KEYS = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
            R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};

    private String loginId;

    @Before
    public void newAccountWithTheSilentAuthenticator() throws Exception {
        AppRun.newProcess();
        loginId = "screens-" + UUID.randomUUID();
    }

    private static void setting(String key) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, true).commit();
    }

    /** Logged in (account picker, then the authenticator), Home's authenticators button. */
    private AppRun authenticators() throws Exception {
        AppRun app = AccountJobsTest.newAccount(loginId, SILENT).click(R.id.login_button).pick(loginId).pick(SILENT)
                .click(R.id.home_authenticators);
        assertTrue(app.visibleText(), app.top instanceof AuthenticatorsActivity);
        return app;
    }

    private static ListView rows(AppRun app) {
        return (ListView) app.top.findViewById(R.id.list_view_authenticators);
    }

    private static IFidoSdk sdk() {
        return CoreApplication.getFidoSdk();
    }

    private static void assertToast(AppRun app, int text) {
        assertEquals(app.visibleText(), app.top.getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void authenticatorsOfTheAccountAndTheRegisterButtonPerPolicy() throws Exception {
        AppRun app = authenticators();
        assertEquals(1, rows(app).getCount());
        assertTrue(app.top.findViewById(R.id.register_new_authenticator_button).isEnabled());
    }

    @Test
    public void anotherAuthenticatorIsRegisteredThroughTheStandardUi() throws Exception {
        AppRun app = authenticators().click(R.id.register_new_authenticator_button).pick(OTP);
        assertToast(app, R.string.registration_complete);
        assertEquals(2, rows(app).getCount());
        assertEquals(2, sdk().getKeys(CoreApplication.getAppId(), CoreApplication.getCidProfile()).size());
    }

    @Test
    public void tabbedRegistrationRegistersAPinOnItsTab() throws Exception {
        setting("pref_tabbed_reg_ui");
        AppRun app = authenticators().click(R.id.register_new_authenticator_button);
        assertTrue(app.visibleText(), app.top instanceof RegisterMoreThanOnceTabActivity);
        for (int round = 0; round < 2; round++) {
            for (char digit : "250913".toCharArray()) {
                app.click(KEYS[digit - '0']);
            }
        }
        assertToast(app, R.string.registration_complete);
        app.top.onBackPressed();
        app.settle();
        assertTrue(app.top instanceof AuthenticatorsActivity);
        assertEquals(2, rows(app).getCount());
    }

    @Test
    public void deregistrationRemovesTheAuthenticatorOnServerAndDevice() throws Exception {
        AppRun app = authenticators();
        rows(app).getChildAt(0).findViewById(R.id.auth_dereg_button).performClick();
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        ((android.app.AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertToast(app, R.string.deregistration_complete);
        assertEquals(0, rows(app).getCount());
        assertEquals(0, new RelyingPartyComms().listAuthenticators().getAuthenticatorInfoList().length);
        assertEquals(0, sdk().getKeys(CoreApplication.getAppId(), CoreApplication.getCidProfile()).size());
    }

    @Test
    public void registeredAuthenticatorIsReenrolledAndUnlocked() throws Exception {
        AppRun app = authenticators();
        int[] operations = {R.id.reenrol_authenticator_button, R.id.unlock_authenticator_button};
        int[] toasts = {R.string.authenticator_reenrol_complete, R.string.authenticator_unlock_complete};
        for (int i = 0; i < 2; i++) {
            app.click(R.id.list_registered_authenticators_button);
            assertTrue(app.visibleText(), app.top instanceof ListAuthenticatorsActivity);
            ListView list = (ListView) app.top.findViewById(R.id.list_view_matching_authenticators);
            assertEquals(1, list.getCount());
            list.performItemClick(list.getChildAt(0), 0, 0);
            app.click(operations[i]);
            assertTrue(app.top instanceof AuthenticatorsActivity);
            assertToast(app, toasts[i]);
        }
        assertEquals(IFidoSdk.LockStatus.Unlocked, sdk().getLockStatus(SILENT));
    }

    @Test
    public void tabbedLoginOpensHome() throws Exception {
        setting("pref_tabbed_auth_ui");
        AppRun app = AccountJobsTest.newAccount(loginId, SILENT).click(R.id.login_button).pick(loginId);
        boolean tabbed = false;
        for (android.app.Activity screen : app.screens) {
            tabbed |= screen instanceof LoginAuthenticateTabActivity;
        }
        assertTrue(tabbed);
        assertTrue(app.visibleText(), app.top instanceof HomeActivity);
        assertTrue(app.visibleText().contains(SILENT));
    }
}
