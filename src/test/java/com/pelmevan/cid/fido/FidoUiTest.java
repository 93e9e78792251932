/*
 * Drives the SDK's screens instead of answering in code: the authenticator list, the app's
 * transaction screen and the paged capture UI, each with a newly sponsored user on the local
 * relying-party server. The authentication callback passes the choice to
 * CidCustomAuthenticatorChooser and transactions to CidCustomTransactionDisplayer. Both start
 * activities for result from a plain host activity. started builds the recorded activity, a click
 * finishes it, and resultOf feeds its result back to both helpers with the request code they were
 * created with. Registration still picks sets by AAID in code. State moves through fields (chosen,
 * offered, paged, outcome, failure) that the callbacks write and the tests read.
 */
package com.pelmevan.cid.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.pelmevan.cid.fido.model.CreateAccount;
import com.pelmevan.cid.fido.model.CreateAuthRequestResponse;
import com.pelmevan.cid.fido.model.CreateAuthenticator;
import com.pelmevan.cid.fido.model.CreateRegRequestResponse;
import com.pelmevan.cid.fido.model.CreateSession;
import com.pelmevan.cid.fido.model.CreateTransactionAuthRequest;
import com.pelmevan.cid.fido.model.ValidateTransactionAuth;
import com.qualevik.fido.client.sdk.core.AuthenticationCallback;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.FidoSdkFactory;
import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.core.IUafCancellableClientOperation;
import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationExCallback;
import com.qualevik.fido.client.sdk.core.engine.CaptureHosting;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.ui.CaptureFragmentPagerAdapter;
import com.qualevik.fido.client.sdk.ui.ChooserActivity;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.qualevik.sdk.authenticator.CaptureFragmentViewPager;
import com.qualevik.sdk.authenticator.DefaultCaptureFragmentFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

/**
 * The FIDO client's screens (authenticator choice, transaction, paged capture) against the
 * running relying-party stand-in (port -Dstub.server.port, default 8085).
 */
@RunWith(RobolectricTestRunner.class)
public class FidoUiTest {

    private static final int PORT = Integer.getInteger("stub.server.port", 8085);
    private static final String OTP = "D409#0702";
    private static final String SILENT = "D409#0602";

    private final RelyingPartyComms comms = new RelyingPartyComms();
    private IFidoSdk sdk;
    private String profile;
    private String outcome;
    private Error failure;
    /**
     * The plain activity the chooser and displayer start their screens from; started reads its
     * recorded start requests.
     */
    private Activity host;
    private String chosen;
    private PagedUIAuthenticators paged;
    private Authenticator[][] offered;
    private CidCustomAuthenticatorChooser chooser;
    private CidCustomTransactionDisplayer displayer;

