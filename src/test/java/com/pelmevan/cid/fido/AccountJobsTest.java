package com.pelmevan.cid.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.UUID;

/** A1-A3: new accounts by sponsorship QR code and link; this device added to an account. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    static final String SILENT = "D409#0602";
    static final String SILENT_TITLE = "Silent";

    @Before
    public void newProcess() {
        // Clears the SDK, session and profile left by the previous test.
        AppRun.newProcess();
    }

    /** From the launcher: the intro drawer's item, then the scan of the QR text. */
    static AppRun scan(int drawerItem, String qr) throws Exception {
        AppRun app = new AppRun().start(AppRun.launcher());
        IntroActivity intro = (IntroActivity) app.top;
        // The listener is called directly with the menu item, without opening the drawer.
        intro.onNavigationItemSelected(((NavigationView) intro.findViewById(R.id.nav_view)).getMenu().findItem(drawerItem));
        app.settle();
        // The policy screen appears only some of the time; its read button goes on to the scanner.
        if (app.top instanceof PrivacyPolicyActivity) {
            app.click(R.id.privacy_read);
        }
        ((CidQRCodeScannerActivity) app.top).handleResult(new Result(qr, null, null, BarcodeFormat.QR_CODE));
        // The scan result may open further screens, so the app is settled before the caller picks.
        return app.settle();
    }

    /** A new account by the sponsor's QR code, its first authenticator the one of the given title. */
    static AppRun newAccount(String loginId, String authenticator) throws Exception {
        // Index 1 of the sponsor answer is the QR text.
        return scan(R.id.nav_new_account, AppRun.sponsor(loginId)[1]).pick(authenticator);
    }

    static void assertStored(AppRun app, String loginId) {
        // The local account must carry the login id, and that id must also be listed among the
        // registered FIDO accounts.
        assertTrue(app.top instanceof IntroActivity);
        assertEquals(loginId, CoreApplication.getCidAccount(loginId, RuntimeEnvironment.getApplication()).getClientLoginId());
        assertTrue(Arrays.asList(CoreApplication.getRegisteredFidoAccounts()).contains(loginId));
    }

    @Test
    public void sponsorshipQrCreatesTheAccountWithItsFirstAuthenticator() throws Exception {
        String loginId = "qr-" + UUID.randomUUID();
        assertStored(newAccount(loginId, SILENT_TITLE), loginId);
    }

    @Test
    public void qrOfAnotherActionIsAnInvalidCode() throws Exception {
        // Turning A=sponsor into A=device gives a QR for another action, which the new-account
        // scan rejects with a toast while staying on the intro screen.
        String qr = AppRun.sponsor("other-" + UUID.randomUUID())[1].replace("A=sponsor", "A=device");
        AppRun app = scan(R.id.nav_new_account, qr);
        assertEquals("Invalid code", ShadowToast.getTextOfLatestToast());
        assertTrue(app.top instanceof IntroActivity);
    }

    @Test
    public void sponsorshipLinkCreatesTheAccount() throws Exception {
        String loginId = "link-" + UUID.randomUUID();
        // The link (index 2) arrives as a VIEW intent, as from a browser; the policy screen and
        // then the authenticator chooser follow.
        AppRun app = new AppRun().start(new Intent(Intent.ACTION_VIEW, Uri.parse(AppRun.sponsor(loginId)[2])));
        app.click(R.id.privacy_read).pick(SILENT_TITLE);
        assertStored(app, loginId);
    }

    @Test
    public void linkWithoutLoginIdOpensAPlainStart() throws Exception {
        String loginId = "nolink-" + UUID.randomUUID();
        // The regex drops the ID parameter up to the next '&' or the end, e.g. "a=1&ID=x&b=2"
        // becomes "a=1&b=2".
        String link = AppRun.sponsor(loginId)[2].replaceAll("&ID=[^&]*", "");
        AppRun app = new AppRun().start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertTrue(app.top instanceof IntroActivity);
        // No dialog and no stored account: the link opened only the plain start.
        assertNull(app.dialog());
        assertTrue(CoreApplication.getAllCidAccounts(app.top).isEmpty());
    }

    @Test
    public void deviceCodeAddsThisDeviceToTheAccount() throws Exception {
        // Logged in on the account's device: "Add a device" shows the device code as a QR code.
        String loginId = "device-" + UUID.randomUUID();
        // Login, account pick and silent authentication lead to Home, whose device-code button
        // asks for the silent authenticator again before "Accept".
        AppRun first = newAccount(loginId, SILENT_TITLE).click(R.id.login_button).pick(loginId)
                .pick(SILENT_TITLE).click(R.id.home_new_device_code).pick(SILENT_TITLE).clickText("Accept");
        // The QR bitmap is read pixel by pixel so that ZXing can decode the device code text from
        // it.
        Bitmap qr = ((BitmapDrawable) ((ImageView) first.top.findViewById(R.id.device_code_qr)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // This device scans it and registers an authenticator of its own for the login.
        CoreApplication.deleteCidAccount(loginId, RuntimeEnvironment.getApplication());
        // The local account was deleted just before, so assertStored proves that the scan and the
        // new "Offline OTP" registration brought it back.
        assertStored(scan(R.id.nav_add_device, text).pick("Offline OTP"), loginId);
    }
}
