/*
 * Drives approval of one pushed transaction with the FIDO UAF SDK, from the intent that opens the
 * screen to the server's verdict. onCreate reads the transaction ids and may switch the server
 * environment. It then either initialises the SDK and discovers authenticators on a background
 * task, or goes straight to CreateAuthRequestPushTask; on success both paths fetch the auth
 * request and call authenticate with the shared AuthCallback. The callback sends server data
 * through SendAdosDataTask, hands the signed response to ValidateTransactionAuthTask, and queues
 * TransactionCancelTask on a user cancel. Fields such as mCreateAuthRequestPushResponse,
 * mAuthRequestId and isInitialised carry state between these asynchronous steps.
 */
package com.pelmevan.cid.fido;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualevik.custom_ui.CustomCaptureFragmentFactory;
import com.qualevik.fido.client.sdk.core.AuthenticationCallback;
import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.INotifyUafResultCallback;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.qualevik.fido.client.sdk.core.NotifyResultCallback;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.qualevik.fido.client.sdk.ui.UserAccountChooser;
import com.pelmevan.cid.fido.exception.CommunicationsException;
import com.pelmevan.cid.fido.exception.ServerError;
import com.pelmevan.cid.fido.model.CancelTransactionResponse;
import com.pelmevan.cid.fido.model.CreateAuthRequestResponse;
import com.pelmevan.cid.fido.model.ValidateTransactionAuth;
import com.pelmevan.cid.fido.model.ValidateTransactionAuthResponse;
import com.pelmevan.cid.fido.ui.CTextView;
import com.pelmevan.cid.fido.ui.MyCFAlertDialog;

import java.text.DateFormat;

/**
 * Server calls run in inner AsyncTask subclasses whose onPostExecute picks the next step on the UI
 * thread; the tasks read and write the activity's fields directly instead of returning values to a
 * caller.
 */
public class PushActivity extends BaseActivity {

    private static final String TAG = PushActivity.class.getSimpleName();
    /**
     * AAIDs that do not start with this prefix make retrieveAvailableAuthenticatorAaids mark the
     * app as having an external client.
     */
    private static final String DAON_AUTHENTICATOR_VENDOR_CODE = "D409";
	/**
	 * Request codes given to the three helper UIs in onCreate; onActivityResult passes every
	 * result to all three helpers.
	 */
	private static final int REQ_CODE_CHOOSE_AUTHENTICATOR = 10;
	private static final int REQ_CODE_CHOOSE_ACCOUNT = 11;
	private static final int REQ_CODE_DISPLAY_TRANSACTION = 12;
    
    private View mProgressView;
    /**
     * Each task field is set to null when its task posts its result.
     */
    private CreateAuthRequestPushTask mCreateAuthRequestPushTask = null;
    private ValidateTransactionAuthTask mValidateTransactionAuthTask = null;
    /**
     * Set only when the create call succeeds. AuthCallback reads its request id, and it is
     * assigned before authenticate is called, so the SDK callbacks always find it.
     */
    private CreateAuthRequestResponse mCreateAuthRequestPushResponse;

	private CidCustomAuthenticatorChooser mAuthenticatorChooser;
	private UserAccountChooser mUserAccountChooser;
	private CidCustomTransactionDisplayer mTransactionDisplayer;

    LinearLayout layoutOOB;
    private String transaction_id;
    /**
     * Stays true when the SDK was already initialised on entry and is set false when this activity
     * initialises it; while false, a successful validation opens IntroActivity before finishing
     * instead of only finishing.
     */
    private boolean isInitialised=true;
    /**
     * True when opened from the pending list; only then is the arrival vibration skipped.
     */
    Boolean isFromViewPendings=false;
    /**
     * Values current before this screen changes them; onDestroy writes all three back.
     */
    String savePrevFidoAppId=null;
    String savePrevCidEnv=null;
    String savePrevCidRPurl=null;

