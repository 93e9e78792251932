/*
 * Runs the app's start screen: it shows a rotating intro, lets the user pick a stored account and
 * runs a FIDO login for it, and routes push, QR-scan, sponsorship, offline-OTP and
 * pending-transaction flows to other activities. A login runs in steps: CreateAuthRequestTask asks
 * the server for an authentication request, then either checkPolicy or the tabbed activity hands
 * it to the FIDO SDK, and the SDK's callback feeds the signed response to UserLoginWithFIDOTask,
 * whose session answer leads to showLoggedIn. The two task fields act as a guard against starting
 * a second login, and mAuthenticationInProgress blocks back navigation while a step runs. Server
 * calls run in AsyncTasks that wrap either the response or the server error in a
 * ServerOperationResult, which onPostExecute inspects on the UI thread. Results of child
 * activities all come back through onActivityResult, which offers each one to every handler in
 * turn.
 */
package com.pelmevan.cid.fido;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import com.qualevik.fido.client.sdk.core.AuthenticationCallback;
import com.qualevik.fido.client.sdk.core.BackupAuthenticatorInfo;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.FidoSdkFactory;
import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.core.IUafCancellableClientOperation;
import com.qualevik.fido.client.sdk.core.IUafCheckPolicyCallback;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.OOTPGenerationCallback;
import com.qualevik.fido.client.sdk.core.OOTPGenerationParams;
import com.qualevik.fido.client.sdk.core.SingleShotDeregistrationRequest;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.state.Key;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.qualevik.fido.client.sdk.ui.UserAccountChooser;
import com.pelmevan.cid.fido.db.CidAccount;
import com.pelmevan.cid.fido.exception.CidFidoError;
import com.pelmevan.cid.fido.exception.CommunicationsException;
import com.pelmevan.cid.fido.exception.ServerError;
import com.pelmevan.cid.fido.model.AddDeviceRequest;
import com.pelmevan.cid.fido.model.AddDeviceResponse;
import com.pelmevan.cid.fido.model.CancelTransactionResponse;
import com.pelmevan.cid.fido.model.CreateAuthRequestResponse;
import com.pelmevan.cid.fido.model.CreateSession;
import com.pelmevan.cid.fido.model.CreateSessionResponse;
import com.pelmevan.cid.fido.model.FidoAppIdInfo;
import com.pelmevan.cid.fido.model.GetPendingTransactionResponse;
import com.pelmevan.cid.fido.model.GetUserPendingTransaction;
import com.pelmevan.cid.fido.model.PendingValidationResponse;
import com.pelmevan.cid.fido.model.ValidateSponsorshipRequest;
import com.pelmevan.cid.fido.model.ValidateSponsorshipResponse;
import com.pelmevan.cid.fido.ui.MyCFAlertDialog;
import com.pelmevan.cid.fido.util.CidQRParser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IntroActivity extends BaseActivity 
				implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Request codes for the SDK's two choosers and the two tabbed SDK activities; onActivityResult
	 * hands every result to all handlers and each reacts only to its own code, so these values
	 * must stay distinct from each other and from the codes below.
	 */
	private static final int REQ_CODE_CHOOSE_AUTHENTICATOR = 10;
	private static final int REQ_CODE_CHOOSE_ACCOUNT = 11;
	private static final int REQ_CODE_AUTH_WITH_TABS = 12;
	private static final int REQ_CODE_GEN_OOTP_WITH_TABS = 13;
	/**
	 * Bit flags tested against the user config from the session response in showLoggedIn; for
	 * example a config of 3 has both bits set, while 2 has only the fingerprint bit and leaves
	 * screen capture off.
	 */
	private static final int CFG_FIDO_SCREEN_CAPTURE = 1;
	private static final int CFG_FIDO_INVALIDATE_FINGERPRINT = 2;
	/**
	 * Request codes for the privacy-consent screen, the add-device QR scan, the registration QR
	 * scan and the scheme-sponsor consent screen, all matched in onActivityResult or
	 * processUserConsentPrivacyResult.
	 */
	private static final int REQUEST_PRIVACY = 3000;
	private static final int REQUEST_SCAN = 3001;
	private static final int REQUEST_SCAN_ACTREG = 3002;
	private static final int REQUEST_PRIVACY_SCHEME_SPONSOR = 3003;
	
	/**
	 * Non-null from attemptFIDOLogin until the auth-request task posts its result or the SDK
	 * reports completion; together with mUserLoginWithFIDOTask it is what isAnAsyncTaskRunning
	 * checks before a new login may start.
	 */
	private CreateAuthRequestTask mCreateAuthRequestTask = null;
	/**
	 * Server answer for the current login; its request id is reused when the signed response is
	 * posted and when failed attempts are reported, so it must be set before any SDK callback for
	 * that login fires.
	 */
	private CreateAuthRequestResponse mCreateAuthRequestResponse = null;
	private UserLoginWithFIDOTask mUserLoginWithFIDOTask = null;
	/**
	 * Cleared both when the app-id task finishes and when it is cancelled.
	 */
	private GetFIDOAppIdTask mGetFIDOAppIdTask = null;
	private UserAccountChooser mUserAccountChooser;
	private CidCustomAuthenticatorChooser mAuthenticatorChooser;
	/**
	 * Callback that receives the tabbed authentication activity's outcome; it is set just before
	 * that activity starts and read back in processAuthenticateWithTabsActivityResult.
	 */
	private AuthenticationCallback mTabActivityAuthenticationCallback;
	
	/**
	 * Id of the server's current authentication request, sent to LoginCancelTask when the user
	 * cancels or does not respond.
	 */
	String mAuthRequestId = null;
	private View mIntroView;
	private View mProgressView;
	/**
	 * Set when posting the authenticator's server data fails, so that the cancel the SDK then
	 * reports does not show a second error on top of the first.
	 */
	private boolean mServerError;
	
	/**
	 * True while a login step is running; onBackPressed ignores the back key until one of the
	 * callbacks or tasks clears it.
	 */
	private boolean mAuthenticationInProgress;
	/**
	 * Handle returned by the SDK for the running authenticate or OOTP operation, kept so
	 * cancelAuthenticationUI can close its UI; it is cleared when the session task finishes.
	 */
	private IUafCancellableClientOperation mAuthenticationOperation;
	
	TypeWriterTextView prodname;
	ViewFlipper flippy;
	/**
	 * Push instance id read from the launching intent's extras; together with the push arguments
	 * it decides whether the push flow starts.
	 */
	String transaction_id = null;
	/**
	 * Extras of the launching intent, kept so the scheme-sponsor flow can read them again after
	 * the consent screen returns.
	 */
	Bundle bundle = null;
	
	Animation in;
	Animation out;
	
	ImageView imageView;
	NavigationView navigationView;
	
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	
	/**
	 * Login id and profile of the account picked in showListAccountsToSelect; later steps use the
	 * profile to filter accounts and authenticators and to deregister keys, and both are passed on
	 * to HomeActivity or LoginActivity.
	 */
	String selectedUserLoginId = null;
	String selectedCidProfile = null;

	/**
	 * Callback for the login authentication; doauthenticate passes it to the SDK, and the tabbed
	 * flow replays results into it through mTabActivityAuthenticationCallback.
	 */
	private AuthenticationCallback loginAuthenticationCallback =
			new LoginRegularAuthenticationCallback();
	private class  LoginRegularAuthenticationCallback extends AuthenticationCallback{
		
    	/**
    	 * Posts the SDK's signed response under the current request id to create a session;
    	 * clearing mCreateAuthRequestTask here leaves the login task as the only holder of the
    	 * isAnAsyncTaskRunning guard.
    	 */
    	@Override
		public void onUafAuthenticationComplete(String fidoAuthenticationResponse) {
			mUserLoginWithFIDOTask = new UserLoginWithFIDOTask(
					mCreateAuthRequestResponse.getAuthenticationRequestId(),
					fidoAuthenticationResponse);

			mUserLoginWithFIDOTask.execute((Void) null);
			mCreateAuthRequestTask = null;
		}

		/**
		 * Ends the login step; when a server error was already shown, a following cancel or
		 * no-response failure only clears the flag, so the user sees one message instead of two.
		 */
		@Override
		public void onUafAuthenticationFailed(Error error) {
			mAuthenticationInProgress = false;
			showProgress(false);
			
			if (mServerError && error.getCode() == Error.USER_CANCELLED.getCode()) {
				// A pending server error is cleared instead of being shown
				mServerError = false;
			}
			else if (mServerError && error.getCode() == Error.USER_NOT_RESPONSIVE.getCode()) {
				mServerError = false;
			} else {
				endProgressWithError(error.getMessage());
			}
			
			// A cancel or no-response failure also asks the server to cancel the request, whether
			// or not an error was shown above.
			if(error.getCode() == Error.USER_CANCELLED.getCode() ||
			        error.getCode() == Error.USER_NOT_RESPONSIVE.getCode()) {
				new LoginCancelTask(mAuthRequestId).execute();
			}
		}
		
		@Override
		public void onChooseBackupAuthenticator(BackupAuthenticatorInfo info) {
			
		}
		
		@Override
		public void onServerData(String serverData, final IServerDataAuthenticateCallback callback) {
			// The authenticator's server data goes in the login's own request; the server's answer goes back to the SDK.
			new UserLoginWithFIDOTask(mCreateAuthRequestResponse.getAuthenticationRequestId(), serverData) {
				@Override
				protected void onPostExecute(ServerOperationResult<CreateSessionResponse> result) {
					// On success the server's FIDO response and response code go back to the SDK;
					// on failure the error is shown, mServerError is set and the SDK's UI is
					// closed, so a cancel reported by the SDK afterwards is not shown again.
					if (result.isSuccessful()) {
						callback.onServerAuthenticateComplete(result.getResponse().getFidoAuthenticationResponse(),
								result.getResponse().getFidoResponseCode().shortValue());
					} else {
						mServerError = true;
						endProgressWithError(result.getError().getMessage());
						cancelAuthenticationUI();
					}
				}
			}.execute();
		}
		
		@Override
	    public void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback callback) {
	    	
			// With a selected profile, the callback is called once for each account whose user
			// name equals it, ignoring case; without one, a live capture activity takes the choice
			// if there is one, otherwise the account chooser does.
			if(selectedCidProfile != null) {
				  for(int i=0; i<accounts.length; i++){
					      if(accounts[i].getUserName().compareToIgnoreCase(selectedCidProfile)==0){
						          callback.onChooseAccountComplete(accounts[i]);
					        }
				    }
		    } 
		    else {
			     CustomCaptureActivity activity=CustomCaptureActivity.getInstance();
			     if (activity != null)
			    	    activity.chooseAccount(accounts, callback);
			     else
			    	    mUserAccountChooser.chooseAccount(accounts, callback);
		     }
		}
		
		@Override
		public void chooseAuthenticator(Authenticator[][] candidates, IChooseAuthenticatorCallback callback) {
			// Only offer authenticators registered for the selected profile
			List<Authenticator[]> filteredCandidates = new ArrayList<Authenticator[]>();
			// Each candidate row is judged by its first authenticator's AAID only, under the
			// selected profile and current app id; for example a row holding A then B stays when A
			// is registered, even if B is not.
			for(Authenticator[] candidate : candidates) {
				if (CoreApplication.getFidoSdk().isRegistered(
						candidate[0].getAaid(), selectedCidProfile, CoreApplication.getAppId())) {
					filteredCandidates.add(candidate);
				}
			}
			
			// The spinner is turned on before the chooser opens and stays on while the user
			// chooses.
			showProgress(true);
			
			if (filteredCandidates.size() > 0) {
				mAuthenticatorChooser.chooseAuthenticator(
						filteredCandidates.toArray(new Authenticator[filteredCandidates.size()][]), callback);
			} else {
				
				mAuthenticatorChooser.chooseAuthenticator(null, null);
			}
		}
		
		@Override
		public void displayTransaction(Transaction t, IDisplayTransactionCallback cb) {
			
		}
		
		@Override
		public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators authenticators) {
			
		}		
	}

	/**
	 * Callback for offline OTP generation started in generateOOTP; the tabbed OOTP activity's
	 * result is also replayed into it.
	 */
	private OOTPGenerationCallback authenticationCallback =
			new AuthCallback();
	private class AuthCallback extends OOTPGenerationCallback
	{
		/**
		 * Same posting as the login callback: the response goes to the server under the current
		 * request id.
		 */
		@Override
		public void onUafAuthenticationComplete(String fidoAuthenticationResponse) {
			mUserLoginWithFIDOTask = new UserLoginWithFIDOTask(
					mCreateAuthRequestResponse.getAuthenticationRequestId(),
					fidoAuthenticationResponse);

			mUserLoginWithFIDOTask.execute((Void) null);
			mCreateAuthRequestTask = null;
		}

		/**
		 * Unlike the login callback, only a user cancel after a server error is silenced here, and
		 * no cancel request is sent to the server.
		 */
		@Override
		public void onUafAuthenticationFailed(Error error) {
			mAuthenticationInProgress = false;
			showProgress(false);
			
			if (mServerError && error.getCode() == Error.USER_CANCELLED.getCode()) {
				// A pending server error is cleared instead of being shown
				mServerError = false;
			} else {
				endProgressWithError(error.getMessage());
			}
		}
		
		@Override
		public void onServerData(String serverData, IServerDataAuthenticateCallback callback) {
			
		}
		
		@Override
	    public void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback callback) {
			mUserAccountChooser.chooseAccount(accounts, callback);
		}
		
		@Override
		public void chooseAuthenticator(Authenticator[][] candidates, IChooseAuthenticatorCallback callback) {
			mAuthenticatorChooser.chooseAuthenticator(candidates, callback);
		}

		/**
		 * Reports a failed authenticator attempt, with its extended info, to the server under the
		 * current request id; nothing is sent before an auth request exists, and either outcome is
		 * only logged.
		 */
		@Override
		public void onAuthenticationAttemptFailed(Authenticator authenticator, Bundle extendedInfo) {
			Log.d("CidFidoAuth", "onAuthenticationAttemptFailed: " + authenticator.getAaid() + ", " + extendedInfo);
			if (mCreateAuthRequestResponse != null) {
				new SubmitFailedAttemptTask(mCreateAuthRequestResponse.getAuthenticationRequestId(), extendedInfo,
						new SubmitFailedAttemptTask.SubmitFailedAttemptCallback() {
					@Override
					public void onSubmitFailedAttemptComplete(CreateAuthRequestResponse response) {
						Log.d("CidFidoAuth", "Successfully submitted failed attempt to server");
					}

					@Override
					public void onSubmitFailedAttemptFailed(com.pelmevan.cid.fido.model.Error error) {
						Log.e("CidFidoAuth", "Failed to submit failed attempt to server. Code: " + error.getCode() + ", Message: " + error.getMessage());
					}
				}).execute();
			}
		}

		/**
		 * Starts submitting the OTP for the chooser's user name in the background and at the same
		 * time shows the OTP in a dialog whose button only closes it.
		 */
		@Override
		public void onOtpGenerated(String otp, String txData, Authenticator[] authenticators, Bundle extendedInfo) {
			submitOtp(otp, txData, mUserAccountChooser.getUserName());
			AlertDialog.Builder builder= new AlertDialog.Builder(IntroActivity.this);
			builder.setTitle(R.string.offline_otp_dialog_title);
	        builder.setMessage(otp);
	        builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
	        	@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
	        builder.create().show();	
		}
	}

	/**
	 * Asks the server for the pending transaction of one account's profile and, when the answer
	 * names one, opens PushActivity for it; an empty answer shows a 'No Pending' snackbar and a
	 * failed call shows the error.
	 */
	public class GetPendingTransTask extends AsyncTask<Void, Void, ServerOperationResult<GetPendingTransactionResponse>> {

		CidAccount cidAccount = null;
		
		public GetPendingTransTask(CidAccount cidAccount) {
			this.cidAccount = cidAccount;
		}
		
		@Override
		protected ServerOperationResult<GetPendingTransactionResponse> doInBackground(
				Void... params) {
			ServerOperationResult<GetPendingTransactionResponse> result;
			try {
                // doInBackground runs off the UI thread, so the spinner is toggled through
                // uiShowProgress; it is hidden again after either outcome, since both catch blocks
                // fall through to the hide.
                uiShowProgress(true);
				GetUserPendingTransaction request = new GetUserPendingTransaction();
				request.setUserId(cidAccount.getCidProfile());
				GetPendingTransactionResponse checkPendingTransResponse = getRelyingPartyComms().getUserFidoPendingTransaction(request);
				result = new ServerOperationResult<GetPendingTransactionResponse>(checkPendingTransResponse);
			} catch (ServerError e) {
				result = new ServerOperationResult<GetPendingTransactionResponse>(
						e.getError());
			} catch (CommunicationsException e) {
				result = new ServerOperationResult<GetPendingTransactionResponse>(
						e.getError());
			}
			uiShowProgress(false);
			return result;
		}

		@Override
		protected void onPostExecute(
				ServerOperationResult<GetPendingTransactionResponse> result) {
			if (result.isSuccessful()) {
				GetPendingTransactionResponse response = result.getResponse();
				if(response != null) {
					String hrefId = result.getResponse().getHrefId();
					String desc = result.getResponse().getDescription();
					// A pending transaction is recognised by its href id; the intent flags bring
					// an existing PushActivity to the top, closing those above it, and allow
					// starting in a new task.
					if (hrefId != null) {
						Intent intent = new Intent(IntroActivity.this,
								PushActivity.class);
						intent.putExtra("transaction_id", hrefId);
						intent.putExtra("description", desc);
						intent.putExtra("transaction_request_id", result
								.getResponse().getTransactionId());
						intent.putExtra("fromViewPendings", true);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						IntroActivity.this.startActivity(intent);
					} else {
						ShowSnackbar("No Pending", Color.BLACK);
					}
				} else {
					ShowSnackbar("No Pending", Color.BLACK);
				}
			} else {
				IntroActivity.this.displayError(result.getError().getMessage());
			}

		}

	}

	/**
	 * Checks with the server whether a pushed transaction is still pending and starts the prepared
	 * push intent only when its status equals 'Valid' in any letter case; a failed call shows
	 * nothing at all.
	 */
	public class PendingValidationTask extends
			AsyncTask<Void, Void, ServerOperationResult<PendingValidationResponse>> {
		String tid = null;
		Intent pushintent = null;

		public PendingValidationTask(String tid, Intent pushIntent) {
			this.tid = tid;
			this.pushintent = pushIntent;
		}

		public String getTid() {
			return tid;
		}

		@Override
		protected ServerOperationResult<PendingValidationResponse> doInBackground(
				Void... params) {
			ServerOperationResult<PendingValidationResponse> result;
			try {
				PendingValidationResponse response = getRelyingPartyComms()
						.pendingValidation(getTid());
				result = new ServerOperationResult<PendingValidationResponse>(
						response);
			} catch (ServerError e) {
				result = new ServerOperationResult<PendingValidationResponse>(
						e.getError());
			} catch (CommunicationsException e) {
				result = new ServerOperationResult<PendingValidationResponse>(
						e.getError());
			}
			return result;
		}

		@Override
		protected void onPostExecute(
				ServerOperationResult<PendingValidationResponse> result) {
			super.onPostExecute(result);
			String status = "Valid";
			if (result.isSuccessful()) {
				if (result.getResponse().getStatus()
							.equalsIgnoreCase(status)) {
					IntroActivity.this.startActivity(pushintent);
				} else {
					ShowSnackbar("The transaction is no longer in pending.", Color.RED);
				}
			}
		}

	}

	/**
	 * Shows a short snackbar with centered text in the given color over the content view; the
	 * action label has no listener, so tapping it only dismisses.
	 */
	void ShowSnackbar(String strText, int color) {
		Snackbar snackbar = Snackbar
				.make(findViewById(android.R.id.content), strText,
						Snackbar.LENGTH_SHORT);
		snackbar.setAction("Action", null);

		View sbView = snackbar.getView();
		TextView textView = (TextView) sbView
				.findViewById(R.id.snackbar_text);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		
		textView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
		textView.setTextColor(color);// Changes the text color
		// An alpha of 0 makes the background fully transparent, so only the colored text stands
		// out against the screen.
		sbView.setBackgroundColor(Color.argb(0, 128, 128, 64)); // changes the
																// background
																// color
		snackbar.show();
	}

	/**
	 * Asks for permissions, then reads the launching extras: a scheme_sponsor key starts the
	 * consent screen for sponsorship, otherwise push extras may start pending validation; it then
	 * builds the choosers, the intro flipper and the navigation drawer.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// checkReadPhoneState chains to checkAccessWifi, either at once or after the permission
		// answer.
		checkReadPhoneState();
		
		Drawable d = getResources().getDrawable(R.drawable.silver_top_1);
		getSupportActionBar().setBackgroundDrawable(d);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		getSupportActionBar().setSubtitle(R.string.app_subtitle);
		
		bundle = getIntent().getExtras();
		boolean isSchemeSponsor = false;
		// Each creation of this screen marks the app logged out until showLoggedIn succeeds again.
		CoreApplication.isLoggedin = false;
		if (bundle != null) {
			if(bundle.containsKey("scheme_sponsor")) {
				userSchemeSponsorConsent(bundle);
				isSchemeSponsor = true;
			}
			else {
				String tr_id = bundle.getString("id");
				transaction_id = bundle.getString("instanceId");
			
				String description = bundle.getString("description");
				String provider = bundle.getString("provider");
				String push_Type = bundle.getString("push.type");
				String time_to_live = bundle.getString("time_to_live");
				String data = bundle.getString("push.arguments");
				Log.d("@INTRO", "pushArgs:" + data);
			
				// Both the instance id and the push arguments must be present; the arguments are
				// split on '|' and only the first piece is passed on as the push environment, so
				// 'envA|x' gives 'envA'.
				if (transaction_id != null && data != null) {
					String[] pushParams = data.split("\\|");
					Log.d("@INTRO", "pushArgs0:" + pushParams[0]);
					launch_Push_Activity(tr_id, transaction_id, description, provider, pushParams[0]);
				
				}
				Log.d("@INTRO", "In PushActivity tr_id:" + transaction_id);
			}
		}
		
		// The pending check for the last used account runs at start only in the scheme-sponsor
		// case.
		if (transaction_id == null && isSchemeSponsor) {
			checkPendingsforLastUsedAccount();
		}
	
		mAuthenticationOperation = null;
		
		mAuthenticatorChooser = new CidCustomAuthenticatorChooser(this,
				REQ_CODE_CHOOSE_AUTHENTICATOR);
		 
	    // Narrows the SDK's account list to the selected profile, ignoring case, and falls back to
	    // the full list when nothing matches or no profile is selected.
	    mUserAccountChooser = new UserAccountChooser(this, REQ_CODE_CHOOSE_ACCOUNT) {
	    	@Override
		    public void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback callback) {

	    		if(selectedCidProfile != null) {
					  for(int i=0; i<accounts.length; i++){
						  	if(accounts[i].getUserName().compareToIgnoreCase(selectedCidProfile)==0){
						  		// Only the first match is offered, wrapped in a one-element array;
						  		// the return skips the full-list fallback below.
						  		super.chooseAccount(new AccountInfo[] {accounts[i]}, callback);
						  		return;
				              }
			          }
				}
			    super.chooseAccount(accounts, callback);
		    }
	    };
			
		// The layout must be set before any findViewById below; the choosers created above do not
		// depend on views.
		setContentView(R.layout.activity_main_new);
		
		mProgressView = findViewById(R.id.intro_progress); // for  progression actibity 

		prodname = findViewById(R.id.productname); 
		
		setAnimText();
		
	    flippy = findViewById (R.id.introViewFlipper);
	   	   
        in = AnimationUtils.loadAnimation(this, R.anim.in_from_left);
        out = AnimationUtils.loadAnimation(this, R.anim.out_to_right);
    	flippy.setInAnimation(in);
        flippy.setOutAnimation(out);
        
        flippy.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) { flippy.showNext(); }
    	});
        
    	// The flipper advances every 45 seconds on its own, and a tap on it moves to the next page
    	// at once.
    	flippy.setFlipInterval(45000);

    	flippy.startFlipping();
   
		// The login button starts with the account picker rather than a login directly.
		Button loginButton = findViewById(R.id.login_button);

		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showListAccountsToSelect();
			}
		});
		
		navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		
		mDrawerLayout = findViewById(R.id.drawer_layout);
		// The toggle ties the drawer to the action bar's home button; syncState here and in
		// onPostCreate keeps its icon matching the drawer's open or closed state.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerToggle.syncState();
		
		imageView = findViewById(R.id.theme_logo);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);
	    mDrawerToggle.syncState();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
	    super.onPostCreate(savedInstanceState, persistentState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// Back navigation is blocked while an authentication is running
		if (!mAuthenticationInProgress) {
			super.onBackPressed();
		}
	}

	// not used method
	void fcmkey() {
		// Fetches the Firebase instance id token asynchronously and logs it; a failed task is
		// logged as a warning with its exception and nothing else happens.
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(Task<InstanceIdResult> task) {
						if (!task.isSuccessful()) {
							Log.w("INTRO", "getInstanceId failed", task.getException());
							return;
						}
						// Get new Instance ID token
						String token = task.getResult().getToken();

						// Log
						String msg = String.format("Tok=%s", token);
						Log.i("INTROFCM", msg);
					}
				});
	}

	/**
	 * Restarts the typewriter tagline on the UI thread at 60 ms per character; onResume calls it
	 * again, so the text replays each time the screen comes back.
	 */
	void setAnimText() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				prodname.setCharacterDelay(60); 	/// duration of the delay between showing each char
				prodname.animateText("Trust  Transform  Thrive");
				
			}
		});
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		if (CoreApplication.logoRefresh) {
			CoreApplication.logoRefresh = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
        setAnimText();
		// After a server change the stored app id is cleared once, and the flag is reset so it is
		// not cleared again on the next resume.
		if (CoreApplication.serverChangeRefresh) {
			CoreApplication.serverChangeRefresh = false;
			CoreApplication.clearAppIdWithServerChanged();
		}
	}

	/**
	 * Starts the FIDO login sequence for the given account by creating an
	 * authentication request.
	 */
	public void attemptFIDOLogin(CidAccount cidAccount) {
		// A second tap while a login task is still pending is ignored.
		if (isAnAsyncTaskRunning()) {
			return;
		}

		// Show a progress spinner, and kick off a background task to
		// perform the user login attempt.
		showProgress(true);
		mCreateAuthRequestTask = new CreateAuthRequestTask(cidAccount);

		// Set before the task runs, so back is blocked for the whole server request.
		mAuthenticationInProgress = true;
		mCreateAuthRequestTask.execute((Void) null);
	}

	/**
	 * Depends on mAuthenticationOperation having been set by doauthenticate or generateOOTP for
	 * the running operation.
	 */
	void cancelAuthenticationUI() {
		mAuthenticationOperation.cancelAuthenticationUI();
	}

	/**
	 * Check if there are any async tasks currently running
	 * 
	 * @return true if there are async tasks, false otherwise.
	 */
	protected boolean isAnAsyncTaskRunning() {
		return (mUserLoginWithFIDOTask != null || mCreateAuthRequestTask != null);
	}

	/**
	 * Hides the progress UI and displays the given error.
	 * 
	 * @param errorString the error message to display
	 */
	protected void endProgressWithError(final String errorString) {
		showProgress(false);
		displayError(errorString);
	}

	/**
	 * Shows or hides the progress UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// The fade length is the platform's short animation time.
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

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
	 * Stores the session and user config, then compares the server's config with the local
	 * settings: when screen capture differs or fingerprint invalidation is off locally, both
	 * preferences are rewritten and the app restarts; otherwise HomeActivity opens for the
	 * selected account. Any exception on the way is shown as an error.
	 */
	protected void showLoggedIn(final CreateSessionResponse createSessionResponse) {
		try {
			CoreApplication.setSessionId(createSessionResponse.getSessionId());
			CoreApplication.isLoggedin = true;
			CoreApplication.userConfig = createSessionResponse.getUserConfig();
			
			boolean screenCaptureEnabled;
			// Example: a config of 1 turns screen capture on, a config of 2 leaves it off.
			if ((createSessionResponse.getUserConfig() & CFG_FIDO_SCREEN_CAPTURE) != 0) {
				screenCaptureEnabled = true;
			} else {
				screenCaptureEnabled = false;
			}

			boolean invalidateFingerOnNewEnrolment;
			if ((createSessionResponse.getUserConfig() & CFG_FIDO_INVALIDATE_FINGERPRINT) != 0) {
				invalidateFingerOnNewEnrolment = true;
			} else {
				invalidateFingerOnNewEnrolment = false;
			}
			// Get the user settings and modify if necessary
			SharedPreferences preferences =
					PreferenceManager.getDefaultSharedPreferences(this);
			boolean currScreenCapture = preferences.getBoolean("pref_screen_capture", false);
			boolean currInvalidateFinger = preferences.getBoolean("pref_invalidate_finger_on_new_enrolment", true);
			// Example: stored capture false against config 1 differs, so both prefs are written
			// and the app restarts with no HomeActivity start; stored capture true, config 1 and
			// stored invalidation true go straight to HomeActivity.
			if (currScreenCapture != screenCaptureEnabled || !currInvalidateFinger) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("pref_screen_capture", screenCaptureEnabled);
				editor.putBoolean("pref_invalidate_finger_on_new_enrolment", true);
				editor.apply();
				editor.commit();
				Toast.makeText(this, "The app needs to restart to apply configuration changes.", Toast.LENGTH_LONG).show();
				restartApplication(getBaseContext());
			}  else {
				Intent intent = new Intent(this, HomeActivity.class);
				intent.putExtra("LoginId", selectedUserLoginId);
				intent.putExtra("LoginCidProfile", selectedCidProfile);
				intent.putExtra("IS_REG", false);
				intent.putExtra("LOGGED_IN_WITH", createSessionResponse.getLoggedInWith().toString());
				// A null last-login time is sent as NEW; otherwise it is formatted in the device's
				// default date-time style.
				if (createSessionResponse.getLastLoggedIn() == null) {
					intent.putExtra("LAST_LOGGED_IN", "NEW");
				} else {
					intent.putExtra("LAST_LOGGED_IN", 
							DateFormat.getDateTimeInstance().format(createSessionResponse.getLastLoggedIn()));
				}
				// The selected login id and profile are stored app-wide before HomeActivity
				// starts.
				CoreApplication.setLoginUid(selectedUserLoginId);
				CoreApplication.setCidProfile(selectedCidProfile);
				startActivity(intent);
			}
		} catch (Throwable error) {
			displayError(error.getMessage());
		}
	}

	/**
	 * Represents an asynchronous create auth request to Server.
	 */
	public class CreateAuthRequestTask extends
			AsyncTask<Void, Void, ServerOperationResult<CreateAuthRequestResponse>> {
		CidAccount cidAccount = null;
		
		public CreateAuthRequestTask(CidAccount account) {
			this.cidAccount = account;
		}

		@Override
		protected void onCancelled() {
			mCreateAuthRequestTask = null;
			showProgress(false);

		}

		@Override
		protected ServerOperationResult<CreateAuthRequestResponse> doInBackground(
				Void... params) {
			ServerOperationResult<CreateAuthRequestResponse> result;
			try {
				// Points the server comms at the account's environment and RP URL first, so this
				// request goes to that account's server.
				CoreApplication.setCidServerEnv(cidAccount.getClientEnvId(), cidAccount.getClientRPurl());
				CreateAuthRequestResponse createAuthRequestResponse = getRelyingPartyComms().createAuthRequest(
							cidAccount.getCidProfile());
				result = new ServerOperationResult<CreateAuthRequestResponse>(
						createAuthRequestResponse);
			} catch (ServerError e) {
				result = new ServerOperationResult<CreateAuthRequestResponse>(
						e.getError());
			} catch (CommunicationsException e) {
				result = new ServerOperationResult<CreateAuthRequestResponse>(
						e.getError());
			}

			return result;
		}

		@Override
		protected void onPostExecute(
				final ServerOperationResult<CreateAuthRequestResponse> result) {
			// Clearing the task and any old server-error flag here lets the next step of this
			// login start fresh.
			mCreateAuthRequestTask = null;
			mServerError = false;
			if (result.isSuccessful()) {
				mCreateAuthRequestResponse = result.getResponse();
				
				mAuthRequestId = result.getResponse().getAuthenticationRequestId();
				// The app id in CoreApplication is set from the FIDO authentication request before
				// chooseAuthenticator and the registration checks read it.
				CoreApplication.setAppId(mCreateAuthRequestResponse.getFidoAuthenticationRequest());
				
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// The 'native logon always' setting narrows the SDK filter from Unregistered to
				// UnregisteredEmbedded, in both the tabbed and the standard path below.
				IFidoSdk.AuthenticatorFilter authFilter = IFidoSdk.AuthenticatorFilter.Unregistered;
				if (preferences.getBoolean("pref_native_logon_always", false)) {
					authFilter = IFidoSdk.AuthenticatorFilter.UnregisteredEmbedded;
				}

				// Tabbed path: the request, filter and request id go to
				// LoginAuthenticateTabActivity, and the login callback is stored so its result can
				// be replayed through processAuthenticateWithTabsActivityResult.
				if (preferences.getBoolean("pref_tabbed_auth_ui", false)) {
					getFidoUaf().setAuthenticatorChoiceUI(IFidoSdk.AuthenticatorChoiceUI.Paged);
					Intent intent = new Intent(IntroActivity.this, LoginAuthenticateTabActivity.class);
					intent.putExtra("AuthRequest", result.getResponse().getFidoAuthenticationRequest());
					intent.putExtra("AuthFilter", authFilter);
					intent.putExtra("AuthRequestId", mCreateAuthRequestResponse.getAuthenticationRequestId());
					mAuthenticationInProgress = false;
					mTabActivityAuthenticationCallback = loginAuthenticationCallback;
					startActivityForResult(intent, REQ_CODE_AUTH_WITH_TABS);
				} else {
				    // Standard path: the SDK first checks the request against the local
				    // authenticators, and only a passed check leads doauthenticate to start the
				    // real authentication.
				    final IFidoSdk.AuthenticatorFilter authenticatorFilter = authFilter;
					getFidoUaf().checkPolicy(result.getResponse().getFidoAuthenticationRequest(),
							authFilter, new IUafCheckPolicyCallback() {
		
								@Override
								public void onUafCheckPolicyComplete() {
									mAuthenticationInProgress = false;
									showProgress(false);
									doauthenticate(result.getResponse().getFidoAuthenticationRequest(), 
													authenticatorFilter);
								}
		
								@Override
								public void onUafCheckPolicyFailed(int errorCode, String errorMessage) {
									mAuthenticationInProgress = false;
									// Without a suitable authenticator the user is sent to
									// LoginActivity with a toast instead of seeing an error
									// dialog.
									if (errorCode == Error.NO_SUITABLE_AUTHENTICATOR.getCode()) {
										Toast.makeText(IntroActivity.this, "User have not registered the required FIDO Authenticator(s).", Toast.LENGTH_LONG).show();
										switchToLogin();
									} else {
										endProgressWithError(errorMessage);
									}
								}
					});
				}
			} else {
				
				mAuthenticationInProgress = false;
				// When the server no longer knows the account, its local FIDO keys are
				// deregistered and the account is removed from the local store before the error is
				// shown.
				if (result.getError().getCode() == CidFidoError.ACCOUNT_NOT_FOUND.getCode()){
				   //Remove the Dereg  account from fido client
					doUAFDeRegPerUser(cidAccount);
                   //Remove the defunct account from cidAccount database
					CoreApplication.deleteCidAccount(cidAccount.getCidProfile(), IntroActivity.this.getApplicationContext());
					endProgressWithError(getString(R.string.account_not_found));
				} else {
					endProgressWithError(result.getError().getMessage());
				}
				
			}
		}
	}

	/**
	 * Fetches the server's FIDO app id, stores it app-wide and, when asked to, goes straight on to
	 * a login for the given account; a null app id ends the task without a login or an error.
	 */
	public class GetFIDOAppIdTask extends
			AsyncTask<Void, Void, ServerOperationResult<FidoAppIdInfo>> {
        boolean dologinonPostEx = false;
        CidAccount cidAccount= null;
		public GetFIDOAppIdTask(boolean dologin, CidAccount cidAccount) {
            this.dologinonPostEx = dologin;
           this.cidAccount = cidAccount;
		}

		@Override
		protected ServerOperationResult<FidoAppIdInfo> doInBackground(
				Void... params) {
			ServerOperationResult<FidoAppIdInfo> result;
			try {
				FidoAppIdInfo response = getRelyingPartyComms().getFidoAppId();
				result = new ServerOperationResult<FidoAppIdInfo>(response);
			} catch (ServerError e) {
				result = new ServerOperationResult<FidoAppIdInfo>(
						e.getError());
			} catch (CommunicationsException e) {
				result = new ServerOperationResult<FidoAppIdInfo>(
						e.getError());
			}
			return result;
		}

		@Override
		protected void onCancelled(
				ServerOperationResult<FidoAppIdInfo> result) {
			mGetFIDOAppIdTask = null;
		}

		@Override
		protected void onPostExecute(final ServerOperationResult<FidoAppIdInfo> result) {
			mGetFIDOAppIdTask = null;
			if (result.isSuccessful()) {
				FidoAppIdInfo fidoAppId = result.getResponse();
				if(fidoAppId.getFidoAppId() != null) {
					CoreApplication.setAppIdByRPSA(fidoAppId.getFidoAppId());
					if(dologinonPostEx) {
	                    attemptFIDOLogin(this.cidAccount);
	                }
				}
				
				showProgress(false);
			} else {
				showProgress(false);
				IntroActivity.this.displayError(result.getError().getMessage());
			}
		}
	}

	/**
	 * Represents an asynchronous create session request to Server.
	 */
	public class UserLoginWithFIDOTask extends
			AsyncTask<Void, Void, ServerOperationResult<CreateSessionResponse>> {

		/**
		 * Request body for the session call, holding the auth request id and the FIDO response;
		 * the failure path reads the response back from it.
		 */
		private final CreateSession createSession;

		UserLoginWithFIDOTask(String authRequestId,
				String fidoAuthenticationResponse) {
			createSession = new CreateSession();
			getCreateSession().setAuthenticationRequestId(authRequestId);
			getCreateSession().setFidoAuthenticationResponse(
					fidoAuthenticationResponse);
		}

		public CreateSession getCreateSession() {
			return createSession;
		}

		@Override
		protected void onCancelled() {
			mUserLoginWithFIDOTask = null;
			showProgress(false);
		}

		@Override
		protected ServerOperationResult<CreateSessionResponse> doInBackground(Void... params) {
			ServerOperationResult<CreateSessionResponse> result;
			try {
				CreateSessionResponse createSessionResponse = getRelyingPartyComms().createSession(getCreateSession());
				result = new ServerOperationResult<CreateSessionResponse>(createSessionResponse);
			} catch (ServerError e) {
				result = new ServerOperationResult<CreateSessionResponse>(e.getError());
			} catch (CommunicationsException e) {
				result = new ServerOperationResult<CreateSessionResponse>(e.getError());
			}

			return result;
		}

		@Override
		protected void onPostExecute(final ServerOperationResult<CreateSessionResponse> result) {
			
			// The SDK is told the server's answer before the UI reacts; only response code 1200
			// leads to showLoggedIn, and any other code shows the server's message.
			if (result.isSuccessful()) {
				getFidoUaf().notifyUafResult(result.getResponse().getFidoAuthenticationResponse(),
						result.getResponse().getFidoResponseCode().shortValue());
				mAuthenticationInProgress = false;
				if(result.getResponse().getFidoResponseCode().intValue() == 1200) {
					showProgress(false);
					showLoggedIn(result.getResponse());
				} else {
					endProgressWithError(result
							.getResponse().getFidoResponseMsg());
				}
			} else {
				
				// On a failed call the SDK still gets the response that was sent, paired with code
				// 1500.
				getFidoUaf().notifyUafResult(getCreateSession().getFidoAuthenticationResponse(),
						(short) 1500);
				mAuthenticationInProgress = false;
				// A revoked-authenticator error shows the message together with a callable that
				// removes the matching key for the selected profile.
				if (result.getError().getCode() == CidFidoError.REVOKED_AUTHENTICATOR.getCode()) {
					final String fidoAuthResp = getCreateSession().getFidoAuthenticationResponse();
					displayError(result.getError().getMessage(), new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							//Remove any defunct registrations from the client.
							doUafDeReg(selectedCidProfile, fidoAuthResp);
							return null;
						}
					});
				} else if (result.getError().getCode() == CidFidoError.FIDO_AUTH_COMPLETE_ACCOUNT_NOT_FOUND.getCode()) {
					//Remove the Dereg  account from fido client
					CidAccount cidAccount = CoreApplication.getCidAccount(selectedCidProfile, 
							IntroActivity.this.getApplicationContext());
					doUAFDeRegPerUser(cidAccount);
                   //Remove the defunct account from cidAccount database
					CoreApplication.deleteCidAccount(selectedCidProfile, IntroActivity.this.getApplicationContext());
					endProgressWithError(getString(R.string.account_not_found));
				} else {
					endProgressWithError(result.getError().getMessage());
				}
			}
			// Both fields are cleared whatever the outcome, so attemptFIDOLogin can run again and
			// the finished SDK operation is dropped.
			mUserLoginWithFIDOTask = null;
			mAuthenticationOperation = null;
		}
	}
	
	/**
	 * True when any available authenticator AAID is registered for the account's profile under its
	 * FIDO application id; it also sets that id app-wide, and returns false when there is no FIDO
	 * client or no authenticator.
	 */
	boolean isFIDORegistered(CidAccount cidAccount) {
		if (hasFIDOClient()) {
			if (getAvailableAuthenticatorAaids().length > 0){
				String[] aaids = getAvailableAuthenticatorAaids();
				CoreApplication.setAppIdByRPSA(cidAccount.getFidoApplicationId());
				for (int i = 0; i < aaids.length; i++) {
					if (FidoSdkFactory.getFidoSdk(this).isRegistered(aaids[i], cidAccount.getCidProfile(),CoreApplication.getAppId())){ 
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * Switches the SDK to its standard chooser UI and starts authentication with the login
	 * callback, keeping the returned handle for cancelAuthenticationUI.
	 */
	void doauthenticate(String regmessage, final IFidoSdk.AuthenticatorFilter filter) {
		getFidoUaf().setAuthenticatorChoiceUI(IFidoSdk.AuthenticatorChoiceUI.Standard);
		mAuthenticationOperation = getFidoUaf().authenticate(regmessage, filter, 
					loginAuthenticationCallback);
	}

	/**
	 * Represents an asynchronous deregister authnticator to Server.
	 */
	public class DeregisterAuthenticatorTask extends
			AsyncTask<Void, Void, ServerOperationResult<String>> {

		String aaid;
		
		DeregisterAuthenticatorTask(String aaid) {
			this.aaid = aaid;
		}

		@Override
		protected void onCancelled() {
			showProgress(false);
		}

		@Override
		protected ServerOperationResult<String> doInBackground(Void... params) {
			ServerOperationResult<String> result;
			try {
				String deregResponse = getRelyingPartyComms().deleteAuthenticator(aaid);
				result = new ServerOperationResult<String>(deregResponse);
			} catch (ServerError e) {
				result = new ServerOperationResult<String>(e.getError());
			} catch (CommunicationsException e) {
				result = new ServerOperationResult<String>(e.getError());
			}

			return result;
		}

		@Override
		protected void onPostExecute(
				final ServerOperationResult<String> result) {

			// The server returns a deregistration message, which the SDK then applies locally;
			// each outcome is reported with a toast.
			if (result.isSuccessful()) {
				getFidoUaf().deregister(result.getResponse(), new IUafDeregistrationCallback() {
					@Override
					public void onUafDeregistrationComplete() {
						Toast.makeText(IntroActivity.this, R.string.deregistration_complete,
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void onUafDeregistrationFailed(int errorCode, String errorMessage) {
						Toast.makeText(IntroActivity.this, R.string.error_deregistering_authenticator,
								Toast.LENGTH_LONG).show();
					}
				});
			} else {
				IntroActivity.this.displayError(result.getError().getMessage());
			}
		}
	}

	/**
	 * Tells the server to cancel the given request id in the background; the result is not looked
	 * at.
	 */
	public class LoginCancelTask extends
			AsyncTask<Void, Void, ServerOperationResult<CancelTransactionResponse>> {
		String tid = null;

		public String getTid() {
			return tid;
		}

		public LoginCancelTask(String tid) {
			this.tid = tid;
		}

		@Override
		protected ServerOperationResult<CancelTransactionResponse> doInBackground(Void... params) {
			ServerOperationResult<CancelTransactionResponse> result;
			try {
				CancelTransactionResponse response = getRelyingPartyComms().cancelTransaction(getTid(), false);
				result = new ServerOperationResult<CancelTransactionResponse>(response);
			} catch (ServerError e) {
				result = new ServerOperationResult<CancelTransactionResponse>(e.getError());
			} catch (CommunicationsException e) {
				result = new ServerOperationResult<CancelTransactionResponse>(e.getError());
			}
			return result;
		}
	}
	    
	/**
	 * Opens LoginActivity with the selected login id and profile; any failure to start it is shown
	 * as an error.
	 */
	protected void switchToLogin() {
		try {    
			Intent intent = new Intent(IntroActivity.this, LoginActivity.class);
			intent.putExtra("LoginId", selectedUserLoginId);
			intent.putExtra("LoginCidProfile", selectedCidProfile);
			IntroActivity.this.startActivity(intent);
		} catch (Throwable error) {
			displayError(error.getMessage());
		}
	}
	    
	protected void switchToNewAccount() {
			try {    
				Intent intent = new Intent(IntroActivity.this,
						CreateSponsorAccountActivity.class);
				IntroActivity.this.startActivity(intent);
			} catch (Throwable error) {
				displayError(error.getMessage());
			}
		}

	/**
	 * Sends an offline OTP with its transaction data to the server in the background; with exactly
	 * one registered account its name replaces the given user name, and with a null list nothing
	 * is sent. Either outcome is only logged.
	 */
	protected void submitOtp(final String otp, final String transactionData, final String username) {
    	String[] accounts = CoreApplication.getRegisteredFidoAccounts();
    	if (accounts != null) {
    		String loginUid = username;
    		if (accounts.length == 1) {
    			loginUid = accounts[0];
    		}
			SubmitOfflineOTPTask task = new SubmitOfflineOTPTask(loginUid, otp, 
            		transactionData, new SubmitOfflineOTPTask.SubmitOfflineOTPCallback() {
            			@Override
            			public void onSubmitOfflineOTPComplete(CreateAuthRequestResponse response) {
        					Log.d("CidFidoAuth", "Successfully submitted OOTP to server");
        				}
            
        				@Override
        				public void onSubmitOfflineOTPFailed(com.pelmevan.cid.fido.model.Error error) {
        					Log.e("CidFidoAuth", "Failed to submit OOTP to server. Code: " + error.getCode() + ", Message: " + error.getMessage());
        				}
            	});
            task.execute();
    	}
	}
	
	/**
	 * With several accounts the user picks one from a dialog, with exactly one it is used
	 * directly, and with none nothing happens; the chosen account's environment is set before its
	 * pending check runs.
	 */
	void checkPendings() {
		
		final ArrayList<CidAccount> cidAccountList =CoreApplication.getAllCidAccounts(this);
		
		if ( cidAccountList.size()>1)
        {
			     MyCFAlertDialog.Builder builder = new MyCFAlertDialog.Builder(this);
			    builder.setTitle("Please Select Account");
			    builder.setAccountItems(cidAccountList, new DialogInterface.OnClickListener() {
			            @SuppressLint("NewApi")
						@Override
			            public void onClick(DialogInterface dialog, int which) {
			            dialog.dismiss();
			            CoreApplication.setCidServerEnvByCidProfile(cidAccountList.get(which).getCidProfile(),
			            		IntroActivity.this);
						new GetPendingTransTask(cidAccountList.get(which)).execute();
			            }
			        });
			    builder.show();
			    
			    
        } else {
        	if (cidAccountList.size() == 1){
        		 CoreApplication.setCidServerEnvByCidProfile(cidAccountList.get(0).getCidProfile(),
        				 										IntroActivity.this);
        	    
                new GetPendingTransTask(cidAccountList.get(0)).execute();
        	  }
        }
	}
	
	/**
	 * Works like checkPendings without a picker: with several accounts only the one whose profile
	 * equals the last stored profile, compared case-sensitively, is checked, and nothing runs when
	 * no profile is stored.
	 */
	void checkPendingsforLastUsedAccount() {
		
		final ArrayList<CidAccount> cidAccountList =CoreApplication.getAllCidAccounts(this);
		
		if ( cidAccountList.size()>1)
        {
			 	if(CoreApplication.getCidProfile() != null) {
			 		for(int i=0;i<cidAccountList.size();i++) {
			 			if(cidAccountList.get(i).getCidProfile().compareTo(CoreApplication.getCidProfile()) == 0) {
		            		CoreApplication.setCidServerEnvByCidProfile(cidAccountList.get(i).getCidProfile(),
		            				IntroActivity.this);
						    new GetPendingTransTask(cidAccountList.get(i)).execute();
			 			}
			 		}
			 	}
        } else {
        	if (cidAccountList.size() == 1){
        		CoreApplication.setCidServerEnvByCidProfile(cidAccountList.get(0).getCidProfile(),
        				IntroActivity.this);
			    
                new GetPendingTransTask(cidAccountList.get(0)).execute();
        	  }
        }
	}
	
    /**
     * Every result is first offered to both choosers and to each handler, which act only on their
     * own request codes; the scan and scheme-sponsor codes are then handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mAuthenticatorChooser.processActivityResult(requestCode, resultCode, data);
        mUserAccountChooser.processActivityResult(requestCode, resultCode, data);
        processAuthenticateWithTabsActivityResult(requestCode, resultCode, data);
        processGenerateOotpWithTabsActivityResult(requestCode, resultCode, data);
        processUserConsentPrivacyResult(requestCode, resultCode, data);
        // Add-device scan: the parsed QR gives the server URL, code, user id and environment for
        // device-code validation; a missing result or an unsupported encoding shows 'Invalid
        // code'.
        if (requestCode == REQUEST_SCAN) {
	        if (resultCode == RESULT_OK) {
	        	String cidQr = data.getStringExtra("qrcode_scan_result");
	        	if (cidQr == null) {
	        		Toast.makeText(getApplicationContext(), "Invalid code", Toast.LENGTH_LONG).show();
	        	} else {
	        		try {
	                    CidQRParser cidQRParser = new CidQRParser(cidQr);
	        			validateDeviceSponsorCode(cidQRParser.getRPUrl(), cidQRParser.getCode(), cidQRParser.getUserId(), cidQRParser.getEnvId());
	            	} catch (UnsupportedEncodingException uee) {
	            		Toast.makeText(getApplicationContext(), "Invalid code", Toast.LENGTH_LONG).show();
	            	}
	        	}
	        }
        } else if (requestCode == REQUEST_SCAN_ACTREG) {
	        if (resultCode == RESULT_OK) {
	        	String cidQr = data.getStringExtra("qrcode_scan_result");
	        	if (cidQr == null) {
	        		Toast.makeText(getApplicationContext(), "Invalid code", Toast.LENGTH_LONG).show();
	        	} else {
	        		try {
	                    CidQRParser cidQRParser = new CidQRParser(cidQr);
	                    // Registration scan: only a QR whose action is 'sponsor' and whose server
	                    // URL parses as a URI opens account creation with the sponsor login id and
	                    // token.
	                    if(cidQRParser.getAction().compareTo("sponsor") == 0) {
	                    	String cidRPurl = cidQRParser.getRPUrl();
	                    	String regSponsorCode = cidQRParser.getCode();
	                    	String loginId = cidQRParser.getUserId();
	                    	
	                    	if (cidRPurl != null && isValidURI(cidRPurl)) {
		                    	CoreApplication.setSponsorCidEnv(cidRPurl);
		                    	Bundle data1 = new Bundle();
		                    	data1.putString("SponsorLoginId", loginId);
		                    	data1.putString("SponsorshipToken", regSponsorCode);
		                    	Intent intent = new Intent(IntroActivity.this, CreateSponsorAccountActivity.class);
		                    	intent.putExtras(data1);
		                    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		            			startActivity(intent);
	                    	} else {
	                    		Toast.makeText(getApplicationContext(), "Invalid QRCode", Toast.LENGTH_LONG).show();
	                    	}
	                    } else {
	                    	Toast.makeText(getApplicationContext(), "Invalid code", Toast.LENGTH_LONG).show();
	                    }
	            	} catch (UnsupportedEncodingException uee) {
	            		Toast.makeText(getApplicationContext(), "Invalid code", Toast.LENGTH_LONG).show();
	            	}
	        	}
	        }
        } else if (requestCode == REQUEST_PRIVACY_SCHEME_SPONSOR) {
	        // Consent given: the extras saved in onCreate carry the sponsor data on to validation.
	        if (resultCode == RESULT_OK) {
	        	launch_scheme_sponsor_validation(bundle);
	        }
        }
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both permission requests use code 0 and ask for one permission each, so the first entry
        // tells them apart; the phone-state answer, granted or not, goes on to ask for Wi-Fi
        // state.
        if (requestCode == 0 && permissions.length > 0) {
        	if  (permissions[0].equals(Manifest.permission.READ_PHONE_STATE)) {
        		if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
    	        	Toast.makeText(getApplicationContext(), R.string.permission_msg_read_phone_state, Toast.LENGTH_LONG).show();
        		}
        		checkAccessWifi();
        	}
        	if  (permissions[0].equals(Manifest.permission.ACCESS_WIFI_STATE)) {
        		if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
    	        	Toast.makeText(getApplicationContext(), R.string.permission_msg_wifi, Toast.LENGTH_LONG).show();
        		}
        	}
        }
    }
    
    /**
     * On Android 6 and later, phone state is asked for first and Wi-Fi state only afterwards;
     * earlier versions grant permissions at install time and skip both checks.
     */
    private void checkReadPhoneState() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
    			this.requestPermissions(new String[] { Manifest.permission.READ_PHONE_STATE }, 0);
    		} else {
    			checkAccessWifi();
    		}
    	}
    }

    private void checkAccessWifi() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		if (checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
				this.requestPermissions(new String[] { Manifest.permission.ACCESS_WIFI_STATE }, 0);
			}
    	}
    }

	/**
	 * Once privacy consent is given, opens the QR scanner for account registration; its result
	 * comes back under REQUEST_SCAN_ACTREG.
	 */
	void processUserConsentPrivacyResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PRIVACY) {
	        if (resultCode == RESULT_OK) {
	        	Intent intent = new Intent(this, CidQRCodeScannerActivity.class);
	        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        	startActivityForResult(new Intent(this, CidQRCodeScannerActivity.class), REQUEST_SCAN_ACTREG);
	        }
        }
	}
	
	/**
	 * Replays the tabbed activity's outcome into the stored callback: an 'Error' extra is parsed
	 * from JSON with Gson into an SDK error, otherwise 'AuthResponse' counts as a completed
	 * authentication, and a cancelled activity counts as a user cancel. Other result codes are
	 * ignored.
	 */
	protected void processAuthenticateWithTabsActivityResult(int requestCode, int resultCode, Intent data) {
		Gson gson = new Gson();
		if (requestCode == REQ_CODE_AUTH_WITH_TABS) {
			switch(resultCode)
			{
				case RESULT_OK: {
					String errorStr = data.getStringExtra("Error");
					final String fidoResponse = data.getStringExtra("AuthResponse");
			   		if (errorStr != null) {
						mTabActivityAuthenticationCallback.onUafAuthenticationFailed(
								gson.fromJson(errorStr, Error.class));
					} else {
						mTabActivityAuthenticationCallback.onUafAuthenticationComplete(fidoResponse);
					}	
				   break;
				}
			
				case RESULT_CANCELED: {
					mTabActivityAuthenticationCallback.onUafAuthenticationFailed(Error.USER_CANCELLED);
				    break;
				}
			}
		}
	}

	/**
	 * Same replay for the tabbed OOTP activity, into authenticationCallback; on success the OTP is
	 * submitted for the returned user name and shown in a dialog.
	 */
	protected void processGenerateOotpWithTabsActivityResult(int requestCode, int resultCode, Intent data) {
		Gson gson = new Gson();
		if (requestCode == REQ_CODE_GEN_OOTP_WITH_TABS) {
			switch(resultCode)
			{
				case RESULT_OK: {
					String errorStr = data.getStringExtra("Error");
			   		if (errorStr != null) {
						authenticationCallback.onUafAuthenticationFailed(
								gson.fromJson(errorStr, Error.class));
					} else {
	                	mAuthenticationInProgress = false;
	        			showProgress(false);
	        			String otp = data.getStringExtra("otp");
	        			String txData = data.getStringExtra("txData");
	        			String userName = data.getStringExtra("Username");
	        			submitOtp(otp, txData, userName);
	        			AlertDialog.Builder builder= new AlertDialog.Builder(IntroActivity.this);
	        			builder.setTitle(R.string.offline_otp_dialog_title);
	        	        builder.setMessage(otp);
	        	        builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
	        	        	@Override
	        				public void onClick(DialogInterface dialog, int which) {}
	        			});
	        	        builder.create().show();
					}	
				   break;
				}
			
				case RESULT_CANCELED: {
					authenticationCallback.onUafAuthenticationFailed(Error.USER_CANCELLED);
				    break;
				}
			}
		}
	}

	/**
	 * Lets background code such as doInBackground toggle the spinner by posting to the UI thread.
	 */
	void uiShowProgress(final boolean show) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showProgress(show);
			}
		});
	}
	
	/**
	 * Shows a server error dialog whose OK button closes this activity.
	 */
	void showErrorExit(){
		new AlertDialog.Builder(this).setTitle("Server Error").setMessage("Unable to get CID Service. Please try again later. ")
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                IntroActivity.this.finish();
			}
		    }).show();
	}

	/**
	 * Lists the stored accounts for login; picking one records its login id and profile before the
	 * login starts, and with no accounts the user is offered registration instead.
	 */
	void showListAccountsToSelect() {
		final ArrayList<CidAccount> cidAccountList =CoreApplication.getAllCidAccounts(this);
		if (cidAccountList.size() > 0) {
			MyCFAlertDialog.Builder builder = new MyCFAlertDialog.Builder(this);
			builder.setDialogStyle(MyCFAlertDialog.CFAlertStyle.ALERT);
            builder.setTitle("Select Account");
		    builder.setAccountItems(cidAccountList, new DialogInterface.OnClickListener() {
		            @SuppressLint("NewApi")
					@Override
					public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();
			                selectedUserLoginId = cidAccountList.get(which).getClientLoginId();
			                selectedCidProfile = cidAccountList.get(which).getCidProfile();
			                
		                    decisionPoint(cidAccountList.get(which));
		            }
		     });
		     builder.show();
		     
		} else {
			displayNoRegisterUserDialog();
		}
	}

    /**
     * Sends each chosen account straight to attemptFIDOLogin.
     */
    void decisionPoint(final CidAccount cidAccount) {
		attemptFIDOLogin(cidAccount);
	}
	
	/**
	 * Finds the status key in the FIDO response text, takes its AAID, and deregisters each key of
	 * the profile under the current app id that has that AAID, using a hand-built UAF 1.0 Dereg
	 * message; nothing happens when the key is absent.
	 */
	void doUafDeReg(final String cidProfile, final String fidoAuthenticationResponse) {
        String authStatusKey = "com.qualevik.status";
        String pattern = authStatusKey + ".*" + ".*" + ".reenrolCounter";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(fidoAuthenticationResponse);
        if (m.find()) {
        	// The fourth dot-separated piece of the matched status key is the AAID
        	String matchedText = m.group();
        	// The fixed prefix itself has three dot-separated pieces, so index 3 is the first
        	// piece after it.
        	String[] pieces = matchedText.split("\\.");
        	String aaid = pieces[3];
        	final List<Key> registeredKeys = getFidoUaf().getKeys(CoreApplication.getAppId(), cidProfile);
        	for (final Key key : registeredKeys){
        		if (key.getAaid().compareTo(aaid) == 0) {
        			// The request names the app id, the AAID and the key id of one key; success
        			// shows a toast, failure is silent.
        			String fidoDeregRequest = "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Dereg\",\"appID\":\""+ CoreApplication.getAppId() + "\"},\"authenticators\":[{\"aaid\":\"" + aaid +"\",\"keyID\":\"" + key.getKeyId() + "\"}]}]";
                 	getFidoUaf().deregister(fidoDeregRequest, new IUafDeregistrationCallback() {
					@Override
					public void onUafDeregistrationComplete() {
                        Toast.makeText(IntroActivity.this, "Deregister " + key.getAaid(), Toast.LENGTH_LONG).show();
					}
			
					@Override
					public void onUafDeregistrationFailed(int errorCode, String errorMessage) {                    
					}
        		});
        		}
        	}
        }
	}

	/**
	 * Points the comms at the sponsor server from the QR code, then validates the device code in
	 * the background.
	 */
	void validateDeviceSponsorCode(String cidRPurl, String deviceSponsorCode, String loginId, String envId) {
			CoreApplication.setSponsorCidEnv(cidRPurl);
			new ValidateAddDeviceCodeTask(deviceSponsorCode, loginId, envId).execute();
	}
	
	/**
	 * Sends the device code and profile to the server; a returned login id opens
	 * DeviceSponsorLoginActivity with it and the sponsor environment, while a null id shows
	 * 'Invalid Code'.
	 */
	public class ValidateAddDeviceCodeTask extends
			AsyncTask<Void, Void, ServerOperationResult<AddDeviceResponse>> {

		String deviceCode = null;
		String cidProfile = null;
		String sponsorEnvId = null;
		public ValidateAddDeviceCodeTask(String deviceCode, String cidProfile, String sponsorEnvId) {
			this.deviceCode = deviceCode;
			this.cidProfile = cidProfile;
			this.sponsorEnvId = sponsorEnvId;
		}

		@Override
		protected ServerOperationResult<AddDeviceResponse> doInBackground(
				Void... params) {
			ServerOperationResult<AddDeviceResponse> result;
			try {
				AddDeviceRequest request = new AddDeviceRequest();
				request.setDeviceCode(deviceCode);
				request.setCidProfile(cidProfile);
				AddDeviceResponse validateCodeResponse = getRelyingPartyComms().validateAddDeviceCode(request);
				result = new ServerOperationResult<AddDeviceResponse>(validateCodeResponse);
			} catch (ServerError e) {
				result = new ServerOperationResult<AddDeviceResponse>(
						e.getError());
			} catch (CommunicationsException e) {
				result = new ServerOperationResult<AddDeviceResponse>(
						e.getError());
			}
			return result;
		}

		@Override
		protected void onPostExecute(
				ServerOperationResult<AddDeviceResponse> result) {
			if (result.isSuccessful()) {
				final String linkedLoginId = result.getResponse().getLoginId();
				if (linkedLoginId != null) {
					Intent intent = new Intent(IntroActivity.this, DeviceSponsorLoginActivity.class);
					intent.putExtra("LoginId", linkedLoginId);
					intent.putExtra("SponsorEnvId", sponsorEnvId);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					IntroActivity.this.startActivity(intent);
				}
				else {
					Toast.makeText(IntroActivity.this, "Invalid Code", Toast.LENGTH_SHORT).show();
				}
			} else {
				IntroActivity.this.displayError(result.getError().getMessage());
			}

		}
	}
	
	/**
	 * Points the comms at the sponsor server, then validates the registration sponsor code in the
	 * background.
	 */
	void validateRegSponsorCode(String cidRPurl, String regSponsorCode, String loginId) {
		CoreApplication.setSponsorCidEnv(cidRPurl);
		new ValidateRegSponsorCodeTask(regSponsorCode, loginId).execute();
    }
	
	/**
	 * Validates a sponsorship code for a login id; only an answer carrying both a login id and an
	 * environment id opens CreateSponsorAccountActivity, which also receives the scanned token.
	 */
	public class ValidateRegSponsorCodeTask extends AsyncTask<Void, Void, ServerOperationResult<ValidateSponsorshipResponse>> {

		String regSponsorCode = null;
		String loginId = null;
		
		public ValidateRegSponsorCodeTask(String regSponsorCode, String loginId) {
			this.regSponsorCode = regSponsorCode;
			this.loginId = loginId;
		}

		@Override
		protected ServerOperationResult<ValidateSponsorshipResponse> doInBackground(
				Void... params) {
			ServerOperationResult<ValidateSponsorshipResponse> result;
			try {
				ValidateSponsorshipRequest request = new ValidateSponsorshipRequest();
				request.setSponsorCode(regSponsorCode);
				request.setSponsoredLoginId(loginId);
				ValidateSponsorshipResponse validateCodeResponse = getRelyingPartyComms().validateRegSponsorCode(request);
				result = new ServerOperationResult<ValidateSponsorshipResponse>(validateCodeResponse);
			} catch (ServerError e) {
				result = new ServerOperationResult<ValidateSponsorshipResponse>(
						e.getError());
			} catch (CommunicationsException e) {
				result = new ServerOperationResult<ValidateSponsorshipResponse>(
						e.getError());
			}
			return result;
		}

		@Override
		protected void onPostExecute(
				ServerOperationResult<ValidateSponsorshipResponse> result) {
			if (result.isSuccessful()) {
				final String sponsorLoginId = result.getResponse().getLoginId();
				if (sponsorLoginId != null && result.getResponse().getSponsorshipEnvID() != null) {
					Intent intent = new Intent(IntroActivity.this, CreateSponsorAccountActivity.class);
					intent.putExtra("SponsorLoginId", result.getResponse().getLoginId());
					intent.putExtra("SponsorCidProfile", result.getResponse().getCidProfile());
					intent.putExtra("SponsorEnvId", result.getResponse().getSponsorshipEnvID());
					intent.putExtra("SponsorshipToken", regSponsorCode);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					IntroActivity.this.startActivity(intent);
				}
				else {
					Toast.makeText(IntroActivity.this, "Invalid Code", Toast.LENGTH_SHORT).show();
				}
			} 
			else {
				IntroActivity.this.displayError(result.getError().getMessage());
			}

		}
	}

    /**
     * Accepts any string java.net.URI parses, relative forms included; for example 'abc' passes,
     * while 'a b' fails on the space.
     */
    public boolean isValidURI(String urlString)
	{
		try {
			new URI(urlString);
			return true;
		} catch (URISyntaxException exception) {
			return false;
		}
	}
    
	/**
	 * Builds a deregistration for one AAID under the account's profile and app id and hands its
	 * string form to the SDK; both outcomes are ignored and exceptions are only printed.
	 */
	void doSingleShotDeReg(CidAccount cidAccount, String singeAaid) {
		try {
			SingleShotDeregistrationRequest deregRequestObj = new SingleShotDeregistrationRequest(cidAccount.getFidoApplicationId(), 
																								cidAccount.getCidProfile(), 
																								singeAaid);
			String deregMessage = deregRequestObj.toString();

            getFidoUaf().deregister(deregMessage, new IUafDeregistrationCallback() {
				@Override
				public void onUafDeregistrationFailed(int errorCode, String msg) {
				}
				@Override
				public void onUafDeregistrationComplete() {
				}
        	});
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
	}
	
	/**
	 * Deregisters each available AAID registered for the account under the current app-wide app
	 * id, unlike removeDefuncAccountAndItsAaid, which checks against the account's own app id.
	 */
	void doUAFDeRegPerUser(CidAccount cidAccount) {
		String[] availableAaids = getAvailableAuthenticatorAaids();
		for (int i =0; i < availableAaids.length; i++){ 
			if (CoreApplication.getFidoSdk().isRegistered(availableAaids[i], cidAccount.getCidProfile(), CoreApplication.getAppId())){
			    doSingleShotDeReg(cidAccount, availableAaids[i]);
			}
		}
	}
	
	// Deregisters every authenticator registered for the account under its FIDO application id
	void removeDefuncAccountAndItsAaid(CidAccount cidAccount) {
		String[] availableAaids = getAvailableAuthenticatorAaids();
		for (int i =0; i < availableAaids.length; i++){ 
			if (getFidoUaf().isRegistered(availableAaids[i], cidAccount.getCidProfile(), cidAccount.getFidoApplicationId())){
			    doSingleShotDeReg(cidAccount, availableAaids[i]);
			}
		}
	}
	
	/**
	 * Asks whether to register; Yes starts the privacy consent that leads to the registration
	 * scan, Cancel only closes the dialog.
	 */
	void displayNoRegisterUserDialog() {
		new MyCFAlertDialog.Builder(this)
		.setDialogStyle(MyCFAlertDialog.CFAlertStyle.ALERT)
		.setMessage(R.string.no_user_registered)
	    .addButton("Yes", -1, -1,
	            MyCFAlertDialog.CFAlertActionStyle.POSITIVE,
	            MyCFAlertDialog.CFAlertActionAlignment.END,
	            new DialogInterface.OnClickListener() {

	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	dialog.dismiss();
	                	userConsent();
	                }

	            })
	    .addButton("Cancel", -1, -1,
	            MyCFAlertDialog.CFAlertActionStyle.NEGATIVE,
	            MyCFAlertDialog.CFAlertActionAlignment.END,
	            new DialogInterface.OnClickListener() {

	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	dialog.dismiss();
	                    }

	            })
	    .show();
	}
	
	/**
	 * Generates an offline OTP: the sign preference switches the mode from IdentifyWithOTP to
	 * SignWithOTP, native-only narrows the filter, and the tabbed preference picks
	 * GenerateOOTPTabActivity over the SDK's standard UI. Results reach authenticationCallback on
	 * either path.
	 */
	public void generateOOTP() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		IFidoSdk.OOTPGenerationMode ootpGenerationMode = IFidoSdk.OOTPGenerationMode.IdentifyWithOTP;
		if (prefs.getBoolean("pref_sign_ootp", false)) {
			ootpGenerationMode = IFidoSdk.OOTPGenerationMode.SignWithOTP;
		}
		IFidoSdk.AuthenticatorFilter authFilter = IFidoSdk.AuthenticatorFilter.Unregistered;
		if (prefs.getBoolean("pref_native_logon_always", false)) {
			authFilter = IFidoSdk.AuthenticatorFilter.UnregisteredEmbedded;
		}

		if (prefs.getBoolean("pref_tabbed_ootp_ui", false)) {
			getFidoUaf().setAuthenticatorChoiceUI(IFidoSdk.AuthenticatorChoiceUI.Paged);
			Intent intent = new Intent(IntroActivity.this, GenerateOOTPTabActivity.class);
			intent.putExtra("AppID", CoreApplication.getAppId());
			intent.putExtra("OOTPMode", ootpGenerationMode);
			intent.putExtra("AuthFilter", authFilter);
			mAuthenticationInProgress = false;
			startActivityForResult(intent, REQ_CODE_GEN_OOTP_WITH_TABS);
		} else {
			getFidoUaf().setAuthenticatorChoiceUI(IFidoSdk.AuthenticatorChoiceUI.Standard);
			OOTPGenerationParams.Builder ootpGenParamBuilder = 
					new OOTPGenerationParams.Builder();
			OOTPGenerationParams ootpGenParams = ootpGenParamBuilder.setAppID(CoreApplication.getAppId())
					.setMode(ootpGenerationMode).setAuthenticatorFilter(authFilter).build(); 
			mAuthenticationOperation = getFidoUaf().generateOOTP(ootpGenParams,
    				authenticationCallback);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		
		getMenuInflater().inflate(R.menu.menu_intro, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Each drawer item starts its own flow, and the drawer is closed after any choice, unknown ids
	 * included.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
	    // Handle navigation view item clicks here.
	    int id = item.getItemId();

	    if (id == R.id.nav_new_account) {
	    	userConsent();
	    } else if (id == R.id.nav_add_device) {
	    	startActivityForResult(new Intent(this, CidQRCodeScannerActivity.class), REQUEST_SCAN);
	    } else if (id == R.id.nav_ootp) {
	    	generateOOTP();
	    } else if (id == R.id.nav_pendings) {
	    	checkPendings();
	    } else if (id == R.id.nav_settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
	    	
	 	} else if (id == R.id.nav_about) {
			// The About text is HTML built from app strings, the installed version name and the
			// SDK version; a missing package only prints the stack trace.
			try {
				String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		 		String msg = String.format("<b>%s</b><br>Version: %s<br><i>%s</i><br><br><small>%s<br>SDK Version: %s</small>",
						getString(R.string.app_long_name),
						versionName, getString(R.string.app_copyright),
		 				getString(R.string.app_referrence),
						BuildConfig.FIDO_SDK_VERSION);
		 		displayAbout(msg);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	    }

	    DrawerLayout drawer = findViewById(R.id.drawer_layout);
	    drawer.closeDrawer(GravityCompat.START);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle action bar item clicks here.
	    int id = item.getItemId();
	    // The drawer toggle gets the first chance at the home button; the refresh action reruns
	    // the pending check.
	    if (mDrawerToggle.onOptionsItemSelected(item)) {
		      return true;
		    }
	    if (id == R.id.action_ib_refresh) {
	    	checkPendings();
	    	 return true;
	    } 
	    else {

	    return super.onOptionsItemSelected(item);
	    }

	}
	
	/**
	 * Opens the privacy policy; accepting it leads to the registration scan through
	 * REQUEST_PRIVACY.
	 */
	void userConsent() {
		Intent intent = new Intent(this, PrivacyPolicyActivity.class);
		startActivityForResult(intent, REQUEST_PRIVACY);
	}
	
	/**
	 * Prepares a PushActivity intent from the push extras, but starts it only after
	 * PendingValidationTask confirms the transaction id is still valid.
	 */
	void launch_Push_Activity(String tr_request_id, String tr_id, String desc, String pro, String envId) {
		
		Intent pushIntent = new Intent(this,PushActivity.class);
		pushIntent.putExtra("transaction_id",tr_id);
		pushIntent.putExtra("transaction_request_id",tr_request_id);
		pushIntent.putExtra("description",desc);
		pushIntent.putExtra("provider",pro);
		pushIntent.putExtra("pushCidEnv",envId);
		 		
		pushIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingValidationTask task = new PendingValidationTask(tr_id, pushIntent);
		
		task.execute();
		
	}
	
    /**
     * Passes the launching extras through the privacy screen; consent comes back under
     * REQUEST_PRIVACY_SCHEME_SPONSOR.
     */
    void userSchemeSponsorConsent(Bundle bundle) {
		Intent intent = new Intent(this, PrivacyPolicyActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_PRIVACY_SCHEME_SPONSOR);
	}
	
	void launch_scheme_sponsor_validation(Bundle bundle) {
		
		// All three sponsor extras are required; missing any ends with an error, otherwise the
		// sponsor server is set and account creation opens with every extra.
		if(!bundle.containsKey("SponsorRP")||!bundle.containsKey("SponsorLoginId")||!bundle.containsKey("SponsorshipToken")) {
		    displayErrorExit("Invalid Sponsor Code");
		    return;
		}
	    
		CoreApplication.setSponsorCidEnv(bundle.getString("SponsorRP"));
    	Intent intent = new Intent(IntroActivity.this, CreateSponsorAccountActivity.class);
    	intent.putExtras(bundle);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		
		
	}
}
