/*
 * The steps run as a chain started from onCreate. CreateAccountTask creates the account and
 * fetches a registration request in the background. Then, on the UI thread, it stores the request,
 * records its app ID and hands it to the FIDO client with the standard authenticator choice UI.
 * The FIDO client answers through this activity's callbacks: chooseAuthenticator delegates to the
 * custom chooser, and both onServerData and onUafRegistrationComplete start a
 * CreateAuthenticatorTask that posts their data to the server. Every failure ends in endWithError,
 * whose dialog closes the screen on OK.
 */
package com.pelmevan.cid.fido;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.core.IUafCancellableClientOperation;
import com.qualevik.fido.client.sdk.core.IUafRegistrationExCallback;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.pelmevan.cid.fido.db.CidAccount;
import com.pelmevan.cid.fido.exception.CommunicationsException;
import com.pelmevan.cid.fido.exception.ServerError;
import com.pelmevan.cid.fido.model.CreateAccount;
import com.pelmevan.cid.fido.model.CreateAuthenticator;
import com.pelmevan.cid.fido.model.CreateAuthenticatorResponse;
import com.pelmevan.cid.fido.model.CreateRegRequestResponse;

/**
 * A new account from a sponsorship (extras SponsorLoginId, SponsorshipToken, optional SponsorEnvId;
 * the server is the one IntroActivity set from the sponsor's RP URL): the account is created on
 * the server, its first authenticator is registered through the FIDO client, and the account is
 * stored on this device (CidAccount, registered accounts). Then the intro screen opens for login.
 */
public class CreateSponsorAccountActivity extends BaseActivity implements IUafRegistrationExCallback {

    /**
     * Request code handed to the chooser; onActivityResult passes every result on to it together
     * with its request code.
     */
    private static final int REQ_CODE_CHOOSE_AUTHENTICATOR = 10;