    /**
     * Used when the server validates but returns a code other than 1200, so the screen stays open
     * showing the message.
     */
    protected void endProgressWithError(String message) {
        showProgress(false);
        displayError(message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        setContentView(R.layout.activity_push);
        Log.d(TAG,"PushActivity onCreate");


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable d = getResources().getDrawable(R.drawable.silver_top_1);
        getSupportActionBar().setBackgroundDrawable(d);
        getSupportActionBar().setSubtitle(R.string.app_subtitle);

		// Built once here and reused for every SDK prompt in this activity, each with its own
		// request code from the constants above.
		mAuthenticatorChooser = new CidCustomAuthenticatorChooser(this, REQ_CODE_CHOOSE_AUTHENTICATOR);
		mUserAccountChooser = new UserAccountChooser(this, REQ_CODE_CHOOSE_ACCOUNT);
		mTransactionDisplayer = new CidCustomTransactionDisplayer(this, REQ_CODE_DISPLAY_TRANSACTION);

        GradientDrawable grddrw = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.rgb(0, 0, 0), Color.rgb(60, 60, 60)});
        View vu = findViewById(R.id.activity_push);
        vu.setBackground(grddrw);

        Intent i = getIntent();
        
        String desc = i.getStringExtra("description");
        transaction_id = i.getStringExtra("transaction_id");
        String transaction_requestId = i.getStringExtra("transaction_request_id");

        String pushCidEnv = i.getStringExtra("pushCidEnv");
		savePrevCidEnv=CoreApplication.getCidServerEnv();
		savePrevCidRPurl=CoreApplication.getCidServerRPUrl();
		// Without pushCidEnv the current environment is kept; with it, the RP url for that id is
		// looked up and both are set together.
		if(pushCidEnv!=null)
		{
            switchServerEnv(pushCidEnv, true);
		}
		isFromViewPendings = i.getBooleanExtra("fromViewPendings",false);

        CTextView tv = findViewById(R.id.push_item_description);
        transaction_requestId.substring(transaction_requestId.length()-4, transaction_requestId.length());
        // String.format writes the text null when the description extra is missing.
        String descString = String.format("<b>%s</b>", desc);
        tv.setText(descString);
        tvTransStat = findViewById(R.id.trans_status);
        mProgressView = findViewById(R.id.push_progress);


        // Captured before the push request replaces it; onDestroy restores it.
        savePrevFidoAppId=CoreApplication.getAppId();
        // Two start paths: when the SDK is not yet initialised it is initialised first, and the
        // auth request is fetched only after authenticator discovery; when it is already
        // initialised the request is fetched right away.
        if (!isUafInitialised())
        {
        	isInitialised=false;
            Log.d(TAG,"PushActivity Fido not initialised");
            Ntvfuncs nt_bfuncs = new Ntvfuncs();
             Bundle sdkparms = nt_bfuncs.sdkParm(this,null);
         getFidoUaf().initialise(sdkparms, new CustomCaptureFragmentFactory() , new IUafInitialiseCallback() {
     		     @Override
     		     public void onUafInitialiseComplete() {

                     // Status is read only after initialise reports completion. A device status of
                     // NotPassed or an environment of Emulator shows a blocking dialog whose OK
                     // closes the activity, and discovery never starts.
                     setIsUafInitialised(true);
                     Bundle status = getFidoUaf().getStatus();
                     String devstat = status.getString("device");
                     String envstat = status.getString("environment");
                     if (devstat.equals("NotPassed")) {
                         showErrorExit("Error", getResources().getString(R.string.uaf_device_rooted));
                         return;
                     }
                     if (envstat.equals("Emulator")) {
                         showErrorExit("Error", getResources().getString(R.string.uaf_device_emulator));
                         return;
                     }


                         Log.d(TAG, "PushActivity onUafInitialiseComplete");
                         setIsUafInitialised(true);
                         // Discovery runs off the UI thread and, on success, starts
                         // CreateAuthRequestPushTask itself.
                         new FindFidoAuthenticators().execute();

     		     }
     		     @Override
     		     public void onUafInitialiseFailed(int fidoErrorCode, String clientErrorMessage) {

     			     // An SDK_INITIALISING code is ignored, which leaves the screen waiting; any
     			     // other code marks the SDK uninitialised, shows a toast and closes.
     			     if (fidoErrorCode != com.qualevik.fido.client.sdk.core.Error.SDK_INITIALISING.getCode()) {
     				     setIsUafInitialised(false);
     				     Toast.makeText(PushActivity.this, R.string.error_initialising_uaf, Toast.LENGTH_LONG).show();
     				     finish();
     			     }
     		     }
            });
        }else
        {

            showProgress(true);
            mCreateAuthRequestPushTask=new CreateAuthRequestPushTask(transaction_id);
            mCreateAuthRequestPushTask.execute((Void)null);
        }
        