    @Before
    public void newUserOnTheStandIn() throws Exception {
        CoreApplication.setContext(RuntimeEnvironment.getApplication());
        CoreApplication.setSessionId(null);
        CoreApplication.setCidServerEnv("TEST", "http://127.0.0.1:" + PORT + "/cid");
        sdk = FidoSdkFactory.getFidoSdk(RuntimeEnvironment.getApplication());
        sdk.initialise(new Bundle(), new DefaultCaptureFragmentFactory(), new IUafInitialiseCallback() {
            @Override
            public void onUafInitialiseComplete() {
            }

            @Override
            public void onUafInitialiseFailed(int code, String message) {
                failure = new Error(code, message);
            }
        });
        // JUnit creates a new instance for each test, so failure starts null and this checks that
        // initialise reported no error before returning.
        assertNull(failure);
        sdk.setAuthenticatorChoiceUI(IFidoSdk.AuthenticatorChoiceUI.Standard);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Request codes 10 and 12 are the ones pick and the transaction test later pass to
        // resultOf.
        chooser = new CidCustomAuthenticatorChooser(host, 10);
        displayer = new CidCustomTransactionDisplayer(host, 12);

        String loginId = "user-" + UUID.randomUUID();
        // The operator endpoint returns a sponsorship code for the new login id, which
        // createAccount takes as its token.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/operator/sponsor").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"loginId\":\"" + loginId + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        CreateAccount account = new CreateAccount();
        account.setLoginId(loginId);
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            account.setSponsorshipToken(JsonParser.parseString(s.next()).getAsJsonObject().get("code").getAsString());
        }
        profile = comms.createAccount(account).getCidProfile();
        CoreApplication.setCidProfile(profile);
    }

    /** The app's registration callback: the sets of the chosen AAIDs, in that order. */
    private final IUafRegistrationExCallback registration = new IUafRegistrationExCallback() {
        @Override
        public void chooseAuthenticator(Authenticator[][] sets, IChooseAuthenticatorCallback callback) {
            // chosen holds AAIDs separated by spaces. Sets come back in the order of chosen, not
            // the order offered, and an AAID with no matching set is skipped, so the result can be
            // empty.
            List<Authenticator[]> picked = new ArrayList<Authenticator[]>();
            for (String aaid : chosen.split(" ")) {
                for (Authenticator[] set : sets) {
                    if (set[0].getAaid().equals(aaid)) {
                        picked.add(set);
                    }
                }
            }
            callback.onChooseAuthenticatorComplete(picked.toArray(new Authenticator[0][]));
        }

        @Override
        public void onServerData(String data, IServerDataAuthenticateCallback callback) {
        }

        @Override
        public void onUafRegistrationComplete(String response) {
            outcome = response;
        }

        @Override
        public void onUafRegistrationFailed(Error error) {
            failure = error;
        }

        @Override
        public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators authenticators) {
            // Only called in Paged choice mode; the pages test reads this field.
            paged = authenticators;
        }
    };

    /** The app's authentication callback, as IntroActivity/TransactionActivity join the SDK screens. */
    private final AuthenticationCallback authentication = new AuthenticationCallback() {
        @Override
        public void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback callback) {
            callback.onChooseAccountComplete(accounts[0]);
        }

        @Override
        public void chooseAuthenticator(Authenticator[][] sets, IChooseAuthenticatorCallback callback) {
            offered = sets;
            chooser.chooseAuthenticator(sets, callback);
        }

        @Override
        public void displayTransaction(Transaction transaction, IDisplayTransactionCallback callback) {
            displayer.displayTransaction(transaction, callback);
        }

        @Override
        public void onServerData(String data, IServerDataAuthenticateCallback callback) {
        }

        @Override
        public void onUafAuthenticationComplete(String response) {
            outcome = response;
        }

        @Override
        public void onUafAuthenticationFailed(Error error) {
            failure = error;
        }
    };

    private void register(String aaid) {
        chosen = aaid;
        outcome = null;
        CreateRegRequestResponse request = comms.createRegRequest();
        sdk.register(request.getFidoRegistrationRequest(), registration);
        showCaptureScreen();
        assertNotNull("registration failed: " + failure, outcome);
        CreateAuthenticator created = new CreateAuthenticator();
        created.setRegistrationChallengeId(request.getRegistrationRequestId());
        created.setFidoReqistrationResponse(outcome);
        // The code passed to notifyUafResult is fixed at 1200 rather than read from the server's
        // answer.
        sdk.notifyUafResult(comms.createAuthenticator(created).getFidoRegistrationConfirmation(), (short) 1200);
    }

    /** The capture host the client starts for an authenticator with a screen. */
    private static boolean showCaptureScreen() {
        // Skips recorded intents whose action is not the capture action until a capture intent is
        // found or none are left, and returns false when none was found.
        Intent capture;
        do {
            capture = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (capture != null && !CaptureHosting.ACTION_CAPTURE.equals(capture.getAction()));
        if (capture == null) {
            return false;
        }
        Robolectric.buildActivity(CustomCaptureActivity.class, capture).setup();
        ShadowLooper.idleMainLooper();
        return true;
    }

    /** The screen the SDK UI helper started from the host, run until it gives its result to the helper. */
    private <A extends Activity> A started(Class<A> type) {
        // Pops the host's next start-for-result request and checks that it targets the expected
        // class. It then builds that activity from the same intent, so the screen sees the extras
        // the helper sent.
        ShadowActivity.IntentForResult next = Shadows.shadowOf(host).getNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, next.intent).setup().get();
    }

    private void resultOf(Activity screen, int requestCode) {
        assertTrue(screen.isFinishing());
        ShadowActivity shadow = Shadows.shadowOf(screen);
        // Both helpers get the same result; the request code tells which of them started the
        // screen.
        chooser.processActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
        displayer.processActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
    }

    /** The SDK's authenticator list offers every set; the row of the AAID is tapped. */
    private void pick(String aaid) {
        ChooserActivity list = started(ChooserActivity.class);
        // The list must have one item per offered set.
        assertEquals(offered.length, list.getIntent().getStringArrayExtra(ChooserActivity.EXTRA_ITEMS).length);
        int row = 0;
        // The row is the index of the set whose first AAID matches, taking the list in the offered
        // order.
        while (!offered[row][0].getAaid().equals(aaid)) {
            row++;
        }
        // The ListView is the first child of the content frame, and clicking its item at row picks
        // that set.
        ListView view = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        view.performItemClick(null, row, row);
        // 10 is the chooser's request code from setUp.
        resultOf(list, 10);
    }

    /**
     * The request id is left unset; callers add the id of their own request before calling
     * createSession.
     */
    private CreateSession authenticate(String request, String aaid) {
        outcome = null;
        sdk.authenticate(request, IFidoSdk.AuthenticatorFilter.Unregistered, authentication);
        pick(aaid);
        // The boolean result is ignored, since an authenticator without a screen leaves no capture
        // intent.
        showCaptureScreen();
        assertNotNull("authentication failed: " + failure, outcome);
        CreateSession session = new CreateSession();
        session.setFidoAuthenticationResponse(outcome);
        return session;
    }

    /** Signs in with the OTP authenticator: the session that further registrations need. */
    private void login() {
        CreateAuthRequestResponse login = comms.createAuthRequest(profile);
        CreateSession session = authenticate(login.getFidoAuthenticationRequest(), OTP);
        session.setAuthenticationRequestId(login.getAuthenticationRequestId());
        // The session id is stored on CoreApplication, where later registrations in the same test
        // run under it.
        CoreApplication.setSessionId(comms.createSession(session).getSessionId());
    }

    @Test
    public void authenticationOffersBothRegisteredAuthenticatorsAndGoesOnWithThePickedOne() {
        register(OTP);
        login();
        // The second registration runs under the session opened by login.
        register(SILENT);
        CreateAuthRequestResponse request = comms.createAuthRequest(profile);
        CreateSession session = authenticate(request.getFidoAuthenticationRequest(), SILENT);
        // offered is what the chooser received during this authenticate call, so both registered
        // sets were listed.
        assertEquals(2, offered.length);
        session.setAuthenticationRequestId(request.getAuthenticationRequestId());
        // getLoggedInWith reports the AAID the server saw, which shows that the picked set, not
        // the first one listed, was used.
        assertEquals(SILENT, comms.createSession(session).getLoggedInWith());
    }

    @Test
    public void transactionIsShownAndAcceptCancelAndFraudReachTheClient() {
        register(OTP);
        login();

        CreateTransactionAuthRequest tx = new CreateTransactionAuthRequest();
        tx.setTransactionDescription("Pay 10 EUR to Bob");
        CreateAuthRequestResponse request = comms.createTransactionAuthRequest(tx);
        // Cancel and fraud come before ok, so the last pass leaves an accepted response for
        // validation after the loop; all three passes reuse the same server request.
        int[] buttons = { R.id.transaction_cancel, R.id.transaction_fraud, R.id.transaction_ok };
        for (int button : buttons) {
            outcome = null;
            failure = null;
            sdk.authenticate(request.getFidoAuthenticationRequest(), IFidoSdk.AuthenticatorFilter.Unregistered, authentication);
            pick(OTP);
            CidCustomDisplayTransactionActivity screen = started(CidCustomDisplayTransactionActivity.class);
            // The screen shows the description that was sent to the server.
            assertEquals("Pay 10 EUR to Bob", ((TextView) screen.findViewById(R.id.textView_transaction)).getText().toString());
            screen.findViewById(button).performClick();
            // 12 is the displayer's request code from setUp.
            resultOf(screen, 12);
            if (button == R.id.transaction_ok) {
                assertNotNull("accepted: " + failure, outcome);
            } else {
                assertNull(outcome);
                // Both the cancel and the fraud button reach the client as USER_CANCELLED.
                assertEquals(Error.USER_CANCELLED.getCode(), failure.getCode());
            }
        }
        ValidateTransactionAuth validate = new ValidateTransactionAuth();
        validate.setAuthenticationRequestId(request.getAuthenticationRequestId());
        // outcome holds the response from the ok pass, the last in the loop.
        validate.setFidoAuthenticationResponse(outcome);
        assertEquals(1200, comms.validateTransactionAuthRequest(validate).getFidoResponseCode().intValue());
    }

    @Test
    public void pagedUiHasOnePagePerAuthenticatorSet() {
        // In Paged mode the chosen sets reach onPagedUIAuthenticatorsReady as one
        // PagedUIAuthenticators. Three AAIDs in chosen give three sets.
        sdk.setAuthenticatorChoiceUI(IFidoSdk.AuthenticatorChoiceUI.Paged);
        chosen = "D409#0502 D409#0202 " + OTP;
        // The returned operation is kept so the capture UI can be cancelled at the end.
        IUafCancellableClientOperation operation = sdk.register(comms.createRegRequest().getFidoRegistrationRequest(), registration);
        assertNotNull("paged capture: " + failure, paged);
        // A set's capture starts on its page: the OTP set, which needs no user, waits for its page too.
        assertNull(outcome);

        // A FragmentActivity holding a view pager hosts the capture fragments; the pager is given
        // an id before its adapter adds fragments to it.
        FragmentActivity tabs = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CaptureFragmentViewPager pager = new CaptureFragmentViewPager(tabs, null);
        pager.setId(android.R.id.list);
        tabs.setContentView(pager);
        CaptureFragmentPagerAdapter adapter = new CaptureFragmentPagerAdapter(tabs.getSupportFragmentManager());
        pager.setAdapter(adapter);
        adapter.setAuthenticators(paged);
        // activate and idling the main looper let the fragment manager add the first page's
        // fragment.
        adapter.activate();
        ShadowLooper.idleMainLooper();

        assertEquals(3, paged.getAuthenticatorSets().length);
        assertEquals(3, adapter.getCount());
        // The adapter serves the SDK's own fragment for each page and returns null past the last
        // page, index 3 with three sets.
        assertSame(paged.getFragment(0), adapter.getItem(0));
        assertTrue(paged.getFragment(0).isAdded());
        assertNull(adapter.getItem(3));

        // The register pager's tabs are its factors (PASSCODE, PATTERN, ...), whatever the set order.
        RegisterFragmentPagerAdapter register = new RegisterFragmentPagerAdapter(tabs.getSupportFragmentManager(), paged);
        register.activate();
        // RegisterFragmentPagerAdapter has one tab per entry of its factors array and places set
        // fragments by factor, so page 1's fragment is tab 0 and page 0's is tab 1.
        assertEquals(RegisterFragmentPagerAdapter.factors.length, register.getCount());
        assertSame(paged.getFragment(1), register.getItem(0));
        assertSame(paged.getFragment(0), register.getItem(1));
        // Cancelling the capture UI ends the registration through onUafRegistrationFailed with
        // USER_CANCELLED.
        operation.cancelAuthenticationUI();
        assertEquals(Error.USER_CANCELLED.getCode(), failure.getCode());
    }
}
