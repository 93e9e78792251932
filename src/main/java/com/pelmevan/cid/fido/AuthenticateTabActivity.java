package com.pelmevan.cid.fido;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.util.Log;
import android.view.WindowManager;

import com.google.gson.Gson;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.core.IUafCancellableClientOperation;
import com.qualevik.fido.client.sdk.core.OOTPGenerationCallback;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.ui.CaptureFragmentPagerAdapter;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.qualevik.fido.client.sdk.ui.TransactionDisplayer;
import com.qualevik.fido.client.sdk.ui.UIHelper;
import com.qualevik.fido.client.sdk.ui.UserAccountChooser;
import com.qualevik.sdk.authenticator.CaptureFragmentViewPager;
import com.pelmevan.cid.fido.exception.CommunicationsException;
import com.pelmevan.cid.fido.exception.ServerError;
import com.pelmevan.cid.fido.model.CreateAuthRequestResponse;
import com.pelmevan.cid.fido.model.ValidateTransactionAuth;
import com.pelmevan.cid.fido.model.ValidateTransactionAuthResponse;

/**
 * Hosts the FIDO authentication flow. It takes the request, filter and request id extras, and
 * always returns RESULT_OK. The caller tells success from failure by whether EXTRA_AUTH_RESPONSE
 * or EXTRA_ERROR is set.
 */
public class AuthenticateTabActivity extends BaseTabActivity {

	// Input
	public static final String EXTRA_AUTH_REQUEST = "AuthRequest";
	public static final String EXTRA_AUTH_REQUEST_ID = "AuthRequestId";
	public static final String EXTRA_AUTHENTICATOR_FILTER = "AuthFilter";

	// Outputs
	public static final String EXTRA_AUTH_RESPONSE = "AuthResponse";
	public static final String EXTRA_ERROR = "Error";

	// The Android Activity request codes
	private static final int REQ_CODE_CHOOSE_ACCOUNT = 21;
	private static final int REQ_CODE_DISPLAY_TRANSACTION = 22;

	private OOTPGenerationCallback authCallback;

	// member variables
	protected CaptureFragmentViewPager viewPager;
	protected TabLayout tabLayout;
	protected CaptureFragmentPagerAdapter adapter;
	protected UserAccountChooser mUserAccountChooser;
	private int tabPosition;
	private boolean cancelClosesActivity = false;
	private SendAdosDataTask mSendAdosDataTask;
	private String authRequestId;
	protected IUafCancellableClientOperation authOperation;

	private TransactionDisplayer mTransactionDisplayer;

	/**
	 * Add a tab
	 *
	 * @param authenticators two dimension authenticator array
	 * @param tabLayout       target tab layout
	 */
	protected void addTabs(Authenticator[][] authenticators, TabLayout tabLayout) {
		// Adds one tab per authenticator set, in array order. The tab index must match the set
		// index. An empty outer array adds no tabs.
		for (int i = 0; i < authenticators.length; i++) {
			StringBuilder stringBuilder = new StringBuilder();
			for (int j = 0; j < authenticators[i].length; j++) {
				stringBuilder.append(UIHelper.getFactor(authenticators[i][j]).toString());
				// Factors are joined with newlines and no trailing one, so a set of two factors
				// gives a two-line label "A\nB".
				if (j < authenticators[i].length - 1) {
					stringBuilder.append("\n");
				}
			}
			TabLayout.Tab tab = tabLayout.newTab();
			tab.setText(stringBuilder.toString());
			tabLayout.addTab(tab);
		}
	}

	/**
	 * Lazy initialise the callback
	 */
	protected OOTPGenerationCallback getAuthenticationCallback() {
		if (authCallback == null) {
			authCallback = new AuthCallback();
		}
		return authCallback;
	}

