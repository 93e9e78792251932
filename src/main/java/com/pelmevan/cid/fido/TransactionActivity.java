/*
 * Runs a FIDO UAF step-up transaction authentication against the relying-party server and then
 * performs the action that the authentication unlocks. onCreate reads the launch extra and sets
 * mButtonPressed, and attemptAuthentication starts CreateTransactionAuthRequestTask. That task's
 * onPostExecute hands the server's FIDO request either to a tabbed authentication activity or
 * straight to the SDK. The SDK then calls back into RegularAuthenticationCallback, which drives
 * the account and authenticator choosers and the transaction display, relays server data through
 * SendAdosDataTask and ends in ValidateTransactionAuthTask. The tasks and callbacks coordinate
 * through the shared fields mButtonPressed, mCreateAuthRequestResponse, mAuthRequestId,
 * mAuthenticationInProgress and mServerError.
 */
package com.pelmevan.cid.fido;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.transition.Explode;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import com.qualevik.fido.client.sdk.core.AuthenticationCallback;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk.AuthenticatorChoiceUI;
import com.qualevik.fido.client.sdk.core.IFidoSdk.AuthenticatorFilter;
import com.qualevik.fido.client.sdk.core.INotifyUafResultCallback;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.core.IUafCheckPolicyCallback;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.ui.AuthenticatorChooser;
import com.qualevik.fido.client.sdk.ui.UserAccountChooser;
import com.pelmevan.cid.fido.exception.CidFidoError;
import com.pelmevan.cid.fido.exception.CommunicationsException;
import com.pelmevan.cid.fido.exception.ServerError;
import com.pelmevan.cid.fido.model.CancelTransactionResponse;
import com.pelmevan.cid.fido.model.CreateAuthRequestResponse;
import com.pelmevan.cid.fido.model.CreateTransactionAuthRequest;
import com.pelmevan.cid.fido.model.ValidateTransactionAuth;
import com.pelmevan.cid.fido.model.ValidateTransactionAuthResponse;

import java.text.DateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses getFidoUaf, setCurrentFidoOperation, getCurrentFidoOperation, isSessionExpiredOrUnknown,
 * isLogoutPending and displayErrorExit, which it inherits through LoggedInActivity.
 */
public class TransactionActivity extends LoggedInActivity {

	/**
	 * Set just before the tabbed activity is launched. processAuthenticateWithTabsActivityResult
	 * forwards that activity's outcome to it, so it must be set before a REQ_CODE_AUTH_WITH_TABS
	 * result can arrive.
	 */
	private AuthenticationCallback mTabActivityAuthenticationCallback;

	/**
	 * Turns the JSON "Error" extra returned by the tabbed activity back into an SDK Error.
	 */
	private Gson gson = new Gson();

	/**
	 * Each SDK helper gets its own request code, and onActivityResult passes every result to all
	 * of them together with that code.
	 */
	private static final int REQ_CODE_CHOOSE_AUTHENTICATOR = 10;
	private static final int REQ_CODE_CHOOSE_ACCOUNT = 11;
	private static final int REQ_CODE_DISPLAY_TRANSACTION = 12;
	private static final int REQ_CODE_AUTH_WITH_TABS = 13;
	private static final int CID_REQ_CODE_VCARD = 5000;


	private UserAccountChooser mUserAccountChooser;
	private CidCustomTransactionDisplayer mTransactionDisplayer;
	private AuthenticatorChooser mAuthenticatorChooser;

	/**
	 * onCreate sets only NewDeviceCode or InBandTest. All four values are dispatched in
	 * CreateTransactionAuthRequestTask.onPostExecute, and after validation only NewDeviceCode and
	 * InBandTest trigger an action.
	 */
	protected enum ButtonPressed {
		Authenticate, CheckPolicy, NewDeviceCode, InBandTest
	}

	/**
	 * Keep track of the server tasks so that only one runs at a time.
	 */
	protected CreateTransactionAuthRequestTask mCreateTransactionAuthRequestTask = null;
	/**
	 * Non-null only while validation is running. isAnAsyncTaskRunning checks it to refuse a second
	 * attempt.
	 */
	private ValidateTransactionAuthTask mValidateTransactionAuthTask = null;

	private SendAdosDataTask mSendAdosDataTask = null;


