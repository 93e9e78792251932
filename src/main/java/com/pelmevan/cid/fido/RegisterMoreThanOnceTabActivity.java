/*
 * Runs a chain of FIDO UAF registrations inside one tabbed screen, registering one round after
 * another with the relying-party server. chooseAuthenticator builds the factor tabs only on its
 * first call and records whether the current round is the last one. When the SDK delivers a
 * registration response, CreateAuthenticatorTask posts it to the server and passes the server's
 * result to the SDK. It then either finishes with RESULT_OK or starts CreateRegRequestTask, which
 * fetches the next request and feeds it to register(), and that brings the SDK back to
 * chooseAuthenticator. Failures end the chain through onUafRegistrationFailed.
 */
package com.pelmevan.cid.fido;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.design.widget.TabLayout;
import android.view.WindowManager;
import android.widget.Toast;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.sdk.authenticator.CaptureFragmentViewPager;
import com.pelmevan.cid.fido.exception.CommunicationsException;
import com.pelmevan.cid.fido.exception.ServerError;
import com.pelmevan.cid.fido.model.CreateAuthenticator;
import com.pelmevan.cid.fido.model.CreateAuthenticatorResponse;
import com.pelmevan.cid.fido.model.CreateRegRequestResponse;

/**
 * Registration activity
 */
public class RegisterMoreThanOnceTabActivity extends RegisterTabActivity {

    /**
     * Holds the request task while it is running. The task clears this field when it finishes or
     * is cancelled.
     */
    private CreateRegRequestTask mCreateRegRequestTask = null;
    /**
     * Holds the running authenticator-creation task. It is cleared in onPostExecute and in
     * onCancelled.
     */
    private CreateAuthenticatorTask mCreateAuthenticatorTask = null;
    /**
     * Set on every chooseAuthenticator call and read in CreateAuthenticatorTask.onPostExecute to
     * choose between finishing and requesting another registration.
     */
    private boolean finalRegistration;