	/**
	 * Pass activity results to the account chooser and transaction displayer
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both helpers receive every result; each was created with its own request code (21 or
		// 22).
		mUserAccountChooser.processActivityResult(requestCode, resultCode, data);
		mTransactionDisplayer.processActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Override to perform additional checks before adapter is activated.
     *
	 * @param authenticators two dimension authenticator array
     */
    protected Authenticator[][] trimAuthenticatorSets(Authenticator[][] authenticators) {
        // By default the sets pass through unchanged. Whatever is returned is used both for the
        // tabs and for the SDK, so an override must not make them differ.
        return authenticators;
    }

	/**
	 * Cancel the operation
	 */
	@Override
	public void onBackPressed() {
		// Back is ignored until the paged authenticators are activated. After that it finishes the
		// activity and cancels the SDK's authentication UI.
		if (adapter != null && adapter.isActivated()) {
			super.onBackPressed();
			authOperation.cancelAuthenticationUI();
		}
	}

	/**
	 * Call the FIDO authenticate method with the request passed to the activity
	 *
	 * @param savedInstanceState Bundle of data if activity has been previously created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mUserAccountChooser = new UserAccountChooser(this, REQ_CODE_CHOOSE_ACCOUNT);
		mTransactionDisplayer = new TransactionDisplayer(this, REQ_CODE_DISPLAY_TRANSACTION);
		performFidoOperation();
	}


    /**
     * Call the FIDO authenticate method with the request passed to the activity
     */
    protected void performFidoOperation() {
        String fidoRequest = null;
        IFidoSdk.AuthenticatorFilter authenticatorFilter = null;
        String passedAuthRequestId = null;

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fidoRequest = extras.getString(EXTRA_AUTH_REQUEST, null);
            authenticatorFilter = (IFidoSdk.AuthenticatorFilter)extras.getSerializable(EXTRA_AUTHENTICATOR_FILTER);
            passedAuthRequestId = extras.getString(EXTRA_AUTH_REQUEST_ID, null);
        }