        layoutOOB = findViewById(R.id.layout_oobtransaction);
        // Tapping the out-of-band panel repeats the create request and then hides the panel;
        // nothing here shows it again.
        layoutOOB.setOnClickListener(new View.OnClickListener() {
			
        	@Override
        	public void onClick(View v) {

            	showProgress(true);
                mCreateAuthRequestPushTask=new CreateAuthRequestPushTask(transaction_id);
                mCreateAuthRequestPushTask.execute((Void)null);
            	layoutOOB.setVisibility(View.INVISIBLE);
        	}        	
    	});

    }

	@Override
	protected void onDestroy() {
		// Restores the app id and the environment (with its RP url) saved in onCreate before the
		// activity goes away.
		CoreApplication.setAppIdByRPSA(savePrevFidoAppId);
		CoreApplication.setCidServerEnv(savePrevCidEnv, savePrevCidRPurl);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the up arrow is handled, and it closes the screen without sending a cancel to the
		// server.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);

        if(!isFromViewPendings) {
        	// A 500 ms buzz marks a freshly pushed request.
        	vibrate(500);
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        Log.d(TAG,"PushActivity onResume");
    }


	/**
	 * Looks up the RP url for envId and stores it together with the id in one call, so the two
	 * stay matched.
	 */
	void switchServerEnv(String envId,boolean reqEmu) {
		CoreApplication.setCidServerEnv(envId,CoreApplication.getRpUrlByClientEnvId(envId,this));
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	// A fraud report, an explicit cancel or a missing result cancels the transaction. This runs
    	// before the helpers: a cancelled display fails the SDK operation, whose callback queues a
    	// plain cancel, and the fraud report must reach the server first.
    	if(data!=null){
    		// The check uses contains, not equals, and tests FRAUD first, so a status containing
    		// both words reports fraud. Any other non-null status, or a null status extra, queues
    		// nothing.
    		String result=data.getStringExtra("status");
    		if(result!=null){
    			if(result.contains("FRAUD")){
    				// mAuthRequestId is null until a create response arrives, and in that case the
    				// cancel request carries that null.
    				TransactionCancelTask tct=new TransactionCancelTask(mAuthRequestId,true);
                	tct.execute((Void) null);
    			}else if(result.contains("CANCEL")){
    				TransactionCancelTask tct=new TransactionCancelTask(mAuthRequestId,false);
                	tct.execute((Void) null);
    			}
    	
    		}
    	}
    	else
    	{
    		   // A result with no data at all is treated as a plain cancel.
    		   TransactionCancelTask tct=new TransactionCancelTask(mAuthRequestId,false);
    	    	tct.execute((Void) null);
    	}

		// All three helpers receive every result, after any cancel task has already been queued.
		mAuthenticatorChooser.processActivityResult(requestCode, resultCode, data);
		mUserAccountChooser.processActivityResult(requestCode, resultCode, data);
		mTransactionDisplayer.processActivityResult(requestCode, resultCode, data);
    }
    
    
    /**
     * Red-titled dialog whose OK dismisses it and closes the activity; the rooted and emulator
     * checks use it.
     */
    void showErrorExit(String title, String message) {

        new MyCFAlertDialog.Builder(this)
                .setDialogStyle(MyCFAlertDialog.CFAlertStyle.ALERT)
                .setTitle(title)
                .setTextTitleColor(Color.RED)
                .setMessage(message)
                .addButton("OK", -1, -1, MyCFAlertDialog.CFAlertActionStyle.POSITIVE, MyCFAlertDialog.CFAlertActionAlignment.END, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        finish();
                    }
                })

                .show();

    }

    /**
     * Generic server-error dialog whose OK closes the activity.
     */
    void showErrorExit() {

        new AlertDialog.Builder(this)
                .setTitle("Server Error")
                .setMessage("Unable to get CID Service. Please try again later. ")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        finish();
                    }
                })

                .show();

    }

    String mAuthRequestId=null;
    /**
     * This one callback instance is passed to the authenticate call in CreateAuthRequestPushTask.
     */
    private AuthenticationCallback pushAuthenticationCallback = new AuthCallback();

    /**
     * Receives the SDK's steps for one authentication: the server data exchange, the chooser and
     * display prompts, per-attempt failures and the final outcome.
     */
    private class AuthCallback extends AuthenticationCallback{

    	@Override
    	public void onServerData(String serverData, IServerDataAuthenticateCallback callback) {
    	   Log.d(TAG, "PushActivity onServerData");
    	   // The server data goes out under the request id from the create response, and the SDK's
    	   // callback travels with the task so the server's reply can resume authentication.
    	   new SendAdosDataTask(mCreateAuthRequestPushResponse.getAuthenticationRequestId(), serverData, callback).execute((Void) null);
    	}

    	@Override
    	public void onUafAuthenticationComplete(String fidoAuthenticationResponse) {
    		showProgress(false);
    	   Log.d(TAG, "In PushActivity onUafAuthenticationComplete");
           // The progress view is hidden first, then the SDK's response is posted for validation
           // under the same request id.
           mValidateTransactionAuthTask = new ValidateTransactionAuthTask(mCreateAuthRequestPushResponse.getAuthenticationRequestId(), fidoAuthenticationResponse);
           mValidateTransactionAuthTask.execute((Void) null);
    	}

    	@Override
    	public void onUafAuthenticationFailed(com.qualevik.fido.client.sdk.core.Error error) {
    		showProgress(false);
    	   Log.d(TAG, "In PushActivity onUafAuthenticationFailed");
           String errorMsg = String.format("%s [code=%d]", error.getMessage(), error.getCode());

    		// A user cancel is the only failure that does not end in displayErrorExit. It shows a
    		// toast and cancels the transaction on the server, and TransactionCancelTask closes
    		// the activity once the server answers.
    		if(error.getCode() != com.qualevik.fido.client.sdk.core.Error.USER_CANCELLED.getCode()){
    			displayErrorExit(errorMsg);
    		}else{
    			// Shown again only until the cancel task hides it from its background step.
    			showProgress(true);
    			Toast.makeText(PushActivity.this, R.string.uaf_error_user_cancelled, Toast.LENGTH_LONG).show();
                TransactionCancelTask tct=new TransactionCancelTask(mCreateAuthRequestPushResponse.getAuthenticationRequestId(),false);
                tct.execute((Void) null);
    		}
    		if(isInitialised){
                Log.d(TAG,"PushActivity exit finish");
 
    		}
    		else
    		{

                // Resetting the flag means a later success only finishes instead of opening
                // IntroActivity.
                isInitialised=true;
                Log.d(TAG,"PushActivity exit intent");

    		}
    	}
    	
		@Override
		public void chooseAccount(AccountInfo[] availableAccounts, IChooseAccountCallback callback) {

			// The chooser and display prompts go to the helpers built in onCreate, with the SDK's
			// callback passed along unchanged.
			mUserAccountChooser.chooseAccount(availableAccounts, callback);
		}

		@Override
		public void chooseAuthenticator(Authenticator[][] availableAuthenticators, IChooseAuthenticatorCallback callback) {

			mAuthenticatorChooser.chooseAuthenticator(availableAuthenticators, callback);
		}

		@Override
		public void displayTransaction(Transaction transaction, IDisplayTransactionCallback callback) {

            Log.d(TAG, "In PushActivity displayTransaction");
			mTransactionDisplayer.displayTransaction(transaction, callback);
		}

		@Override
		public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedAuthenticators) {
		// We are not using this for now
		}


        @Override
        public void onAuthenticationAttemptFailed(Authenticator authenticator, final Bundle failedAttempt) {
            Log.d("CidFidoAuth", "onAuthenticationAttemptFailed: " + authenticator.getAaid() + ", " + failedAttempt);
            // Each failed attempt is posted under the create response's request id. A successful
            // post is only logged, while a failed post becomes an UNEXPECTED_ERROR and runs
            // through onUafAuthenticationFailed, as if the whole authentication had failed.
            SubmitFailedAttemptTask submitFailedAttemptTask= new SubmitFailedAttemptTask(mCreateAuthRequestPushResponse.getAuthenticationRequestId(),  failedAttempt, new SubmitFailedAttemptTask.SubmitFailedAttemptCallback() {

                @Override
                public void onSubmitFailedAttemptComplete(CreateAuthRequestResponse responseData) {
                    Log.d("CidFidoAuth", "Successfully submitted failed attempt to server");
                }

                @Override
                public void onSubmitFailedAttemptFailed(com.pelmevan.cid.fido.model.Error error) {
                    Log.e("CidFido", "Failed to submit failed attempt to server. Code: " + error.getCode() + ", Message: " + error.getMessage());
                    onUafAuthenticationFailed(new com.qualevik.fido.client.sdk.core.Error(com.qualevik.fido.client.sdk.core.Error.UNEXPECTED_ERROR.getCode(), error.getMessage()));

                }
            });
            submitFailedAttemptTask.execute();
        }

       @Override
       public void onUserLockWarning() {

            // Only logged; nothing is shown to the user.
            Log.d(TAG, getString(R.string.user_lock_warning));
       }
    }
    

    /**
     * Fetches the auth request for the pushed transaction id and, while it is still pending,
     * starts SDK authentication with it.
     */
    public class CreateAuthRequestPushTask extends AsyncTask<Void, Void, ServerOperationResult<CreateAuthRequestResponse>> {
    	
    	private String id;      	    	
    	
        CreateAuthRequestPushTask(String transid) {
            this.id = transid;           
        }

         @Override
         protected ServerOperationResult<CreateAuthRequestResponse> doInBackground(Void... params) {
            
             // Server and communications errors both become a failed result carrying their error,
             // so onPostExecute only checks isSuccessful.
             ServerOperationResult<CreateAuthRequestResponse> result;
             
             try {
             		Log.d(TAG, "In CreateAuthRequestPushTask doInBackground");
                 CreateAuthRequestResponse responseData = getRelyingPartyComms().createAuthRequestPush(id);
                 result=new ServerOperationResult<CreateAuthRequestResponse>(responseData);
                 
             } catch (ServerError e) {
                 result=new ServerOperationResult<CreateAuthRequestResponse>(e.getError());
             } catch (CommunicationsException e) {
                 result=new ServerOperationResult<CreateAuthRequestResponse>(e.getError());
             }

             return result;
         }

         @Override
         protected void onPostExecute(final ServerOperationResult<CreateAuthRequestResponse> result) {
             showProgress(false);
             mCreateAuthRequestPushTask = null;
         		Log.d(TAG, "In CreateAuthRequestPushTask onPostExecute");
             if(result.isSuccessful()) {
           	   	Log.d(TAG, "In CreateAuthRequestPushTask onPostExecute success");
                mCreateAuthRequestPushResponse = result.getResponse();

				String authReqStatus = mCreateAuthRequestPushResponse.getAuthRequestStatus();
				// Only a null status, or one equal to PENDING ignoring case, goes on; for example
				// Pending continues, while EXPIRED closes the screen.
				if(authReqStatus !=null && authReqStatus.compareToIgnoreCase("PENDING")!=0){
					tvTransStat.setText("Transaction is already complete or expired.");
					finish();
					return;
				}

				// Stored for the cancel that onActivityResult sends if a prompt is cancelled or
				// reported.
				mAuthRequestId=mCreateAuthRequestPushResponse.getAuthenticationRequestId();
                if(mCreateAuthRequestPushResponse.getFidoAuthenticationRequest()==null){
  					tvTransStat.setText("Transaction is already complete or expired.");
                    finish();
                    return;
  				}
				// The app id is taken from the FIDO request before authenticate runs; onDestroy
				// restores the earlier one.
				CoreApplication.setAppId(mCreateAuthRequestPushResponse.getFidoAuthenticationRequest());
				
    			   
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				IFidoSdk.AuthenticatorFilter authenticatorFilter = IFidoSdk.AuthenticatorFilter.Unregistered;
				// The filter defaults to Unregistered, and the pref_native_logon_always setting
				// narrows it to UnregisteredEmbedded.
				if(prefs.getBoolean("pref_native_logon_always", false)){
					authenticatorFilter = IFidoSdk.AuthenticatorFilter.UnregisteredEmbedded;
				}
  				getFidoUaf().setAuthenticatorChoiceUI(IFidoSdk.AuthenticatorChoiceUI.Standard);

				// Authentication goes on asynchronously through pushAuthenticationCallback.
				getFidoUaf().authenticate(result.getResponse().getFidoAuthenticationRequest(),authenticatorFilter,pushAuthenticationCallback);				
				} else {
					   Log.d(TAG, "In CreateAuthRequestPushTask onPostExecute not success");
                      // A failed fetch ends the screen through displayErrorExit with the server or
                      // transport message.
                      displayErrorExit(result.getError().getMessage());
               }
         }        
     }

	TextView tvTransStat;

	/**
	 * Tells the server to cancel the transaction, flagged as fraud or not, and closes the activity
	 * whatever the server answers.
	 */
	public class TransactionCancelTask extends AsyncTask<Void, Void, ServerOperationResult<CancelTransactionResponse>> {
		
		String tid = null;
		boolean isFraud = false;
		public TransactionCancelTask(String tid, boolean isFraud){
			this.tid = tid;
			this.isFraud = isFraud;
		}
		
		public String getTid() {
			return tid;
		}

		public boolean isFraud() {
			return isFraud;
		}

		@Override
		protected ServerOperationResult<CancelTransactionResponse> doInBackground(Void... params) {

			// Views may only be touched on the UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showProgress(false);
				}
			});
			ServerOperationResult<CancelTransactionResponse> result;

			try {
				// The id and the fraud flag fixed at construction are sent as they are.
				CancelTransactionResponse responseData = getRelyingPartyComms().cancelTransaction(getTid(), isFraud());
				result = new ServerOperationResult<CancelTransactionResponse>(responseData);

			} catch (ServerError e) {
				result = new ServerOperationResult<CancelTransactionResponse>(e.getError());
			} catch (CommunicationsException e) {
				result = new ServerOperationResult<CancelTransactionResponse>(e.getError());
			}

			return result;
		}

		@Override
		protected void onPostExecute(final ServerOperationResult<CancelTransactionResponse> result) {

			super.onPostExecute(result);
			// The result is not inspected: success, a server error and a communications error all
			// just finish.
			finish();
		}
	}
	
	/**
	 * Runs authenticator discovery off the UI thread, because the SDK's discover call is made from
	 * doInBackground.
	 */
	public class FindFidoAuthenticators extends AsyncTask<Void, Void, Void> {
		   @Override
		   protected Void doInBackground(Void... arg0) {
			   retrieveAvailableAuthenticatorAaids();
			   return null;
		   }
	   }

	/**
	 * Adds every available AAID to the shared set and flags an external client when any AAID lacks
	 * the vendor prefix, then starts the create request. With no authenticators the loop is
	 * skipped and the request still starts. A UafProcessingException shows its code and reason and
	 * finishes.
	 */
	protected void retrieveAvailableAuthenticatorAaids() {
		try {

			Authenticator[] authenticators = getFidoUaf().discover().getAvailableAuthenticators();
			for (Authenticator authenticator : authenticators) {
				if (!authenticator.getAaid().startsWith(DAON_AUTHENTICATOR_VENDOR_CODE)){
					CoreApplication.setHasExternalClient(true);
				}
				getAvailableAuthenticatorAaidsAsSet().add(authenticator.getAaid());
			}
			mCreateAuthRequestPushTask=new CreateAuthRequestPushTask(transaction_id);
			mCreateAuthRequestPushTask.execute((Void)null);

		} catch (UafProcessingException e) {
			displayError("Failed to retrieve authenticators. Code: " + e.getError().getCode() + ". Reason: " + e.getError().getMessage());
			finish();
		}
	}
    
    /**
     * Posts the SDK's authentication response for out-of-band validation and reports the server's
     * answer back to the SDK.
     */
    public class ValidateTransactionAuthTask extends AsyncTask<Void, Void, ServerOperationResult<ValidateTransactionAuthResponse>> {
    	
    	private final ValidateTransactionAuth validateTransactionAuth;    	
    	
        ValidateTransactionAuthTask(String authenticationRequestId, String fidoAuthenticationResponse) {            
            // Built once here and kept, because the failure path needs the original response
            // again.
            validateTransactionAuth = new ValidateTransactionAuth();
            validateTransactionAuth.setAuthenticationRequestId(authenticationRequestId);
            validateTransactionAuth.setFidoAuthenticationResponse(fidoAuthenticationResponse);
        }

		public ValidateTransactionAuth getValidateTransactionAuth() {
			return validateTransactionAuth;
		}

		@Override
         protected void onCancelled() {
    		 // Clears the field as onPostExecute would, since AsyncTask does not call
    		 // onPostExecute for a cancelled task.
    		 mValidateTransactionAuthTask = null;
         }
         
         @Override
         protected ServerOperationResult<ValidateTransactionAuthResponse> doInBackground(Void... params) {
             
        	 ServerOperationResult<ValidateTransactionAuthResponse> result;
        	 
             try {
                 ValidateTransactionAuthResponse responseData = getRelyingPartyComms().
                         validateTransactionAuthRequestOOB(getValidateTransactionAuth());
                 result=new ServerOperationResult<ValidateTransactionAuthResponse>(responseData);
             } catch (ServerError e) {
                 result=new ServerOperationResult<ValidateTransactionAuthResponse>(e.getError());
             } catch (CommunicationsException e) {
                 result=new ServerOperationResult<ValidateTransactionAuthResponse>(e.getError());             
             }
             return result;
         }

         @Override
         protected void onPostExecute(final ServerOperationResult<ValidateTransactionAuthResponse> result) {

        	 mValidateTransactionAuthTask = null;
             if(result.isSuccessful()){
                  // The SDK is told the server's result before the code is checked, so it learns
                  // of every outcome the server returns, whether or not that outcome is 1200.
                  getFidoUaf().notifyUafResult(result.getResponse().getFidoAuthenticationResponse(), 
                		  result.getResponse().getFidoResponseCode().shortValue(), new NotifyResultCallback(){
		               			
                	   		@Override
                			public void onExpiryWarning(INotifyUafResultCallback.ExpiryWarning[] expiryWarnings) {

                        Log.d(TAG, "In validation onExpiryWarning");

                				StringBuilder builder = new StringBuilder();
                				boolean bFirst = true;
                				for (INotifyUafResultCallback.ExpiryWarning expiryWarning : expiryWarnings) {
                					if (!bFirst) {
                						builder.append("\n\n");
                					}
                					builder.append("The registration with ");
                					builder.append(expiryWarning.getAuthenticator().getTitle());
                					builder.append(" will expire on ");
                					builder.append(DateFormat.getDateInstance(DateFormat.MEDIUM, getResources().getConfiguration().locale).format(expiryWarning.getExpiryDate()));
                					builder.append(".");
                					bFirst = false;
                				}
                				builder.append("\n\nPlease register again.");
                				
                	        	AlertDialog.Builder builder2 = new AlertDialog.Builder(PushActivity.this);
                	        	builder2.setMessage(builder.toString());
                	        	// The Accept button does nothing itself; clicking it only closes
                	        	// the dialog.
                	        	builder2.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                					
                					@Override
                					public void onClick(DialogInterface dialog, int which) {
                					}
                				});
                	        	
                	        	AlertDialog alertDialog = builder2.create();
                	        	alertDialog.show();
			               			
                			}
                		});
                     
                   // Only 1200 shows the success toast and closes the activity. Any other code
                   // shows the server's message and leaves the screen open.
                   if(result.getResponse().getFidoResponseCode().intValue() == 1200)
                   {
                       Toast.makeText(PushActivity.this, R.string.transaction_validation_success, Toast.LENGTH_LONG).show();
 				// When this activity had to initialise the SDK, success opens IntroActivity before
 				// closing; otherwise it only closes.
 				if(isInitialised)
                    	finish();  
                    else  
 					{
						   Intent it=new Intent(PushActivity.this,IntroActivity.class);
                 		   startActivity(it);
 			               finish();  
 					}
                         
                   } else {
                       endProgressWithError(result.getResponse().getFidoResponseMsg());
                   }

         	   } else{
                   // A failed call still notifies the SDK, with the original response and the
                   // fixed code 1500, before the toast and finish.
                   getFidoUaf().notifyUafResult(getValidateTransactionAuth().getFidoAuthenticationResponse(), (short) 1500);
                   showProgress(false);
                   Toast.makeText(PushActivity.this, result.getError().getMessage(), Toast.LENGTH_SHORT).show();
                   finish();
         }
     }
    }
    
    
    /**
     * Sends the authenticator's server data under the same request id and hands the server's
     * answer back to the SDK; a failed call ends the authentication with its message.
     */
    public class SendAdosDataTask extends ValidateTransactionAuthTask {
        private final IServerDataAuthenticateCallback adosDataAuthenticated;

        SendAdosDataTask(String authenticationRequestId, String serverData, IServerDataAuthenticateCallback callback) {
            // The server data travels in the fidoAuthenticationResponse slot, so the inherited
            // doInBackground posts it through the same validate call.
            super(authenticationRequestId, serverData);
            this.adosDataAuthenticated = callback;
        }

        @Override
        protected void onPostExecute(final ServerOperationResult<ValidateTransactionAuthResponse> result) {
            // Unlike the parent, this neither notifies a UAF result nor clears
            // mValidateTransactionAuthTask; the server's response and code go straight to the
            // SDK's server-data callback.
            if (result.isSuccessful()) {
                adosDataAuthenticated.onServerAuthenticateComplete(result.getResponse().getFidoAuthenticationResponse(),
                        result.getResponse().getFidoResponseCode().shortValue());
            } else {
                displayErrorExit(result.getError().getMessage());
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                	mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
        	mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Does nothing when there is no vibrator. Android O and up use a one-shot effect at default
     * amplitude, and earlier versions use the plain duration overload.
     */
    protected void vibrate(long time) {
         
        Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
   	    if ( v != null && v.hasVibrator() ) {
   	        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
   	            v.vibrate( VibrationEffect.createOneShot(time, VibrationEffect.DEFAULT_AMPLITUDE) );
   	        } else {
   	        	v.vibrate(time);
   	        }
   	    }
     }
}