	/**
	 * True from attemptAuthentication until a server result or an SDK failure clears it. While it
	 * is true, onBackPressed ignores Back.
	 */
	protected boolean mAuthenticationInProgress;

	// UI references.
	protected View mProgressView;

	/**
	 * Set when a server call fails during SDK authentication. onUafAuthenticationFailed reads it
	 * to skip the cancel-and-finish path for a user-cancel failure and then resets it.
	 */
	private boolean mServerError;

	/**
	 * Server id of the current request. It is written only on the Authenticate, NewDeviceCode and
	 * InBandTest paths, so TransactionCancelTask receives null if none of these ran.
	 */
	String mAuthRequestId = null;

	/**
	 * The callbacks read the request id from this response for failed attempts, server data and
	 * validation. They therefore rely on the create task having succeeded first.
	 */
	private CreateAuthRequestResponse mCreateAuthRequestResponse;

	protected ButtonPressed mButtonPressed;

	/**
	 * A single instance serves both the direct SDK path and the tabbed-activity path.
	 */
	private AuthenticationCallback authenticationCallback = new TransactionActivity.RegularAuthenticationCallback();



	/**
	 * Ignores the response content and only shows the fixed completion text and the result view.
	 */
	void actionInBandTest(String response) {
		// Display to the user the success of the in band fido test
		TextView textView = findViewById(R.id.textView);
		textView.setText(R.string.inband_fido_test_complete);
		findViewById(R.id.inband_fido_test_result).setVisibility(View.VISIBLE);
	}


	/**
	 * Expects a JSON object with string fields deviceToken and expiryDate. If either is missing,
	 * getString throws and the catch leaves this screen open without starting DeviceCodeActivity.
	 */
	void actionNewDeviceCode(String response) {
		JSONObject jObject;
		try {
			jObject = new JSONObject(response);

			// Start the New Device Code activity to display the device token
			Intent intent = new Intent(this, DeviceCodeActivity.class);

			// Extract the device token and expiry from the result
			String deviceToken = jObject.getString("deviceToken");
			String expiryDate = jObject.getString("expiryDate");
			intent.putExtra("deviceToken", deviceToken);
			intent.putExtra("expiryDate", expiryDate);
			// Sent explicitly as a null extra.
			intent.putExtra("deviceTokenCidEnv", (String) null);
			// Because this activity finishes right after, this flag passes any result that
			// DeviceCodeActivity sets on to whoever started this activity for a result.
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(intent);
			// finish current activity
			finish();
		} catch (JSONException e) {
		}

	}

	protected void actionResetPwd(String response) {
	}