    @Override
    public void chooseAuthenticator(Authenticator[][] orderedGroups,
            final IChooseAuthenticatorCallback completion) {
        // A single remaining group marks the last round. For example, three groups give false and
        // the chain continues, while one group gives true and the screen finishes after success.
        finalRegistration = orderedGroups.length == 1;
        // Layout inflation isn't performaned again if the activtiy is already shown
        // multiple call backs are received for "new" registrations than once
        if (tabLayout == null) {
            // This block runs only while tabLayout is null, so only the first round inflates the
            // layout and builds the tabs. Later rounds keep the same screen and adapter.
            if (!isScreenCaptureEnabled()) {
                // FLAG_SECURE blocks screenshots and previews in the recents screen
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
            setContentView(R.layout.activity_register_more_than_once_tab);
            tabLayout = findViewById(R.id.tab_layout2);
            viewPager = findViewById(R.id.pager2);

            // This makes one tab for each entry of RegisterFragmentPagerAdapter.factors, in the
            // same order, which matches the page count that adapter reports while it is active and
            // unlocked.
            for (com.qualevik.sdk.authenticator.Authenticator.Factor factor : RegisterFragmentPagerAdapter.factors) {
                TabLayout.Tab tab = tabLayout.newTab();
                tab.setText(factor + "");
                tabLayout.addTab(tab);
            }

            adapter = new RegisterFragmentPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(adapter);
            viewPager.setSwipingEnabled(false);
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        }

        // This callback runs on every round, including rounds where the layout already exists.
        completion.onChooseAuthenticatorComplete(orderedGroups);
    }

    @Override
    public void onUafRegistrationComplete(final String response) {
        // Deactivating the adapter drops it back to the base adapter's page count, so the factor
        // pages no longer apply while the server call runs.
        setCurrentFidoOperation(null);
        adapter.deactivate();
        // registrationRequestId must already hold the id of the request that produced this
        // response. CreateRegRequestTask sets it for each later round.
        mCreateAuthenticatorTask = new CreateAuthenticatorTask(CoreApplication.getSessionId(), registrationRequestId, response);
        mCreateAuthenticatorTask.execute((Void) null);
    }

    protected void showSuccessfulRegistration() {
        Toast.makeText(this, R.string.registration_complete, Toast.LENGTH_LONG).show();
    }

    /**
     * Asks the server for the next registration request in the chain.
     */
    public class CreateRegRequestTask extends AsyncTask<Void, Void, ServerOperationResult<CreateRegRequestResponse>> {

        @Override
        protected void onCancelled() {
            // Cancellation only clears the field and reports no failure, unlike
            // CreateAuthenticatorTask.
            mCreateRegRequestTask = null;
        }

        @Override
        protected ServerOperationResult<CreateRegRequestResponse> doInBackground(Void... params) {
            ServerOperationResult<CreateRegRequestResponse> result;

            // Both exception types are turned into error results, so onPostExecute deals with a
            // single result shape.
            try {
                CreateRegRequestResponse response = CoreApplication.getRelyingPartyComms()
                        .createRegRequest();
                result = new ServerOperationResult<CreateRegRequestResponse>(response);
            } catch (ServerError e) {
                result = new ServerOperationResult<CreateRegRequestResponse>(e.getError());
            } catch (CommunicationsException e) {
                result = new ServerOperationResult<CreateRegRequestResponse>(e.getError());
            }
            return result;
        }

        @Override
        protected void onPostExecute(final ServerOperationResult<CreateRegRequestResponse> result) {
            mCreateRegRequestTask = null;
            if (result.isSuccessful()) {
                // The request id is stored before register() runs, so the next
                // CreateAuthenticatorTask can send it back with the response.
                CoreApplication.setAppId(result.getResponse().getFidoRegistrationRequest());
                registrationRequestId = result.getResponse().getRegistrationRequestId();
                register(result.getResponse().getFidoRegistrationRequest());
            } else {
                // Error
                onUafRegistrationFailed(Error.USER_CANCELLED);
            }
        }
    }

    public class CreateAuthenticatorTask extends AsyncTask<Void, Void, ServerOperationResult<CreateAuthenticatorResponse>> {

        private final CreateAuthenticator createAuthenticator = new CreateAuthenticator();

        /**
         * Only the challenge id and the SDK's registration response go into the request body.
         */
        CreateAuthenticatorTask(String sessionId, String registrationChallengeId, String regResponse) {
            createAuthenticator.setRegistrationChallengeId(registrationChallengeId);
            createAuthenticator.setFidoReqistrationResponse(regResponse);
        }

        protected CreateAuthenticator getCreateAuthenticator() {
            return createAuthenticator;
        }

        @Override
        protected void onCancelled() {
            mCreateAuthenticatorTask = null;
            // A cancelled upload is reported to the flow as a user cancellation.
            onUafRegistrationFailed(Error.USER_CANCELLED);
        }

        @Override
        protected ServerOperationResult<CreateAuthenticatorResponse> doInBackground(Void... params) {
            ServerOperationResult<CreateAuthenticatorResponse> result;

            try {
                CreateAuthenticatorResponse response =
                        CoreApplication.getRelyingPartyComms().createAuthenticator(getCreateAuthenticator());
                result = new ServerOperationResult<CreateAuthenticatorResponse>(response);
            } catch (ServerError e) {
                result = new ServerOperationResult<CreateAuthenticatorResponse>(e.getError());
            } catch (CommunicationsException e) {
                result = new ServerOperationResult<CreateAuthenticatorResponse>(e.getError());
            }
            return result;
        }

        @Override
        protected void onPostExecute(final ServerOperationResult<CreateAuthenticatorResponse> result) {
            mCreateAuthenticatorTask = null;

            if (result.isSuccessful()) {

                // The SDK receives the server's confirmation and response code before the code is
                // checked, whatever that code is.
                CoreApplication.getFidoSdk().notifyUafResult(
                        result.getResponse().getFidoRegistrationConfirmation(),
                        result.getResponse().getFidoResponseCode().shortValue());

                // Only response code 1200 leads to the success path. Any other code ends the chain
                // with the server's message.
                if (result.getResponse().getFidoResponseCode() == 1200) {
                    showSuccessfulRegistration();
                    if (finalRegistration) {
                        final Intent data = new Intent();
                        // The RegResponse extra is always an empty string. The caller can rely
                        // only on RESULT_OK.
                        data.putExtra("RegResponse", "");
                        setResult(RESULT_OK, data);
                        finish();
                    } else {
                        // Request the next registration
                        mCreateRegRequestTask = new CreateRegRequestTask();
                        // Starting the next round goes back through register(), which ends in
                        // another chooseAuthenticator call.
                        mCreateRegRequestTask.execute((Void) null);
                    }
                } else {
                    // Error
                    onUafRegistrationFailed(new Error(
                                    Error.UNEXPECTED_ERROR.getCode(),
                                    result.getResponse().getFidoResponseMsg()
                            )
                    );
                }

            } else {
                // When the upload fails with a server or communications error, the SDK gets back
                // its own registration response with the fixed code 1500. The error message is
                // then reported as an unexpected error.
                CoreApplication.getFidoSdk().notifyUafResult(
                        getCreateAuthenticator().getFidoReqistrationResponse(),
                        (short) 1500);
                // Error
                onUafRegistrationFailed(new Error(
                                Error.UNEXPECTED_ERROR.getCode(),
                                result.getError().getMessage()
                        )
                );
            }
        }
    }
}
