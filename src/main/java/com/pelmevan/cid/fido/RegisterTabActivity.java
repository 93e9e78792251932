package com.pelmevan.cid.fido;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.core.IUafCancellableClientOperation;
import com.qualevik.fido.client.sdk.core.IUafRegistrationExCallback;
import com.qualevik.fido.client.sdk.ui.CaptureFragmentPagerAdapter;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.qualevik.sdk.authenticator.CaptureFragmentViewPager;
import com.pelmevan.cid.fido.exception.CommunicationsException;
import com.pelmevan.cid.fido.exception.ServerError;
import com.pelmevan.cid.fido.model.CreateAuthenticator;
import com.pelmevan.cid.fido.model.CreateAuthenticatorResponse;

/**
 * Hosts a FIDO registration in the paged UI. It takes the extras "RegRequest" and "RegRequestId"
 * and starts the registration at once; the subclass builds the tabs when the FIDO client asks it to
 * choose and posts each registration response to the server. A failure returns RESULT_OK with the
 * client's Error as JSON in "Error"; Back cancels (RESULT_CANCELED).
 */
public abstract class RegisterTabActivity extends BaseTabActivity implements IUafRegistrationExCallback {

    public static final String EXTRA_REG_REQUEST = "RegRequest";
    public static final String EXTRA_REG_REQUEST_ID = "RegRequestId";
    public static final String EXTRA_ERROR = "Error";

    protected TabLayout tabLayout;
    protected CaptureFragmentViewPager viewPager;
    protected CaptureFragmentPagerAdapter adapter;
    /** The server's id of the registration request now running. */
    protected String registrationRequestId;
    private int tabPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String request = getIntent().getStringExtra(EXTRA_REG_REQUEST);
        registrationRequestId = getIntent().getStringExtra(EXTRA_REG_REQUEST_ID);
        if (request == null || registrationRequestId == null) {
            finish();
        } else {
            register(request);
        }
    }

    /** Starts the FIDO registration of the request, with this screen as its callback. */
    protected void register(String fidoRegistrationRequest) {
        setCurrentFidoOperation(CoreApplication.getFidoSdk()
                .register(fidoRegistrationRequest, this));
    }

    @Override
    public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators authenticators) {
        // Each round's first delivery installs its pages and activates the adapter again (it was
        // deactivated when the previous registration completed); updates replace the shown page.
        if (!authenticators.isUpdate()) {
            adapter.setAuthenticators(authenticators);
            adapter.activate();
            tabPosition = tabLayout.getSelectedTabPosition() < 0 ? 0 : tabLayout.getSelectedTabPosition();
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    tabPosition = tab.getPosition();
                    viewPager.setCurrentItem(tabPosition);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        } else {
            adapter.updateAuthenticator(authenticators, tabPosition);
        }
    }

    @Override
    public void onServerData(String serverData, IServerDataAuthenticateCallback callback) {
        new SendAdosDataTask(serverData, callback).execute();
    }

    @Override
    public void onUafRegistrationFailed(Error error) {
        setCurrentFidoOperation(null);
        if (isFinishing()) {
            return; // the cancel that follows Back or a reported failure
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_ERROR, new Gson().toJson(error));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        IUafCancellableClientOperation operation = getCurrentFidoOperation();
        super.onBackPressed();
        if (operation != null) {
            operation.cancelAuthenticationUI();
        }
    }

    /** Sends an ADoS authenticator's data to the server under this registration's request id. */
    private class SendAdosDataTask extends AsyncTask<Void, Void, ServerOperationResult<CreateAuthenticatorResponse>> {

        private final CreateAuthenticator createAuthenticator = new CreateAuthenticator();
        private final IServerDataAuthenticateCallback callback;

        SendAdosDataTask(String serverData, IServerDataAuthenticateCallback callback) {
            createAuthenticator.setRegistrationChallengeId(registrationRequestId);
            createAuthenticator.setFidoReqistrationResponse(serverData);
            this.callback = callback;
        }

        @Override
        protected ServerOperationResult<CreateAuthenticatorResponse> doInBackground(Void... params) {
            try {
                return new ServerOperationResult<CreateAuthenticatorResponse>(
                        CoreApplication.getRelyingPartyComms().createAuthenticator(createAuthenticator));
            } catch (ServerError e) {
                return new ServerOperationResult<CreateAuthenticatorResponse>(e.getError());
            } catch (CommunicationsException e) {
                return new ServerOperationResult<CreateAuthenticatorResponse>(e.getError());
            }
        }

        @Override
        protected void onPostExecute(ServerOperationResult<CreateAuthenticatorResponse> result) {
            if (result.isSuccessful()) {
                callback.onServerAuthenticateComplete(result.getResponse().getFidoRegistrationConfirmation(),
                        result.getResponse().getFidoResponseCode().shortValue());
            } else {
                IUafCancellableClientOperation operation = getCurrentFidoOperation();
                onUafRegistrationFailed(new Error(Error.UNEXPECTED_ERROR.getCode(), result.getError().getMessage()));
                if (operation != null) {
                    operation.cancelAuthenticationUI();
                }
            }
        }
    }
}