	/**
	 * The request is built in the constructor on the UI thread and posted off-thread in
	 * doInBackground. onPostExecute then runs on the UI thread and branches on mButtonPressed.
	 */
	public class CreateTransactionAuthRequestTask extends
			AsyncTask<Void, Void, ServerOperationResult<CreateAuthRequestResponse>> {

		private final CreateTransactionAuthRequest createTransactionAuthRequest = new CreateTransactionAuthRequest();

		/**
		 * attemptAuthentication passes a null content type and content, stepUpAuth true, and the
		 * description and action code chosen for the button.
		 */
		CreateTransactionAuthRequestTask(String transactionContentType, String transactionContent, boolean stepUpAuth, String transactionDesc, String actionCode, String actionContent) {
			createTransactionAuthRequest.setTransactionContentType(transactionContentType);
			createTransactionAuthRequest.setTransactionContent(transactionContent);
			createTransactionAuthRequest.setStepUpAuth(stepUpAuth);
			createTransactionAuthRequest.setTransactionDescription(transactionDesc);
			createTransactionAuthRequest.setActionCode(actionCode);
			createTransactionAuthRequest.setActionContent(actionContent);
		}

		public CreateTransactionAuthRequest getCreateTransactionAuthRequest() {
			return createTransactionAuthRequest;
		}

		@Override
		protected void onCancelled() {
			// Clearing the field lets isAnAsyncTaskRunning accept a new attempt.
			mCreateTransactionAuthRequestTask = null;
			showProgress(false);
		}

		@Override
		protected ServerOperationResult<CreateAuthRequestResponse> doInBackground(Void... params) {
			ServerOperationResult<CreateAuthRequestResponse> result;
			// Both exception types become an error result instead of propagating, so onPostExecute
			// always receives a result and only has to check isSuccessful.
			try {
				CreateAuthRequestResponse authRequestResponse = BaseActivity.getRelyingPartyComms()
						.createTransactionAuthRequest(getCreateTransactionAuthRequest());
				result = new ServerOperationResult<>(authRequestResponse);
			} catch (ServerError se) {
				result = new ServerOperationResult<>(se.getError());
			} catch (CommunicationsException ce) {
				result = new ServerOperationResult<>(ce.getError());
			}
			return result;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(final ServerOperationResult<CreateAuthRequestResponse> result) {
			// Cleared first, so a new attempt is possible even while the SDK flow this method
			// starts is still running.
			mCreateTransactionAuthRequestTask = null;
			mServerError = false;
			if (result.isSuccessful()) {
				mCreateAuthRequestResponse = result.getResponse();
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// Defaults to Unregistered. With pref_native_logon_always true,
				// UnregisteredEmbedded is passed to authenticate, checkPolicy and the tabbed
				// activity instead.
				AuthenticatorFilter authFilter = AuthenticatorFilter.Unregistered;
				if (sharedPref.getBoolean("pref_native_logon_always", false)) {
					authFilter = AuthenticatorFilter.UnregisteredEmbedded;
				}
				// mButtonPressed must be set before this task runs, because switching on a null
				// enum throws NullPointerException. NewDeviceCode and InBandTest share a branch
				// whose body matches the Authenticate branch.
				switch (mButtonPressed) {
					case NewDeviceCode:
					case InBandTest:
						mAuthRequestId = result.getResponse().getAuthenticationRequestId();
						// Check which UI is configured
						if (sharedPref.getBoolean("pref_tabbed_auth_ui", false)) {
							Intent intent;
							// Check which tabbed UI is configured
							if (sharedPref.getBoolean("pref_tabbed_auth_ui_multi", false)) {
								getFidoUaf().setAuthenticatorChoiceUI(AuthenticatorChoiceUI.PagedMultipleChoice);
								intent = new Intent(TransactionActivity.this, MultiAuthenticateTabActivity.class);
							} else {
								getFidoUaf().setAuthenticatorChoiceUI(AuthenticatorChoiceUI.Paged);
								intent = new Intent(TransactionActivity.this, AuthenticateTabActivity.class);
							}
							intent.putExtra("AuthRequest", result.getResponse().getFidoAuthenticationRequest());
							intent.putExtra("AuthFilter", authFilter);
							intent.putExtra("AuthRequestId", mCreateAuthRequestResponse.getAuthenticationRequestId());

							// Cleared before handing off, so Back on this screen is not blocked
							// once the tabbed activity returns.
							mAuthenticationInProgress = false;
							mTabActivityAuthenticationCallback = authenticationCallback;
							startActivityForResult(intent, REQ_CODE_AUTH_WITH_TABS);

						} else {
							// In the standard UI the SDK runs authentication itself. The returned
							// operation is stored as current so a later server failure can cancel
							// its UI.
							getFidoUaf().setAuthenticatorChoiceUI(AuthenticatorChoiceUI.Standard);
							setCurrentFidoOperation(getFidoUaf().authenticate(
									result.getResponse().getFidoAuthenticationRequest(), authFilter,
									authenticationCallback));
						}
						break;
					case Authenticate:
						mAuthRequestId = result.getResponse().getAuthenticationRequestId();
						// Check which UI is configured
						if (sharedPref.getBoolean("pref_tabbed_auth_ui", false)) {
							Intent intent;
							// Check which tabbed UI is configured
							if (sharedPref.getBoolean("pref_tabbed_auth_ui_multi", false)) {
								getFidoUaf().setAuthenticatorChoiceUI(AuthenticatorChoiceUI.PagedMultipleChoice);
								intent = new Intent(TransactionActivity.this, MultiAuthenticateTabActivity.class);
							} else {
								getFidoUaf().setAuthenticatorChoiceUI(AuthenticatorChoiceUI.Paged);
								intent = new Intent(TransactionActivity.this, AuthenticateTabActivity.class);
							}
							intent.putExtra("AuthRequest", result.getResponse().getFidoAuthenticationRequest());
							intent.putExtra("AuthFilter", authFilter);
							intent.putExtra("AuthRequestId", mCreateAuthRequestResponse.getAuthenticationRequestId());

							mAuthenticationInProgress = false;
							mTabActivityAuthenticationCallback = authenticationCallback;
							startActivityForResult(intent, REQ_CODE_AUTH_WITH_TABS);

						} else {
							getFidoUaf().setAuthenticatorChoiceUI(AuthenticatorChoiceUI.Standard);
							setCurrentFidoOperation(getFidoUaf().authenticate(
									result.getResponse().getFidoAuthenticationRequest(), authFilter,
									authenticationCallback));
						}
						break;
					// Only asks the SDK whether an authenticator can satisfy the server's policy.
					// No request id is stored and nothing is validated on the server; both
					// outcomes end the progress.
					case CheckPolicy:
						getFidoUaf().checkPolicy(result.getResponse().getFidoAuthenticationRequest(), authFilter,
								new IUafCheckPolicyCallback() {
									@Override
									public void onUafCheckPolicyComplete() {
										// Policy check was successful
										mAuthenticationInProgress = false;
										showProgress(false);
										Toast.makeText(TransactionActivity.this, R.string.check_policy_success,
												Toast.LENGTH_LONG).show();
									}

									@Override
									public void onUafCheckPolicyFailed(int errorCode, String errorMessage) {
										// Policy check failed
										mAuthenticationInProgress = false;
										endProgressWithError(errorMessage);
									}
								});
						break;

				}
			} else {
				mAuthenticationInProgress = false;
				// An expired or unknown session closes the screen. Any other error is shown with
				// its server error code.
				if (isSessionExpiredOrUnknown(result.getError().getCode())) {
					finish();
				} else {
					// For a missing required authenticator the server's FIDO message is shown as a toast,
					// and the error dialog uses the local string. The return skips the generic message below.
					if(result.getError().getCode() == CidFidoError.MISSING_REQUIRED_AUTHENTICATOR.getCode()) {
						Toast.makeText(TransactionActivity.this, result.getError().getFidoResponseMsg(), Toast.LENGTH_LONG).show();
						String newError = getString(R.string.error_279_missing_required_authenticator);
						endProgressWithError(newError, result.getError().getCode());
						return;
					}
					endProgressWithError(result.getError().getMessage(), result.getError().getCode());
				}
			}
		}
	}



	/**
	 * Sends the SDK's FIDO response, tagged with the request id, to the server for validation. On
	 * success it relays the server's reply back to the SDK through notifyUafResult.
	 */
	public class ValidateTransactionAuthTask extends
			AsyncTask<Void, Void, ServerOperationResult<ValidateTransactionAuthResponse>> {

		private final ValidateTransactionAuth validateTransactionAuth = new ValidateTransactionAuth();

		ValidateTransactionAuthTask(String authenticationRequestId, String fidoAuthenticationResponse) {
			validateTransactionAuth.setAuthenticationRequestId(authenticationRequestId);
			validateTransactionAuth.setFidoAuthenticationResponse(fidoAuthenticationResponse);
		}

		public ValidateTransactionAuth getValidateTransactionAuth() {
			return validateTransactionAuth;
		}

		@Override
		protected void onCancelled() {
			mValidateTransactionAuthTask = null;
			showProgress(false);
		}

		@Override
		protected ServerOperationResult<ValidateTransactionAuthResponse> doInBackground(Void... params) {
			ServerOperationResult<ValidateTransactionAuthResponse> result;
			try {
				ValidateTransactionAuthResponse validateTransactionAuthResponse = BaseActivity.getRelyingPartyComms()
						.validateTransactionAuthRequest(getValidateTransactionAuth());
				result = new ServerOperationResult<>(validateTransactionAuthResponse);
			} catch (ServerError se) {
				result = new ServerOperationResult<>(se.getError());
			} catch (CommunicationsException ce) {
				result = new ServerOperationResult<>(ce.getError());
			}
			return result;
		}

		@SuppressLint("DefaultLocale")
		@Override
		protected void onPostExecute(final ServerOperationResult<ValidateTransactionAuthResponse> result) {
			// The SDK operation has ended by this point, so the current operation is cleared
			// whatever the outcome.
			mValidateTransactionAuthTask = null;
			setCurrentFidoOperation(null);
			if (result.isSuccessful()) {
				getFidoUaf().notifyUafResult(result.getResponse().getFidoAuthenticationResponse(),
						result.getResponse().getFidoResponseCode().shortValue(), new INotifyUafResultCallback() {
							@Override
							public void onExpiryWarning(ExpiryWarning[] expiries) {
								// Builds one message for all warnings, one sentence per
								// authenticator separated by a blank line, with the date formatted
								// as a MEDIUM date in the device locale. For example, two warnings
								// give two sentences and then "Please register again.".
								Locale locale = getResources().getConfiguration().locale;

								StringBuilder sb = new StringBuilder();
								boolean first = true;
								for (ExpiryWarning e : expiries) {
									if (!first) {
										sb.append("\n\n");
									}
									sb.append("The registration with ");
									sb.append(e.getAuthenticator().getTitle());
									sb.append(" will expire on ");
									sb.append(DateFormat
											.getDateInstance(DateFormat.MEDIUM, locale).format(e.getExpiryDate()));
									sb.append(".");
									first = false;
								}
								sb.append("\n\nPlease register again.");
								AlertDialog.Builder builder = new AlertDialog.Builder(TransactionActivity.this);
								builder.setMessage(sb.toString());
								// The Accept handler is empty; the dialog's positive button closes
								// it.
								builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// User pressed Accept button
									}
								});

								AlertDialog dialog = builder.create();
								dialog.show();
							}
						});
				// Server validation was successful
				mAuthenticationInProgress = false;
				// Only response code 1200 leads to the button's action. Any other code shows the
				// server's FIDO response message as an error.
				if (result.getResponse().getFidoResponseCode() == 1200) {
					showProgress(false);
					// For Authenticate and CheckPolicy, code 1200 only hides the progress.
					if (mButtonPressed == ButtonPressed.NewDeviceCode) {
						String atnResponseContent = result.getResponse().getActionResponseContent();
						Log.i("CID", "New device code received");
						actionNewDeviceCode(atnResponseContent);
					} else if (mButtonPressed == ButtonPressed.InBandTest) {
						String atnResponseContent = result.getResponse().getActionResponseContent();
						actionInBandTest(atnResponseContent);
					}
				} else {
					endProgressWithError(result.getResponse().getFidoResponseMsg());
				}
			} else {
				// notify the UAF client of the validation error (which we
				// abort)
				getFidoUaf().notifyUafResult(getValidateTransactionAuth().getFidoAuthenticationResponse(),
						(short) 1500);
				mAuthenticationInProgress = false;
				if (isSessionExpiredOrUnknown(result.getError().getCode())) {
					finish();
				} else {
					endProgressWithError(result.getError().getMessage());
				}
			}
		}
	}

	/**
	 * Reuses the parent's request and background call but does not finish the flow. It hands the
	 * server's reply to the SDK's server-data callback so authentication can continue.
	 */
	public class SendAdosDataTask extends ValidateTransactionAuthTask {
		private final IServerDataAuthenticateCallback adosDataAuthenticated;

		SendAdosDataTask(String authenticationRequestId, String fidoAuthenticationResponse,
						 IServerDataAuthenticateCallback adosDataAuthenticated) {
			super(authenticationRequestId, fidoAuthenticationResponse);
			this.adosDataAuthenticated = adosDataAuthenticated;
		}

		@Override
		protected void onCancelled() {
			// Clears only its own field, because the parent's field belongs to the validation
			// step.
			mSendAdosDataTask = null;
			showProgress(false);
		}

		@Override
		protected void onPostExecute(final ServerOperationResult<ValidateTransactionAuthResponse> result) {
			mSendAdosDataTask = null;
			if (result.isSuccessful()) {
				adosDataAuthenticated.onServerAuthenticateComplete(result.getResponse().getFidoAuthenticationResponse(), result
						.getResponse().getFidoResponseCode().shortValue());
			} else {
				// Set before the SDK UI is cancelled, so the failure callback that follows sees a
				// server error rather than a user cancel.
				mServerError = true;
				getCurrentFidoOperation().cancelAuthenticationUI();
				if (isSessionExpiredOrUnknown(result.getError().getCode())) {
					finish();
				} else {
					endProgressWithError(result.getError().getMessage());
				}
			}
		}

	}


	/**
	 * Asks the server to cancel the transaction with the given id. No onPostExecute is defined, so
	 * the outcome is not acted on here.
	 */
	public class TransactionCancelTask extends AsyncTask<Void, Void, ServerOperationResult<CancelTransactionResponse>> {

		String tid;
		public TransactionCancelTask(String id) {
			this.tid = id;
		}

		public String getTid() {
			return tid;
		}

		@Override
		protected ServerOperationResult<CancelTransactionResponse> doInBackground(Void... params) {
			ServerOperationResult<CancelTransactionResponse> result;
			try {
				CancelTransactionResponse cancelTransactionsResponse = BaseActivity.getRelyingPartyComms()
						.cancelTransaction(getTid(), false);
				result = new ServerOperationResult<>(cancelTransactionsResponse);
			} catch (ServerError se) {
				result = new ServerOperationResult<>(se.getError());
			} catch (CommunicationsException ce) {
				result = new ServerOperationResult<>(ce.getError());
			}
			return result;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Every result goes to all three SDK helpers and the tab handler, each receiving the
		// request code. After that, a "CANCEL" status extra in any returned intent triggers server
		// cancellation of mAuthRequestId.
		super.onActivityResult(requestCode, resultCode, resultData);

		mAuthenticatorChooser.processActivityResult(requestCode, resultCode, resultData);
		mUserAccountChooser.processActivityResult(requestCode, resultCode, resultData);
		mTransactionDisplayer.processActivityResult(requestCode, resultCode, resultData);
		processAuthenticateWithTabsActivityResult(requestCode, resultCode, resultData);

		// resultData can be null, for example when an activity is cancelled without data, so it is
		// checked before the extra is read.
		if(resultData != null && (resultData.getStringExtra("status")!=null) && (resultData.getStringExtra("status").equals("CANCEL"))){
			new TransactionCancelTask(mAuthRequestId).execute();
		}
	}

	/**
	 * Acts only on REQ_CODE_AUTH_WITH_TABS. RESULT_OK must carry an intent: an "Error" JSON extra
	 * becomes a failure, otherwise "AuthResponse" completes authentication. RESULT_CANCELED
	 * becomes USER_CANCELLED, and other result codes are ignored.
	 */
	protected void processAuthenticateWithTabsActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQ_CODE_AUTH_WITH_TABS:
				switch (resultCode) {
					case Activity.RESULT_OK:
						String error = data.getStringExtra("Error");
						String authResponse = data.getStringExtra("AuthResponse");
						if (error != null) {
							mTabActivityAuthenticationCallback.onUafAuthenticationFailed(gson.fromJson(error,
									Error.class));
						} else {
							mTabActivityAuthenticationCallback.onUafAuthenticationComplete(authResponse);
						}
						break;

					case Activity.RESULT_CANCELED:
						mTabActivityAuthenticationCallback.onUafAuthenticationFailed(Error.USER_CANCELLED);
						break;
				}
				break;
		}
	}

	/**
	 * Shows or hides the progress UI, fading it where the platform supports
	 * view animations.
	 *
	 * @param show
	 *            whether the progress should be shown
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	@Override
	public void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which
			// allow
			// for very easy animations. If available, use these APIs to fade-in
			// the progress spinner.
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
			// The visibility is applied at once, and the end listener applies it again when the
			// alpha animation finishes.
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {

						@Override
						public void onAnimationEnd(Animator animation) {
							mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
						}
					});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Hides the spinner before the inherited error display takes over.
	 */
	protected void endProgressWithError(String message) {
		showProgress(false);
		displayErrorExit(message);
	}

	/**
	 * Same as above, but also passes the server error code to the error display.
	 */
	protected void endProgressWithError(String message, int errorCode) {
		showProgress(false);
		displayErrorExit(message, errorCode);
	}

	protected void attemptAuthentication() {
		// Only one attempt may run at a time. A call made while the create or validate task exists
		// does nothing.
		if (isAnAsyncTaskRunning()) {
			return;
		}

		String txDesc = null;
		String tansAction = null;
		String txContent = null;
		// NewDeviceCode sends "New Device Code" with AUTH_NEWDEVICECODE, and InBandTest sends
		// "Inband FIDO Test Transaction" with AUTH_TEST, both with empty content. Any other value
		// leaves all three fields null.
		if (mButtonPressed == ButtonPressed.NewDeviceCode) {
			txDesc = "New Device Code";
			tansAction = "AUTH_NEWDEVICECODE";
			txContent = "";
		} else if (mButtonPressed == ButtonPressed.InBandTest) {
			txDesc = "Inband FIDO Test Transaction";
			tansAction = "AUTH_TEST";
			txContent = "";
		}
		// Show a progress spinner
		showProgress(true);
		mCreateTransactionAuthRequestTask = new CreateTransactionAuthRequestTask(
				null, null, true, txDesc, tansAction, txContent);
		// Set before execute, so Back is blocked from the moment the request is sent.
		mAuthenticationInProgress = true;
		mCreateTransactionAuthRequestTask.execute((Void) null);
	}

	protected boolean isAnAsyncTaskRunning() {
		// Only the create and validate task fields are checked.
		return mCreateTransactionAuthRequestTask != null || mValidateTransactionAuthTask != null;
	}

	/**
	 * Bridges SDK callbacks to this activity's chooser UIs and server tasks. Every server call it
	 * makes uses the request id from mCreateAuthRequestResponse.
	 */
	private class RegularAuthenticationCallback extends AuthenticationCallback {

		@Override
		public void chooseAccount(final AccountInfo[] accounts, IChooseAccountCallback callback) {
			// The chooser starts its own activity, and its result returns through
			// onActivityResult.
			mUserAccountChooser.chooseAccount(accounts, callback);
		}

		@Override
		public void chooseAuthenticator(Authenticator[][] authenticators, IChooseAuthenticatorCallback callback) {
			// Obtain an authenticator to authenticate with

			mAuthenticatorChooser.chooseAuthenticator(authenticators, callback);

		}

		@Override
		public void displayTransaction(Transaction transaction, IDisplayTransactionCallback callback) {
			mTransactionDisplayer.displayTransaction(transaction, callback);
		}

		@Override
		public void onAuthenticationAttemptFailed(Authenticator authenticator, Bundle attemptDetails) {
			// Each failed attempt is reported to the server with its details. Success is only
			// logged; failure marks a server error, cancels the SDK UI when an operation exists,
			// and shows the error.
			Log.d("CidFidoAuth", "onAuthenticationAttemptFailed: " + authenticator.getAaid() + ", " + attemptDetails);
			SubmitFailedAttemptTask task = new SubmitFailedAttemptTask(
					mCreateAuthRequestResponse.getAuthenticationRequestId(), attemptDetails,
					new SubmitFailedAttemptTask.SubmitFailedAttemptCallback() {
						@Override
						public void onSubmitFailedAttemptComplete(CreateAuthRequestResponse response) {
							Log.d("CidFidoAuth", "Successfully submitted failed attempt to server");
						}

						@Override
						public void onSubmitFailedAttemptFailed(com.pelmevan.cid.fido.model.Error error) {
							Log.e("CidFidoAuth", "Failed to submit failed attempt to server. Code: "
									+ error.getCode() + ", Message: " + error.getMessage());

							mServerError = true;
							if (getCurrentFidoOperation() != null) {
								getCurrentFidoOperation().cancelAuthenticationUI();
							}
							endProgressWithError(error.getMessage());
						}
					});
			task.execute();
		}

		@Override
		public void onServerData(String adosData, IServerDataAuthenticateCallback isdaCallback) {
			// The server's reply is handed to isdaCallback in SendAdosDataTask.onPostExecute, or
			// the flow is aborted there on failure.
			mSendAdosDataTask = new SendAdosDataTask(mCreateAuthRequestResponse.getAuthenticationRequestId(),
					adosData, isdaCallback);
			mSendAdosDataTask.execute((Void) null);
		}

		@Override
		public void onUafAuthenticationComplete(String fidoAuthenticationResponse) {
			// The SDK has finished at this point, so the operation is cleared before server
			// validation starts.
			setCurrentFidoOperation(null);
			mValidateTransactionAuthTask = new ValidateTransactionAuthTask(
					mCreateAuthRequestResponse.getAuthenticationRequestId(), fidoAuthenticationResponse);
			mValidateTransactionAuthTask.execute((Void) null);
		}

		@Override
		public void onUafAuthenticationFailed(Error error) {
			// For example, USER_CANCELLED with mServerError false shows the message, cancels the
			// transaction and closes the screen. The same error with mServerError true only resets
			// the flag. Any other error code shows a toast and leaves the screen open, and a
			// pending logout skips all of this.
			setCurrentFidoOperation(null);
			mAuthenticationInProgress = false;
			showProgress(false);
			if (!isLogoutPending()) {
				if (!mServerError || (error.getCode() != Error.USER_CANCELLED.getCode())) {
					// Toast will not be displayed if server error and user cancelled.
					if (error.getCode() != Error.USER_CANCELLED.getCode()) {
						Toast.makeText(TransactionActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
					}

					// A cancelled or unresponsive user ends the whole transaction: the server is
					// asked to cancel mAuthRequestId and this screen closes. After a server error
					// the error dialog stays open instead; its OK closes the screen.
					if (error.getCode() == Error.USER_CANCELLED.getCode() || error.getCode() == Error.USER_NOT_RESPONSIVE.getCode()) {
						String message = error.getMessage();

						Toast.makeText(TransactionActivity.this, message, Toast.LENGTH_LONG).show();

						new TransactionCancelTask(mAuthRequestId).execute();
						finish();
					}
				} else {
					// Reset mServerError now the logic has been actioned.
					mServerError = false;
				}
			}
		}

		@Override
		public void onUserLockWarning() {
			// Only logged; no warning is shown to the user.
			Log.d("CidFidoAuth",
					TransactionActivity.this.getString(R.string.user_lock_warning));
		}
	}

	/**
	 * Reached only when onCreate does not start an authentication at once, because those paths
	 * return first.
	 */
	private void setupWindowAnimations() {
		getWindow().setEnterTransition(new Explode());
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The choosers and the progress view are created before any attemptAuthentication call,
		// because the callbacks, onActivityResult and showProgress all use them.
		setContentView(R.layout.activity_transaction);

		// enable the home button
		Drawable d = getResources().getDrawable(R.drawable.silver_top_1);
		getSupportActionBar().setBackgroundDrawable(d);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setSubtitle(R.string.app_subtitle);

		setCurrentFidoOperation(null);

		this.mAuthenticatorChooser = new AuthenticatorChooser(this, REQ_CODE_CHOOSE_AUTHENTICATOR);
		this.mUserAccountChooser = new UserAccountChooser(this, REQ_CODE_CHOOSE_ACCOUNT);
		this.mTransactionDisplayer = new CidCustomTransactionDisplayer(this, REQ_CODE_DISPLAY_TRANSACTION);

		// Set up the progress view that indicates to the user that authentication is in
		// progress.
		mProgressView = findViewById(R.id.transaction_progress);

		// background styling
		int colors[] = new int[2];
		// Two-color gradient from dark to mid gray, drawn bottom-left to top-right as the screen
		// background.
		colors[0] = Color.rgb(30, 30, 30);
		colors[1] = Color.rgb(120, 120, 120);
		GradientDrawable myGrad = new GradientDrawable(GradientDrawable.Orientation.BL_TR, colors);
		View layout = findViewById(R.id.trans_screen);
		layout.setBackground(myGrad);

		Intent intent = getIntent();

		// determine the purpose of this activity from the launch extras
		if (intent.getExtras() != null) {
			// "NEWDEVICECODE" or "INBANDTEST" starts authentication immediately. A missing extra
			// or any other value only shows the screen.
			String stepUpCode = intent.getExtras().getString("StepUpCode");
			if (stepUpCode != null) {
				if (stepUpCode.compareTo("NEWDEVICECODE") == 0) {
					mButtonPressed = ButtonPressed.NewDeviceCode;
					attemptAuthentication();
					return;
				} else if (stepUpCode.compareTo("INBANDTEST") == 0) {
					mButtonPressed = ButtonPressed.InBandTest;
					attemptAuthentication();
					return;
				}
			}
		}
		setupWindowAnimations();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Up closes this screen instead of navigating to a parent.
		if (id == android.R.id.home) {
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// For example, once attemptAuthentication has run, Back does nothing until a server result
		// or an SDK failure clears the flag.
		if (!mAuthenticationInProgress) {
			super.onBackPressed();
		}
	}
}
