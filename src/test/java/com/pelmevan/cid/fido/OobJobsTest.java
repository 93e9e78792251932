/*
 * Tests transactions that the app confirms: the in-band test and the new device code from the hub,
 * the history list, and out-of-band transactions reached through the pending check or a push tap.
 * transaction() posts a transaction to the local server's operator endpoint as JSON and returns
 * the server's JSON answer. newAccount, loggedIn and confirm chain AppRun steps up to the
 * confirmation screen and press one of its buttons. outOfBand then asks the server for the
 * transaction's final status, so the status a test expects shows the server recorded the user's
 * answer.
 */
package com.pelmevan.cid.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** H5-H7 from the logged-in hub; P1-P3: out-of-band transactions from the pending check and a push. */
@RunWith(RobolectricTestRunner.class)
public class OobJobsTest {

    @Before
    public void newProcess() {
        AppRun.newProcess();
    }

    /** The operator puts an out-of-band transaction for the account: {transactionId, hrefId}. */
    private static JsonObject transaction(String loginId, String text) throws Exception {
        // The server addresses the transaction by the stored account's profile, not by its login
        // id.
        String profile = CoreApplication.getCidAccount(loginId, RuntimeEnvironment.getApplication()).getCidProfile();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppRun.PORT + "/operator/transaction").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The body is a JSON object with the userId and the description shown to the user.
            out.write(("{\"userId\":\"" + profile + "\",\"description\":\"" + text + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            // The answer is parsed as one JSON object; the push test reads its transactionId and
            // hrefId.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** A new account by the sponsor's QR code, registered with the silent authenticator: the intro screen. */
    private static AppRun newAccount(String loginId) throws Exception {
        return AccountJobsTest.newAccount(loginId, AccountJobsTest.SILENT_TITLE);
    }

    /** A new account, logged in: the hub. */
    private static AppRun loggedIn() throws Exception {
        String loginId = "oob-" + UUID.randomUUID();
        // pickIfShown is used because the authenticator choice may not appear at login.
        AppRun app = newAccount(loginId).click(R.id.login_button).pick(loginId).pickIfShown(AccountJobsTest.SILENT_TITLE);
        assertTrue(app.visibleText(), app.top instanceof HomeActivity);
        return app;
    }

    /** The transaction shown for confirmation, answered with the given button. */
    private static AppRun confirm(AppRun app, String text, int button) throws Exception {
        // The authenticator may be asked for before the transaction is shown, so it is picked if
        // shown.
        app.pickIfShown(AccountJobsTest.SILENT_TITLE);
        assertTrue(app.visibleText(), app.top instanceof CidCustomDisplayTransactionActivity);
        assertTrue(app.visibleText(), app.visibleText().contains(text));
        return app.click(button);
    }

    @Test
    public void inBandTestTransactionIsConfirmedAndCompletes() throws Exception {
        AppRun app = confirm(loggedIn().click(R.id.home_inband_test), "Inband FIDO Test Transaction",
                R.id.transaction_ok);
        assertTrue(app.visibleText(), app.top instanceof TransactionActivity
                && app.visibleText().contains(app.top.getString(R.string.inband_fido_test_complete)));
    }

    @Test
    public void inBandTestInTheTabbedUiIsConfirmedAndCompletes() throws Exception {
        AppRun app = loggedIn();
        // commit() writes synchronously, so the tabbed preference is in place before the button is
        // clicked.
        PreferenceManager.getDefaultSharedPreferences(app.top).edit().putBoolean("pref_tabbed_auth_ui", true).commit();
        String text = app.click(R.id.home_inband_test).visibleText();
        boolean tabbed = false;
        // Any opened screen counts, since the tab screen need not be on top when the text is read.
        for (android.app.Activity screen : app.screens) {
            tabbed |= screen instanceof AuthenticateTabActivity;
        }
        assertTrue(text, tabbed && text.contains("Inband FIDO Test Transaction"));
        // Confirmed, the tab screen's silent page captures and the transaction completes.
        app.clickText("OK");
        assertTrue(app.visibleText(), app.top instanceof TransactionActivity
                && app.visibleText().contains(app.top.getString(R.string.inband_fido_test_complete)));
    }

    @Test
    public void newDeviceCodeIsShownWithItsQrCode() throws Exception {
        AppRun app = confirm(loggedIn().click(R.id.home_new_device_code), "New Device Code",
                R.id.transaction_ok);
        assertTrue(app.visibleText(), app.top instanceof DeviceCodeActivity);
        // The QR code itself is read back by AccountJobsTest (A3, the other device scans it).
        String token = ((TextView) app.top.findViewById(R.id.device_code_token)).getText().toString();
        assertTrue(app.visibleText(), token.length() > 0 && app.visibleText().contains("Valid until"));
        assertTrue(((ImageView) app.top.findViewById(R.id.device_code_qr)).getDrawable() != null);
        // String.valueOf also covers log entries whose message is null; no log line may contain
        // the token.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> String.valueOf(log.msg).contains(token)));
    }

    @Test
    public void historyListsTheAccountsTransactions() throws Exception {
        AppRun app = loggedIn();
        // The operator's transaction is put for the account that is logged in, and must appear in
        // its history as pending.
        transaction(CoreApplication.getLoginUid(), "Pay 5 EUR to Carol");
        String text = app.click(R.id.home_history).visibleText();
        assertTrue(text, app.top instanceof TransHistoryActivity && text.contains("Pay 5 EUR to Carol") && text.contains("PENDING"));
    }

    private static String outOfBand(int button) throws Exception {
        String loginId = "oob-" + UUID.randomUUID();
        AppRun app = newAccount(loginId);
        transaction(loginId, "Pay 10 EUR to Bob");
        // Selecting the refresh item runs the pending check that finds the new transaction.
        app.top.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_ib_refresh));
        app.settle().pickIfShown(loginId);
        confirm(app, "Pay 10 EUR to Bob", button);
        PushActivity push = null;
        for (android.app.Activity screen : app.screens) {
            // The ternary keeps the last PushActivity opened; if none was opened push stays null
            // and the next line fails.
            push = screen instanceof PushActivity ? (PushActivity) screen : push;
        }
        assertTrue(push.isFinishing());
        // The status read here is the one the answer left on the server: SUCCESSFUL, CANCELLED or
        // FRAUD in the tests below.
        return new RelyingPartyComms().cancelTransaction(push.mAuthRequestId, false).getStatus();
    }