        // All three extras are required. If any is missing, the activity finishes without starting
        // an operation and without setting a result.
        if (fidoRequest == null || authenticatorFilter == null || passedAuthRequestId == null) {
            finish();
        }
        else {
            // Stored before authenticate starts, because the failed-attempt and server-data
            // callbacks send this id to the server.
            authRequestId = passedAuthRequestId;

            // The cast is needed because onBackPressed calls cancelAuthenticationUI on this
            // operation.
            authOperation = CoreApplication.getFidoSdk().authenticate(fidoRequest, authenticatorFilter, getAuthenticationCallback());
            setCurrentFidoOperation(authOperation);
        }
    }

	/**
	 * Custom FIDO Authentication Callback to handle FIDO authentication lifecycle
	 */
	protected class AuthCallback extends OOTPGenerationCallback{

		/**
		 * Display a dialog to allow the user to choose an account with which to authenticate
		 *
		 * @param userAccounts         Array of users
		 * @param chooseAccountCallback Callback for the response from the dialog
		 */
		@Override
		public void chooseAccount(AccountInfo[] userAccounts, IChooseAccountCallback chooseAccountCallback) {
			// Once a dialog has been shown, a later user cancel is returned to the caller instead
			// of being ignored.
			cancelClosesActivity = true;
			mUserAccountChooser.chooseAccount(userAccounts, chooseAccountCallback);
		}

		/**
		 * Set up the tabbed ViewPager which will host the authenticators
		 *
		 * @param authenticatorSets       Array of authenticators
		 * @param chooseAuthenticatorCallback Callback for the response from the ViewPager
		 */
		@Override
		public void chooseAuthenticator(Authenticator[][] authenticatorSets, IChooseAuthenticatorCallback chooseAuthenticatorCallback) {

			if (!isScreenCaptureEnabled()) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
			}

			// The layout is set here, not in onCreate. tabLayout, viewPager and adapter exist only
			// after this callback, and onPagedUIAuthenticatorsReady depends on them.
			setContentView(R.layout.activity_authenticate_tab);
			tabLayout = findViewById(R.id.auth_tab_layout);
			viewPager = findViewById(R.id.auth_pager);

            authenticatorSets = trimAuthenticatorSets(authenticatorSets);

            addTabs(authenticatorSets, tabLayout);

            adapter = new CaptureFragmentPagerAdapter(getSupportFragmentManager());

            viewPager.setAdapter(adapter);
            // Swiping is off, so pages change only through tab selection, which also records
            // tabPosition.
            viewPager.setSwipingEnabled(false);

            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

            chooseAuthenticatorCallback.onChooseAuthenticatorComplete(authenticatorSets);
        }

		/**
		 * Display a dialog to allow the user to view and confirm a transaction
		 *
		 * @param transaction             Transaction to be displayed
		 * @param userConfirmTransaction Callback for the response from the dialog
		 */
		@Override
		public void displayTransaction(Transaction transaction, IDisplayTransactionCallback userConfirmTransaction) {
			cancelClosesActivity = true;
			mTransactionDisplayer.displayTransaction(transaction, userConfirmTransaction);
		}

		/**
		 * Notify that an authentication attempt has failed.
		 *
		 * @param authenticator The authenticator that is reporting the attempt failure.
		 * @param attemptInfo   Additional information about the failed attempt.
		 */
		@Override
		public void onAuthenticationAttemptFailed(Authenticator authenticator, Bundle attemptInfo) {
			Log.d("CidFidoAuth", "onAuthenticationAttemptFailed: " + authenticator.getAaid() + ", " + attemptInfo);

			// Each failed attempt is reported to the server under the request id. The outcome is
			// only logged and never affects the authentication flow.
			if(authRequestId != null) {
                SubmitFailedAttemptTask submitFailedAttemptTask = new SubmitFailedAttemptTask(authRequestId, attemptInfo, new SubmitFailedAttemptTask.SubmitFailedAttemptCallback() {
                    @Override
                    public void onSubmitFailedAttemptComplete(CreateAuthRequestResponse response) {
                        Log.d("CidFidoAuth", "Successfully submitted failed attempt to server");
                    }
                    @Override
                    public void onSubmitFailedAttemptFailed(com.pelmevan.cid.fido.model.Error error) {
                        Log.e("CidFidoAuth", "Failed to submit failed attempt to server. Code: "
                                + error.getCode() + ", Message: " + error.getMessage());
                    }
                });
                submitFailedAttemptTask.execute();
            }
		}

		/**
		 * Callback when the paged UI authenticators are ready to be shown or updated
		 */
		@Override
		public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedUIAuthenticators) {
			// The first delivery installs and activates the pages, which also enables Back. Later
			// updates replace only the page at the last selected tab. tabPosition starts at 0, so
			// an update before any selection goes to the first page.
			if (!pagedUIAuthenticators.isUpdate()) {
				adapter.setAuthenticators(pagedUIAuthenticators);

				adapter.activate();
				tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        tabPosition = tab.getPosition();
                        viewPager.setCurrentItem(tabPosition);
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) { }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) { }
                });
			} else {
				adapter.updateAuthenticator(pagedUIAuthenticators, tabPosition);
			}
		}

        /**
         * Callback from the authentication process to retrieve the ADoS data
         */
        @Override
        public void onServerData(String adosData, IServerDataAuthenticateCallback adosDataAuthenticated) {

			// The SDK waits on adosDataAuthenticated until the server round trip in
			// SendAdosDataTask completes.
			mSendAdosDataTask = new SendAdosDataTask(authRequestId, adosData, adosDataAuthenticated);
			mSendAdosDataTask.execute();
        }

		/**
		 * Callback from the FIDO SDK containing the signed FIDO response
		 *
		 * @param signedFidoResponse The signed FIDO response
		 */
		@Override
		public void onUafAuthenticationComplete(String signedFidoResponse) {
			// Clears the current operation before finishing; the error path does the same.
			setCurrentFidoOperation(null);

			final Intent intent = new Intent();
			intent.putExtra(EXTRA_AUTH_RESPONSE, signedFidoResponse);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}

		/**
		 * Callback from the FIDO SDK containing an error
		 *
		 * @param error FIDO SDK error
		 */
		@Override
		public void onUafAuthenticationFailed(Error error) {
			setCurrentFidoOperation(null);

			// Any error other than a user cancel always closes the activity. A user cancel closes
			// it only after an account or transaction dialog was shown; otherwise the activity
			// stays as it is.
			if (error.getCode() != Error.USER_CANCELLED.getCode() || cancelClosesActivity) {
				// Return the error to the caller and close the activity
                final Intent intent = new Intent();
                intent.putExtra(EXTRA_ERROR, new Gson().toJson(error));
                setResult(Activity.RESULT_OK, intent);
                finish();
			}
		}
	}

    /**
     * Represents an asynchronous task used to send the ADoS data to the RP server and notify the
	 * FIDO SDK data has been received and validated.
	 *
     */
    private class SendAdosDataTask extends AsyncTask<Void, Void, ServerOperationResult<ValidateTransactionAuthResponse>> {

		/**
		 * Sends the ADoS data with the request id to the server off the main thread, then reports
		 * the result back to the SDK.
		 */
		private final IServerDataAuthenticateCallback adosDataAuthenticated;
		private final ValidateTransactionAuth validateTransactionAuth = new ValidateTransactionAuth();

		SendAdosDataTask(String authRequestId, String adosData, IServerDataAuthenticateCallback adosDataAuthenticated) {
			validateTransactionAuth.setAuthenticationRequestId(authRequestId);
			validateTransactionAuth.setFidoAuthenticationResponse(adosData);
			this.adosDataAuthenticated = adosDataAuthenticated;
		}

		/**
		 * If this task is cancelled, hide the progress bar
		 */
		@Override
		protected void onCancelled() {
			// Clears the reference so that finished or cancelled tasks are not held.
			mSendAdosDataTask = null;
			showProgress(false);
		}

        /**
		 * Send the ADoS data to the RP server
		 */
        @Override
		protected ServerOperationResult<ValidateTransactionAuthResponse> doInBackground(Void... params) {
			ServerOperationResult<ValidateTransactionAuthResponse> result;

			try {
                ValidateTransactionAuthResponse response = CoreApplication.getRelyingPartyComms().validateTransactionAuthRequest(validateTransactionAuth);
				result = new ServerOperationResult<ValidateTransactionAuthResponse>(response);
			} catch (ServerError e) {
				result = new ServerOperationResult<ValidateTransactionAuthResponse>(e.getError());
			} catch (CommunicationsException e) {
				result = new ServerOperationResult<ValidateTransactionAuthResponse>(e.getError());
			}

			return result;
		}

		/**
		 * This is called upon response from the RP server and notifies the FIDO SDK of the
		 * result
		 *
		 */
		@Override
		protected void onPostExecute(ServerOperationResult<ValidateTransactionAuthResponse> result) {
            mSendAdosDataTask = null;

			// On success, the server's FIDO response and its response code, narrowed to a short,
			// go back to the SDK.
			if (result.isSuccessful()) {
				adosDataAuthenticated.onServerAuthenticateComplete(result.getResponse().getFidoAuthenticationResponse(), result.getResponse().getFidoResponseCode().shortValue());
			} else {
				// On failure, the SDK UI is cancelled and an UNEXPECTED_ERROR carrying the server
				// message is reported. That code is never USER_CANCELLED, so the activity always
				// closes with EXTRA_ERROR.
				getCurrentFidoOperation().cancelAuthenticationUI();
				getAuthenticationCallback().onUafAuthenticationFailed(new Error( Error.UNEXPECTED_ERROR.getCode(), result.getError().getMessage()));
			}

		}
	}
}