    private CidCustomAuthenticatorChooser mAuthenticatorChooser;
    /**
     * Set when the registration request arrives; CreateAuthenticatorTask reads its request id, so
     * no such task may start before it.
     */
    private CreateRegRequestResponse mCreateRegRequestResponse;
    /**
     * The running registration, used to cancel the FIDO client's authentication UI when the server
     * rejects ADoS data.
     */
    private IUafCancellableClientOperation mRegistrationOperation;
    /**
     * Profile of the new account; it is set in the background task and later stored in CidAccount
     * and in the registered accounts.
     */
    private String mCidProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_sponsor_account);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.silver_top_1));
        getSupportActionBar().setSubtitle(R.string.app_subtitle);
        mAuthenticatorChooser = new CidCustomAuthenticatorChooser(this, REQ_CODE_CHOOSE_AUTHENTICATOR);
        ((TextView) findViewById(R.id.create_account_status)).setText(R.string.creating_account);
        // Server calls cannot run on the UI thread, so the whole sequence begins in a background
        // task.
        new CreateAccountTask().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mAuthenticatorChooser.processActivityResult(requestCode, resultCode, data);
    }

    protected String getLoginId() {
        return getIntent().getStringExtra("SponsorLoginId");
    }

    /** Runs in the background: creates the account on the server and gives its CID profile. */
    protected String createAccount() {
        CreateAccount account = new CreateAccount();
        account.setLoginId(getLoginId());
        account.setSponsorshipToken(getIntent().getStringExtra("SponsorshipToken"));
        // Blocking network call; its server and communication failures surface in the catch
        // clauses of CreateAccountTask.
        return getRelyingPartyComms().createAccount(account).getCidProfile();
    }

    /** The account, then a registration request for its first authenticator. */
    class CreateAccountTask extends AsyncTask<Void, Void, ServerOperationResult<CreateRegRequestResponse>> {
        @Override
        protected ServerOperationResult<CreateRegRequestResponse> doInBackground(Void... params) {
            try {
                mCidProfile = createAccount();
                // The server lets this profile register before it has a session.
                CoreApplication.setCidProfile(mCidProfile);
                return new ServerOperationResult<>(getRelyingPartyComms().createRegRequest());
            } catch (ServerError e) {
                // Both kinds of failure become an unsuccessful result carrying the error, so
                // onPostExecute handles them the same way.
                return new ServerOperationResult<>(e.getError());
            } catch (CommunicationsException e) {
                return new ServerOperationResult<>(e.getError());
            }
        }

        @Override
        protected void onPostExecute(ServerOperationResult<CreateRegRequestResponse> result) {
            if (!result.isSuccessful()) {
                endWithError(result.getError().getMessage());
                return;
            }
            mCreateRegRequestResponse = result.getResponse();
            // The app ID is taken from the registration request and is later stored with the
            // account.
            CoreApplication.setAppId(mCreateRegRequestResponse.getFidoRegistrationRequest());
            ((TextView) findViewById(R.id.create_account_status)).setText(R.string.registering_authenticator);
            // The standard choice UI is set before register so that the FIDO client uses it for
            // this operation.
            getFidoUaf().setAuthenticatorChoiceUI(IFidoSdk.AuthenticatorChoiceUI.Standard);
            mRegistrationOperation = getFidoUaf().register(mCreateRegRequestResponse.getFidoRegistrationRequest(),
                    CreateSponsorAccountActivity.this);
        }
    }

    /** Sends a registration response (or, with adosCallback, an ADoS authenticator's data) to the server. */
    class CreateAuthenticatorTask extends AsyncTask<Void, Void, ServerOperationResult<CreateAuthenticatorResponse>> {
        private final CreateAuthenticator createAuthenticator = new CreateAuthenticator();
        private final IServerDataAuthenticateCallback adosCallback;

        /**
         * The data is either the final registration response or ADoS data; the challenge id ties
         * it to the request that CreateAccountTask fetched.
         */
        CreateAuthenticatorTask(String fidoResponse, IServerDataAuthenticateCallback adosCallback) {
            createAuthenticator.setRegistrationChallengeId(mCreateRegRequestResponse.getRegistrationRequestId());
            createAuthenticator.setFidoReqistrationResponse(fidoResponse);
            this.adosCallback = adosCallback;
        }

        @Override
        protected ServerOperationResult<CreateAuthenticatorResponse> doInBackground(Void... params) {
            try {
                return new ServerOperationResult<>(getRelyingPartyComms().createAuthenticator(createAuthenticator));
            } catch (ServerError e) {
                return new ServerOperationResult<>(e.getError());
            } catch (CommunicationsException e) {
                return new ServerOperationResult<>(e.getError());
            }
        }

        @Override
        protected void onPostExecute(ServerOperationResult<CreateAuthenticatorResponse> result) {
            if (!result.isSuccessful()) {
                // With an ADoS callback the FIDO client is waiting on its UI, so that UI is
                // cancelled; otherwise the client is told of the failed registration response with
                // the fixed code 1500.
                if (adosCallback != null) {
                    mRegistrationOperation.cancelAuthenticationUI();
                } else {
                    getFidoUaf().notifyUafResult(createAuthenticator.getFidoReqistrationResponse(), (short) 1500);
                }
                endWithError(result.getError().getMessage());
                return;
            }
            CreateAuthenticatorResponse response = result.getResponse();
            // An ADoS step returns the server's confirmation and code to the waiting FIDO client
            // and stops here; the account is stored only after the final registration response.
            if (adosCallback != null) {
                adosCallback.onServerAuthenticateComplete(response.getFidoRegistrationConfirmation(),
                        response.getFidoResponseCode().shortValue());
                return;
            }
            getFidoUaf().notifyUafResult(response.getFidoRegistrationConfirmation(),
                    response.getFidoResponseCode().shortValue());
            // The FIDO client is told the server's result before this check, and any code other
            // than 1200 ends the flow without storing the account.
            if (response.getFidoResponseCode().intValue() != 1200) {
                endWithError(response.getFidoResponseMsg());
                return;
            }
            String envId = getIntent().getStringExtra("SponsorEnvId");
            // A sponsor's environment id takes precedence over the current server environment; the
            // RP URL and app ID are the ones current at this moment.
            CoreApplication.insertCidAccount(new CidAccount(mCidProfile, getLoginId(),
                    envId != null ? envId : CoreApplication.getCidServerEnv(), CoreApplication.getCurrentCidFidoRPurl(),
                    CoreApplication.getAppId()), getApplicationContext());
            CoreApplication.addRegisteredFidoAccount(mCidProfile);
            Toast.makeText(getApplicationContext(), getString(R.string.account_created, getLoginId()), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(CreateSponsorAccountActivity.this, IntroActivity.class);
            // CLEAR_TOP returns to an IntroActivity already in the task and closes the screens
            // above it; this screen then finishes.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    private void endWithError(String message) {
        findViewById(R.id.create_account_progress).setVisibility(View.GONE);
        displayErrorExit(message);
    }

    @Override
    public void chooseAuthenticator(Authenticator[][] authenticators, IChooseAuthenticatorCallback callback) {
        mAuthenticatorChooser.chooseAuthenticator(authenticators, callback);
    }

    @Override
    public void onServerData(String serverData, IServerDataAuthenticateCallback callback) {
        new CreateAuthenticatorTask(serverData, callback).execute();
    }

    @Override
    public void onUafRegistrationComplete(String uafResponse) {
        new CreateAuthenticatorTask(uafResponse, null).execute();
    }

    @Override
    public void onUafRegistrationFailed(Error error) {
        // A registration failure reported by the FIDO client shows its message, and the dialog
        // closes the screen on OK.
        endWithError(error.getMessage());
    }

    @Override
    public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators authenticators) {
    }
}
