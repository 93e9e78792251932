/*
 * Drives the app under Robolectric against the local relying party at AppRun.PORT through login,
 * logout, the inactivity timeout, offline one-time codes, PIN and passcode registration and
 * re-enrolment, and face and voice capture. Each test starts from AppRun.newProcess(), builds an
 * account through AccountJobsTest.newAccount or a sponsor link, then steers screens with AppRun's
 * chained click, pick, pickIfShown and settle calls. It asserts on the top activity, the visible
 * text, toasts, log lines and the keys the SDK holds. The helpers build on one another: srpAccount
 * uses adosAccount and typePin, assertPinRefusedThenLogsIn uses typePin, and look and say feed
 * camera frames and microphone samples to the capture screens, then wait for the app to answer.
 */
package com.pelmevan.cid.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.pelmevan.cid.fido.db.CidAccount;
import com.pelmevan.cid.fido.exception.ServerError;
import com.pelmevan.cid.fido.model.CreateAccount;
import com.pelmevan.cid.fido.model.CreateSession;
import com.qualevik.sdk.face.CameraView;
import com.qualevik.sdk.faceauthenticator.FaceCaptureTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import static com.qualevik.sdk.voiceauthenticator.VoiceAuthenticatorTest.microphone;
import static com.qualevik.sdk.voiceauthenticator.VoiceAuthenticatorTest.speech;
import static com.qualevik.sdk.voiceauthenticator.VoiceAuthenticatorTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** L1 login, L3 login errors, L4 logout; P4 the offline OTP; F1 and F6 PINs, H4 re-enrolment; F4 and F5 the server's (ADoS) face and voice matching. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * Indexed by digit value so typePin can turn a character into its key with digit - '0'; for
     * example '7' gives index 7 and R.id.key_7, so the order must stay 0 to 9.
     */
    private static final int[] KEYS = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
            R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};
    /**
     * Stored as the sponsor environment and on accounts made locally by
     * accountWithoutAuthenticator, so those accounts point at the test server.
     */
    private static final String RP = "http://127.0.0.1:" + AppRun.PORT + "/cid";

    @Before
    public void newProcess() {
        // Runs before every test, so each test begins from the state AppRun.newProcess() sets up.
        AppRun.newProcess();
    }

    /** Log in button, the account picked from the list. */
    private static AppRun logIn(AppRun app, String loginId) throws Exception {
        // Returns the AppRun left after the account pick, so callers can chain a further pick of
        // the authenticator.
        return app.click(R.id.login_button).pick(loginId);
    }

    private static AppRun loggedIn() throws Exception {
        // A random suffix gives each run an account id no earlier run has used on the shared
        // server.
        String loginId = "login-" + UUID.randomUUID();
        // The new account is registered with the silent authenticator, then logged in by picking
        // that same authenticator.
        AppRun app = logIn(AccountJobsTest.newAccount(loginId, AccountJobsTest.SILENT_TITLE), loginId).pick(AccountJobsTest.SILENT_TITLE);
        assertTrue(app.visibleText(), app.top instanceof HomeActivity);
        return app;
    }

    /** An account of this device that the server knows, with no authenticator registered here. */
    private static String accountWithoutAuthenticator(boolean onServer) throws Exception {
        // onServer false leaves only the local record, which the server does not know; true also
        // creates the account on the server with the first value sponsor() returns as its token.
        String loginId = "bare-" + UUID.randomUUID();
        CoreApplication.setSponsorCidEnv(RP);
        if (onServer) {
            CreateAccount account = new CreateAccount();
            account.setLoginId(loginId);
            account.setSponsorshipToken(AppRun.sponsor(loginId)[0]);
            new RelyingPartyComms().createAccount(account);
        }
        // The local record is inserted in both cases and no authenticator is registered for it on
        // this device.
        CoreApplication.insertCidAccount(new CidAccount(loginId, loginId, "DEFAULT", RP, null), RuntimeEnvironment.getApplication());
        return loginId;
    }

    @Test
    public void loginOpensHomeWithTheLoginsDetails() throws Exception {
        AppRun app = loggedIn();
        String text = app.visibleText();
        assertTrue(text, text.contains("Logged in as login-") && text.contains(AccountJobsTest.SILENT)
                && text.contains("first login"));
        assertTrue(CoreApplication.isLoggedin);
    }

    @Test
    public void hubOpensTheAccountsScreens() throws Exception {
        AppRun app = loggedIn();
        android.app.Activity home = app.top;
        int[] buttons = {R.id.home_authenticators, R.id.home_inband_test, R.id.home_new_device_code, R.id.home_history};
        String[] opened = {"AuthenticatorsActivity", "TransactionActivity INBANDTEST", "TransactionActivity NEWDEVICECODE",
                "TransHistoryActivity"};
        for (int i = 0; i < buttons.length; i++) {
            // The screen count before the click is the index the newly opened screen gets, so
            // screens.get(before) reads exactly the one this button opened.
            int before = app.screens.size();
            home.findViewById(buttons[i]).performClick();
            android.app.Activity screen = app.settle().screens.get(before);
            String step = screen.getIntent().getStringExtra("StepUpCode");
            // The expected name adds the StepUpCode extra when there is one; for example the
            // in-band button must give "TransactionActivity INBANDTEST", while the history screen
            // has no extra and stays "TransHistoryActivity".
            assertEquals(opened[i], screen.getClass().getSimpleName() + (step == null ? "" : " " + step));
        }
    }

    @Test
    public void accountUnknownToTheServerIsRemoved() throws Exception {
        String loginId = accountWithoutAuthenticator(false);
        AppRun app = logIn(new AppRun().start(AppRun.launcher()), loginId);
        // Besides the message, the local record of the account must be gone afterwards.
        assertTrue(app.visibleText().contains(app.top.getString(R.string.account_not_found)));
        assertNull(CoreApplication.getCidAccount(loginId, RuntimeEnvironment.getApplication()));
    }

    @Test
    public void noAuthenticatorOnThisDeviceOpensLoginActivity() throws Exception {
        String loginId = accountWithoutAuthenticator(true);
        AppRun app = logIn(new AppRun().start(AppRun.launcher()), loginId);
        assertTrue(app.top instanceof LoginActivity);
        assertTrue(app.visibleText().contains(loginId));
    }

    @Test
    public void cancelledLoginCancelsTheServersRequest() throws Exception {
        String loginId = "cancel-" + UUID.randomUUID();
        AppRun app = logIn(AccountJobsTest.newAccount(loginId, AccountJobsTest.SILENT_TITLE), loginId);
        CreateSession laterUse = new CreateSession();
        // back() leaves the authenticator choice, and the intro screen's mAuthRequestId is then
        // used directly against the server; the server's refusal shows the request was cancelled
        // there.
        laterUse.setAuthenticationRequestId(((IntroActivity) app.back().top).mAuthRequestId);
        assertEquals("The request is no longer pending",
                assertThrows(ServerError.class, () -> new RelyingPartyComms().createSession(laterUse)).getMessage());
    }

    @Test
    public void authenticatorRevokedOnTheServerIsDeregisteredHere() throws Exception {
        String loginId = "revoked-" + UUID.randomUUID();
        AppRun app = logIn(AccountJobsTest.newAccount(loginId, AccountJobsTest.SILENT_TITLE), loginId).pick(AccountJobsTest.SILENT_TITLE);
        // Read while still logged in, so the key lookup at the end checks the same profile after
        // logout.
        String profile = CoreApplication.getCidProfile();
        RelyingPartyComms comms = new RelyingPartyComms();
        // The account is new and was registered with one authenticator, so the first entry of the
        // list is the one to revoke.
        comms.deleteAuthenticator(comms.listAuthenticators().getAuthenticatorInfoList()[0].getId());
        // pickIfShown is used because after revocation the authenticator choice may not appear.
        app = logIn(app.click(R.id.home_logout), loginId).pickIfShown(AccountJobsTest.SILENT_TITLE);
        assertTrue(app.visibleText(), app.visibleText().contains("The authenticator has been revoked"));
        ArrayList<View> ok = new ArrayList<>();
        app.dialog().getWindow().getDecorView().findViewsWithText(ok, "OK", View.FIND_VIEWS_WITH_TEXT);
        ok.get(ok.size() - 1).performClick(); // the message ("revoked") matches too
        app.settle();
        assertEquals("Deregister " + AccountJobsTest.SILENT, ShadowToast.getTextOfLatestToast());
        // Deregistering removes every key of the profile from the SDK.
        assertTrue(CoreApplication.getFidoSdk().getKeys(CoreApplication.getAppId(), profile).isEmpty());
    }

    @Test
    public void logoutReturnsToIntro() throws Exception {
        AppRun app = loggedIn().click(R.id.home_logout);
        assertTrue(app.top instanceof IntroActivity);
        assertNull(CoreApplication.getSessionId());
    }

    @Test
    public void tenMinutesWithoutInteractionLogOut() throws Exception {
        AppRun app = loggedIn();
        // Advances the main looper's clock by ten minutes so the inactivity timer fires; settle
        // then lets the intro screen come up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        app.settle();
        assertTrue(app.top instanceof IntroActivity);
        assertEquals(app.top.getString(R.string.logout_due_to_inactivity), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineOtpIsGeneratedShownAndSubmitted() throws Exception {
        String loginId = "otp-" + UUID.randomUUID();
        AppRun app = AccountJobsTest.newAccount(loginId, "Offline OTP");
        IntroActivity intro = (IntroActivity) app.top;
        // The menu item is selected through the activity's handler directly instead of opening the
        // drawer.
        intro.onNavigationItemSelected(((NavigationView) intro.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_ootp));
        String text = app.settle().pickIfShown(loginId).pick("Offline OTP").visibleText();
        // (?s) lets .* cross line breaks, so the check finds a six-digit code anywhere in the
        // visible text.
        assertTrue(text, text.contains(intro.getString(R.string.offline_otp_dialog_title)) && text.matches("(?s).*\\d{6}.*"));
    }

    @Test
    public void offlineOtpOfTheOneAccountHoldingItsKeyReachesItsHistory() throws Exception {
        // This account holds only the silent authenticator, so no account is picked below: the
        // code is expected to come from the one account that holds the Offline OTP key.
        AccountJobsTest.newAccount("silent-" + UUID.randomUUID(), AccountJobsTest.SILENT_TITLE);
        String loginId = "otp-" + UUID.randomUUID();
        AppRun app = AccountJobsTest.newAccount(loginId, "Offline OTP");
        IntroActivity intro = (IntroActivity) app.top;
        intro.onNavigationItemSelected(((NavigationView) intro.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_ootp));
        // The lazy prefix stops at the first run of six digits, which replaceAll keeps alone; for
        // example "Your code\n482913 expires" becomes "482913".
        String otp = app.settle().pick("Offline OTP").visibleText().replaceAll("(?s).*?(\\d{6}).*", "$1");
        // The same code must then be listed in that account's history after logging in.
        String text = logIn(app.back(), loginId).pick("Offline OTP").click(R.id.home_history).visibleText();
        assertTrue(text, text.contains("Offline OTP " + otp));
    }

    @Test
    public void tabbedOfflineOtpIsGeneratedOnItsPageAndShown() throws Exception {
        AppRun app = AccountJobsTest.newAccount("otp-" + UUID.randomUUID(), "Offline OTP");
        // commit() writes synchronously, so the preference is set before the menu selection reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app.top).edit().putBoolean("pref_tabbed_ootp_ui", true).commit();
        IntroActivity intro = (IntroActivity) app.top;
        intro.onNavigationItemSelected(((NavigationView) intro.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_ootp));
        assertTrue(app.settle().visibleText(), app.top instanceof GenerateOOTPTabActivity);
        // The OTP page generates when the user asks; the result goes back to the intro screen.
        String text = app.click(com.qualevik.sdk.authenticator.R.id.ootp_generate).visibleText();
        assertTrue(text, app.top == intro && text.contains(intro.getString(R.string.offline_otp_dialog_title))
                && text.matches("(?s).*\\d{6}.*"));
        // The first line logged under that tag must be the success of the submission to the
        // server.
        assertEquals("Successfully submitted OOTP to server", ShadowLog.getLogsForTag("CidFidoAuth").get(0).msg);
    }

    /** With the given ADoS setting on, a new account by link whose first authenticator is the one of the title. */
    private static AppRun adosAccount(String loginId, String setting, String title) throws Exception {
        // The preference is set before the link is opened, so the registration that follows sees
        // it; index 2 of sponsor() is the link, index 0 the token.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(setting, true).commit();
        return new AppRun().start(new Intent(Intent.ACTION_VIEW, Uri.parse(AppRun.sponsor(loginId)[2])))
                .click(R.id.privacy_read).pick(title);
    }

    /** A new account by link, its first authenticator the SRP passcode (ADoS) with the PIN 250913. */
    private static AppRun srpAccount(String loginId) throws Exception {
        AppRun app = adosAccount(loginId, "pref_srp_ados_passcode_enabled", "Passcode");
        // Typed twice, as the registration asks; the second entry must match the first.
        typePin(app, "250913");
        typePin(app, "250913");
        AccountJobsTest.assertStored(app, loginId);
        return app;
    }

    /** A wrong PIN is refused by the server, then the right one logs in. */
    private static void assertPinRefusedThenLogsIn(AppRun app, String wrong, String right) throws Exception {
        typePin(app, wrong);
        // The wrong PIN reaches the server and the failure text must be shown before the right PIN
        // is tried.
        assertTrue(app.visibleText(), app.visibleText().contains(app.top.getString(
                com.qualevik.sdk.authenticator.R.string.server_authentication_failed)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the PIN pad clears
        typePin(app, right);
        assertTrue(app.visibleText(), app.top instanceof HomeActivity);
    }

    @Test
    public void tabbedLoginWithOnlyAdosAuthenticatorsShowsNoSuitableAuthenticator() throws Exception {
        String loginId = "tab-srp-" + UUID.randomUUID();
        AppRun app = srpAccount(loginId);
        PreferenceManager.getDefaultSharedPreferences(app.top).edit().putBoolean("pref_tabbed_auth_ui", true).commit();
        String text = logIn(app, loginId).visibleText();
        boolean closed = false;
        // app.screens keeps every screen opened, so the loop detects that the tab screen was
        // opened and is finishing even though it is no longer on top.
        for (android.app.Activity screen : app.screens) {
            closed |= screen instanceof LoginAuthenticateTabActivity && screen.isFinishing();
        }
        assertTrue(text, closed && app.top instanceof IntroActivity && text.contains("No suitable authenticator"));
    }

    @Test
    public void srpPasscodeRegistersAndLogsInThroughTheServer() throws Exception {
        String loginId = "srp-" + UUID.randomUUID();
        // 250914 differs from the registered 250913 only in its last digit.
        assertPinRefusedThenLogsIn(logIn(srpAccount(loginId), loginId).pickIfShown("Passcode"), "250914", "250913");
    }

    @Test
    public void reenrolledPasscodeAsksTheCurrentThenANewPinAtTheNextLogin() throws Exception {
        String loginId = "reenrol-" + UUID.randomUUID();
        AppRun app = logIn(srpAccount(loginId), loginId).pickIfShown("Passcode");
        // This logs in with the registered PIN before re-enrolment is started from the hub.
        typePin(app, "250913");
        app.click(R.id.home_authenticators).click(R.id.list_registered_authenticators_button);
        ListView list = (ListView) app.top.findViewById(R.id.list_view_matching_authenticators);
        // The account has one registered authenticator, so the first row of the list is the
        // passcode.
        list.performItemClick(list.getChildAt(0), 0, 0);
        app.click(R.id.reenrol_authenticator_button);
        assertEquals(app.top.getString(R.string.authenticator_reenrol_complete), ShadowToast.getTextOfLatestToast());
        logIn(app.back().click(R.id.home_logout), loginId).pickIfShown("Passcode");
        for (String passcode : new String[] {"250913", "470158", "470158"}) { // the current one, then a new one twice
            ((EditText) app.top.findViewById(com.qualevik.sdk.authenticator.R.id.passcode_entry)).setText(passcode);
            app.click(com.qualevik.sdk.authenticator.R.id.passcode_ok);
        }
        assertTrue(app.visibleText(), app.top instanceof HomeActivity);
        // A reenrol counter of 1 on the only key shows one re-enrolment was recorded.
        assertEquals(1, CoreApplication.getFidoSdk().getKeys(CoreApplication.getAppId(), CoreApplication.getCidProfile()).get(0).getReenrolCounter());
        // The old PIN must now be refused and the new one accepted.
        assertPinRefusedThenLogsIn(logIn(app.click(R.id.home_logout), loginId).pickIfShown("Passcode"), "250913", "470158");
    }

    @Test
    public void secondAccountsPinRegistrationAsksTheKeptPinAndBothLogInWithIt() throws Exception {
        String[] loginIds = {"pin-" + UUID.randomUUID(), "pin-" + UUID.randomUUID()};
        AppRun app = AccountJobsTest.newAccount(loginIds[0], "Passcode");
        typePin(app, "470158");
        typePin(app, "470158");
        // afterCapture waits out the PIN screen before checking that the account is stored.
        AccountJobsTest.assertStored(afterCapture(app), loginIds[0]);
        app = AccountJobsTest.newAccount(loginIds[1], "Passcode");
        // The second registration asks for the PIN already kept, so it is typed once instead of
        // twice.
        assertTrue(app.visibleText(), app.visibleText().contains(app.top.getString(R.string.enter_pin_auth)));
        typePin(app, "470158");
        AccountJobsTest.assertStored(afterCapture(app), loginIds[1]);
        for (String loginId : loginIds) {
            // Each account must log in with the one shared PIN, and is logged out again so the
            // next can log in.
            typePin(logIn(app, loginId).pickIfShown("Passcode"), "470158");
            afterCapture(app);
            assertTrue(app.visibleText(), app.top instanceof HomeActivity);
            app.click(R.id.home_logout);
        }
    }

    /** The PIN screen completes a second after the PIN (its finish delay). */
    private static AppRun afterCapture(AppRun app) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // settle lets the screen that follows come to the top before the caller checks it.
        return app.settle();
    }

    @Test
    public void adosFaceOfAnotherPersonIsRefusedAndTheOwnLogsIn() throws Exception {
        String loginId = "face-" + UUID.randomUUID();
        AppRun app = adosAccount(loginId, "pref_ados_enabled", "Acme ADoS Face");
        // Enrolment uses the owner's face frames, then the photo is taken and confirmed.
        look(app, FaceCaptureTest::me);
        app.click(com.qualevik.custom_ui.R.id.takePhotoButton).click(com.qualevik.custom_ui.R.id.doneButton);
        AccountJobsTest.assertStored(app, loginId);
        // At login another person's frames are shown, which must be refused.
        look(logIn(app, loginId).pickIfShown("Acme ADoS Face"), FaceCaptureTest::other);
        String refused = app.top.getString(com.qualevik.custom_ui.R.string.face_verify_failed);
        waitFor(() -> app.visibleText().contains(refused));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the capture starts again
        // The face screen is held here because app.top changes once it finishes, and waitFor must
        // watch that same screen.
        Activity screen = app.top;
        look(app, FaceCaptureTest::me);
        waitFor(screen::isFinishing);
        assertTrue(app.settle().visibleText(), app.top instanceof HomeActivity);
    }

    /** The face looks into the camera of the face screen on top and blinks; then the app runs on. */
    private static void look(AppRun app, Function<Boolean, byte[]> face) throws Exception {
        CameraView camera = FaceCaptureTest.findCamera((ViewGroup) app.top.getWindow().getDecorView());
        // Five open-eyed frames, two closed and one open again make the blink; the looper is idled
        // after each so the frame is handled before the next.
        for (boolean eyesOpen : new boolean[] {true, true, true, true, true, false, false, true}) {
            camera.onPreviewFrame(face.apply(eyesOpen), null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        app.settle();
    }

    @Test
    public void adosVoiceOfAnotherSpeakerIsRefusedAndTheOwnLogsIn() throws Exception {
        String loginId = "voice-" + UUID.randomUUID();
        // Enrolment takes three recordings; after the first two the record button is enabled
        // again, and after the third the screen finishes.
        AppRun app = adosAccount(loginId, "pref_ados_enabled", "Acme ADoS Voice").click(com.qualevik.custom_ui.R.id.voice_continue_button);
        View record = app.top.findViewById(com.qualevik.custom_ui.R.id.record_button);
        say(app, speech(118, 1, 1), record::isEnabled);
        say(app, speech(118, 1, 2), record::isEnabled);
        say(app, speech(118, 1, 3), app.top::isFinishing);
        AccountJobsTest.assertStored(app, loginId);
        logIn(app, loginId).pickIfShown("Acme ADoS Voice");
        String refused = app.top.getString(com.qualevik.sdk.authenticator.R.string.server_authentication_failed);
        // A recording made with other arguments to speech must be refused at login; one with the
        // enrolment's first two arguments then logs in.
        say(app, speech(225, 1.25, 4), () -> app.visibleText().contains(refused));
        say(app, speech(118, 1, 5), app.top::isFinishing);
        assertTrue(app.visibleText(), app.top instanceof HomeActivity);
    }

    /** Records pcm with the record button of the voice screen on top, waits for the answer, and the app runs on. */
    private static void say(AppRun app, short[] pcm, BooleanSupplier answered) throws Exception {
        View record = app.top.findViewById(com.qualevik.custom_ui.R.id.record_button);
        // microphone counts the samples the app reads, so the wait below knows when the whole
        // recording has been consumed.
        AtomicInteger heard = microphone(pcm);
        waitFor(record::isEnabled);
        // The first click starts the recording and the second, once every sample is heard, stops
        // it.
        record.performClick();
        waitFor(() -> heard.get() == pcm.length);
        record.performClick();
        // answered decides what counts as the app's answer, for example the button enabled again,
        // a refusal text or the screen finishing.
        waitFor(answered);
        app.settle();
    }

    private static void typePin(AppRun app, String pin) throws Exception {
        for (char digit : pin.toCharArray()) {
            // Only the characters '0' to '9' map into KEYS; any other character gives an index
            // outside the array and throws.
            app.click(KEYS[digit - '0']);
        }
    }
}