    @Test
    public void pendingTransactionIsApproved() throws Exception {
        assertEquals("SUCCESSFUL", outOfBand(R.id.transaction_ok));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.transaction_validation_success),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pendingTransactionIsDeclinedOrReportedAsFraud() throws Exception {
        assertEquals("CANCELLED", outOfBand(R.id.transaction_cancel));
        // A second newProcess lets the fraud run start like the first, within the same test.
        AppRun.newProcess();
        assertEquals("FRAUD", outOfBand(R.id.transaction_fraud));
    }

    @Test
    public void pushTapOpensTheTransaction() throws Exception {
        String loginId = "push-" + UUID.randomUUID();
        newAccount(loginId);
        JsonObject tx = transaction(loginId, "Pay 20 EUR to Dan");
        // The tap is handled as if the app started again, with a fresh process after the account
        // was made.
        AppRun.newProcess();
        // The extras carry what the push would: the transaction id, the hrefId as instanceId, the
        // text, and the account's client environment id followed by "|".
        Intent tap = AppRun.launcher().putExtra("id", tx.get("transactionId").getAsString())
                .putExtra("instanceId", tx.get("hrefId").getAsString()).putExtra("description", "Pay 20 EUR to Dan")
                .putExtra("push.arguments", CoreApplication.getCidAccount(loginId, RuntimeEnvironment.getApplication())
                        .getClientEnvId() + "|");
        confirm(new AppRun().start(tap), "Pay 20 EUR to Dan", R.id.transaction_ok);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.transaction_validation_success),
                ShadowToast.getTextOfLatestToast());
    }
}
