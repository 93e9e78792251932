/*
 * Tests of the authenticators screen and of tabbed login; before each test a fresh process gets a
 * new account by sponsorship link, registered with the silent authenticator. The tests reach the
 * screens the way a user does, through Home, and check the list rows against the SDK's keys, the
 * server's listing or the SDK's lock status. typePin presses keypad keys, setting turns on a
 * boolean preference before the screens read it, and assertToast settles the app again until a
 * delayed toast appears.
 */
package com.pelmevan.cid.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.pelmevan.cid.fido.model.AuthenticatorInfo;
import com.qualevik.fido.client.sdk.core.IFidoSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** H1-H4 (the authenticators screen) and L2 (tabbed login), from the screens that start them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorScreensTest {

    /**
     * Keypad ids indexed by digit, so KEYS[d] is the key for d.
     */
    private static final int[] KEYS = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
            R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};

    private AppRun app;
    private String loginId;

    /** A new account by the sponsor's link, its first authenticator the silent one. */
    @Before
    public void newAccount() throws Exception {
        AppRun.newProcess();
        loginId = "screens-" + UUID.randomUUID();
        app = new AppRun().start(new Intent(Intent.ACTION_VIEW, Uri.parse(AppRun.sponsor(loginId)[2])));
        // The policy screen comes first, then the authenticator chooser.
        app.click(R.id.privacy_read).pick("Silent");
    }

    private void typePin(String pin) throws Exception {
        for (char digit : pin.toCharArray()) {
            // digit - '0' maps '2' to 2; a non-digit character would index outside KEYS.
            app.click(KEYS[digit - '0']);
        }
    }

    private static void setting(String key) {
        // commit writes synchronously, so the preference is in place before the next screen reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, true).commit();
    }

    /** Logged in (account picker, then the authenticator): Home, then its authenticators button. */
    private AppRun authenticators() throws Exception {
        // The authenticator chooser may not appear; pickIfShown goes on without it.
        app.click(R.id.login_button).pick(loginId).pickIfShown("Silent").click(R.id.home_authenticators);
        // The visible text is the failure message, so a wrong screen shows what it displayed.
        assertTrue(app.visibleText(), app.top instanceof AuthenticatorsActivity);
        return app;
    }

    private ListView rows() {
        return (ListView) app.top.findViewById(R.id.list_view_authenticators);
    }

    private static IFidoSdk sdk() {
        return CoreApplication.getFidoSdk();
    }

    /** The toast, once the app has shown it (a capture screen closes after a short delay). */
    private void assertToast(int text) throws Exception {
        String expected = RuntimeEnvironment.getApplication().getString(text);
        // At most 20 extra settles, each ending after a quiet second or 30 s, so the wait is
        // bounded.
        for (int i = 0; i < 20 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++) {
            app.settle();
        }
        assertEquals(app.visibleText(), expected, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void authenticatorsOfTheAccountAndTheRegisterButtonPerPolicy() throws Exception {
        authenticators();
        // The one row is the silent authenticator registered during setup.
        assertEquals(1, rows().getCount());
        assertTrue(app.visibleText(), app.visibleText().contains("D409#0602"));
        assertTrue(app.top.findViewById(R.id.register_new_authenticator_button).isEnabled());
        // Listing the unregistered authenticators too leaves registration open.
        setting("pref_list_available_authenticators");
        // Going back and reopening lets the screen read the new setting.
        app.back().click(R.id.home_authenticators);
        assertTrue(app.top.findViewById(R.id.register_new_authenticator_button).isEnabled());
    }

    @Test
    public void anotherAuthenticatorIsRegisteredThroughTheStandardUi() throws Exception {
        authenticators().click(R.id.register_new_authenticator_button).pick("Passcode");
        // The PIN is typed twice: entry, then confirmation.
        typePin("250913");
        typePin("250913");
        assertToast(R.string.registration_complete);
        // Two rows and two SDK keys: the silent authenticator and the new passcode.
        assertEquals(2, rows().getCount());
        assertEquals(2, sdk().getKeys(CoreApplication.getAppId(), CoreApplication.getCidProfile()).size());
    }

    @Test
    public void tabbedRegistrationRegistersAPinOnItsTab() throws Exception {
        setting("pref_tabbed_reg_ui");
        authenticators().click(R.id.register_new_authenticator_button);
        // With the tabbed setting, the register button opens the tab screen directly, without a
        // chooser.
        assertTrue(app.visibleText(), app.top instanceof RegisterMoreThanOnceTabActivity);
        typePin("250913");
        typePin("250913");
        assertToast(R.string.registration_complete);
        app.back();
        assertTrue(app.top instanceof AuthenticatorsActivity);
        List<String> aaids = new ArrayList<String>();
        // The server's listing is the reference, and the screen must show one row per listed
        // authenticator.
        for (AuthenticatorInfo info : new RelyingPartyComms().listAuthenticators().getAuthenticatorInfoList()) {
            aaids.add(info.getAaid());
        }
        assertTrue(aaids.toString(), aaids.contains("D409#0202"));
        assertEquals(aaids.size(), rows().getCount());
    }

    @Test
    public void deregistrationRemovesTheAuthenticatorOnServerAndDevice() throws Exception {
        authenticators();
        // Deregistration asks twice: first a support AlertDialog, then a platform AlertDialog,
        // each followed by a settle.
        rows().getChildAt(0).findViewById(R.id.auth_dereg_button).performClick();
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        ((android.app.AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertToast(R.string.deregistration_complete);
        // The authenticator is gone from the screen, from the server and from the SDK's keys.
        assertEquals(0, rows().getCount());
        assertEquals(0, new RelyingPartyComms().listAuthenticators().getAuthenticatorInfoList().length);
        assertEquals(0, sdk().getKeys(CoreApplication.getAppId(), CoreApplication.getCidProfile()).size());
    }

    @Test
    public void deregistrationRefusedForAnUnknownSessionLogsOut() throws Exception {
        authenticators();
        // A session id the server does not know makes the deregistration fail, which sends the app
        // back to the intro screen.
        CoreApplication.setSessionId("unknown-" + UUID.randomUUID());
        rows().getChildAt(0).findViewById(R.id.auth_dereg_button).performClick();
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        ((android.app.AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertTrue(app.visibleText(), app.top instanceof IntroActivity);
    }

    @Test
    public void registeredAuthenticatorIsUnlockedButWithoutAReenrolScreenNotReenrolled() throws Exception {
        authenticators();
        int[] operations = {R.id.reenrol_authenticator_button, R.id.unlock_authenticator_button};
        // Pass 0 re-enrols and pass 1 unlocks the single registered authenticator, each chosen
        // through the list screen.
        for (int i = 0; i < 2; i++) {
            app.click(R.id.list_registered_authenticators_button);
            assertTrue(app.visibleText(), app.top instanceof ListAuthenticatorsActivity);
            ListView list = (ListView) app.top.findViewById(R.id.list_view_matching_authenticators);
            assertEquals(1, list.getCount());
            // The row must be selected before the operation button acts on it.
            list.performItemClick(list.getChildAt(0), 0, 0);
            app.click(operations[i]);
            assertTrue(app.top instanceof AuthenticatorsActivity);
        }
        // The silent authenticator has no verify-and-re-enrol screen: the re-enrolment's error stays open.
        assertTrue(app.visibleText(), app.visibleText().contains(app.top.getString(R.string.authenticator_reenrol_failure)));
        assertToast(R.string.authenticator_unlock_complete);
        // The unlock must show in the SDK's lock status, not just in the toast.
        assertEquals(IFidoSdk.LockStatus.Unlocked, sdk().getLockStatus("D409#0602"));
    }

    @Test
    public void tabbedLoginOpensHome() throws Exception {
        setting("pref_tabbed_auth_ui");
        app.click(R.id.login_button).pick(loginId);
        boolean tabbed = false;
        // The tab screen has finished by the time Home is on top, so the test searches every
        // opened screen for it.
        for (android.app.Activity screen : app.screens) {
            tabbed |= screen instanceof LoginAuthenticateTabActivity;
        }
        assertTrue(tabbed);
        assertTrue(app.visibleText(), app.top instanceof HomeActivity);
        assertTrue(app.visibleText().contains("D409#0602"));
    }
}
