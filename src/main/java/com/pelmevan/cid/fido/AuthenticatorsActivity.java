/*
 * Shows the authenticators that the relying party server holds for the logged-in user, and drives
 * their registration and deregistration. Each user action starts an AsyncTask that calls
 * getRelyingPartyComms() off the UI thread. Its onPostExecute then passes the server result to the
 * FIDO client from getFidoUaf() or shows an error, and the client reports back through the
 * IUafRegistrationExCallback methods here. Fields such as currentAction, mRegistrationInProgress,
 * mServerError, mCreateRegRequestResponse, selectedAuthenticationInfo and policyInfo carry state
 * between steps that run at different times. Registration, for example, needs the
 * create-reg-request response stored before onServerData or onUafRegistrationComplete can run.
 * Results from the chooser, the list screen and the tabbed registration screen all come back
 * through onActivityResult.
 */
package com.pelmevan.cid.fido;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.core.IUafCancellableClientOperation;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationExCallback;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorReg;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.qualevik.fido.client.sdk.ui.UIHelper;
import com.pelmevan.cid.fido.exception.CommunicationsException;
import com.pelmevan.cid.fido.exception.ServerError;
import com.pelmevan.cid.fido.model.AuthenticatorInfo;
import com.pelmevan.cid.fido.model.CreateAuthenticator;
import com.pelmevan.cid.fido.model.CreateAuthenticatorResponse;
import com.pelmevan.cid.fido.model.CreateRegRequestResponse;
import com.pelmevan.cid.fido.model.GetAuthenticatorResponse;
import com.pelmevan.cid.fido.model.GetPolicyResponse;
import com.pelmevan.cid.fido.model.ListAuthenticatorsResponse;
import com.pelmevan.cid.fido.model.PolicyInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity shows the registered authenticators, presenting options for registering and
 * deregistering them.
 */
public class AuthenticatorsActivity extends LoggedInActivity implements IUafRegistrationExCallback {

	/*
	 * Define some request codes for the different operations this activity is capable of processing. 
	 */
	private static final int REQ_CODE_CHOOSE_AUTHENTICATOR    = 10;
	/**
	 * Request code for ListAuthenticatorsActivity; its result is handled by
	 * processListAuthenticatorsActivityResult.
	 */
	private static final int REQ_CODE_LIST_AUTHENTICATORS     = 11;
	/**
	 * Request code for the tabbed registration activity; its result is handled by
	 * processRegisterWithTabsActivityResult.
	 */
	private static final int REQ_CODE_REG_WITH_TABS			  = 12;

	/**
	 * Status value compared in attemptDeregister. An authenticator with this status takes the path
	 * that fetches its deregistration request through GetAuthenticatorTask, instead of deleting it
	 * on the server.
	 */
	private static final String ARCHIVED_STATUS = "ARCHIVED";
		
    /**
     * Set to REGISTER or DEREGISTER when an operation starts, and back to NONE on its end paths.
     * Only attemptRegistration checks it, so no registration can start while any operation is
     * marked as running.
     */
    private Action currentAction = Action.NONE;

	/**
	 * Built in onCreate with REQ_CODE_CHOOSE_AUTHENTICATOR. The FIDO client's chooseAuthenticator
	 * request is delegated to it, and every activity result is forwarded to it.
	 */
	private CidCustomAuthenticatorChooser mAuthenticatorChooser;
    /**
     * Stored by CreateRegRequestTask on success. onServerData and onUafRegistrationComplete read
     * its registration request id, so both must run after that task succeeds.
     */
    private CreateRegRequestResponse mCreateRegRequestResponse;

    
    /*
     * Define a flag for when processing a registration request, this is so that the back key can be ignored 
     * if this authenticator choice OS dialog is in place.
     */
	private boolean mRegistrationInProgress;

	
	/**
	 * Each task field is assigned when its task starts and set back to null in that task's
	 * onPostExecute or onCancelled.
	 */
	private ListAuthenticatorsTask mListAuthenticatorsTask = null;
	private GetAuthenticatorTask mGetAuthenticatorTask = null;
	private DeregisterAuthenticatorTask mDeregisterAuthenticatorTask = null;
	private CreateAuthenticatorTask mCreateAuthenticatorTask = null;
    private CreateRegRequestTask mCreateRegRequestTask = null;
    private SendAdosDataTask mSendAdosDataTask = null;
    /**
     * Non-null while a policy fetch started from the list button is running;
     * listRegisteredAuthenticators ignores clicks until it is cleared. The startup fetch in
     * onCreate does not use this field.
     */
    private GetPolicyTask mGetPolicyTask = null;

	/**
	 * If an error is returned from the Relying Party server then we need to abort the
	 * FIDO operation that is in progress. This flag allows us to know that this has been
	 * done to prevent us aborting the operation more than once.
	 */
	private boolean mServerError;


	/**
	 * Swapped with mAuthenticatorsFormView by showProgress, so only one of the two is visible.
	 */
	private View mProgressView;
	private View mAuthenticatorsFormView;
	
	/**
	 * Serialises TransferAuthenticator arrays into an intent extra for ListAuthenticatorsActivity.
	 * It also parses the chosen authenticator and any Error returned in result intents.
	 */
	private Gson gson = new Gson();
	
	/**
	 * Enabled by performCheckForRegistrations(newReg=true) only while at least one matching
	 * authenticator is still unregistered.
	 */
	Button registerButton;
	
    /**
     * Policy from the last successful GetPolicyTask, and null before that. The registration and
     * deregistration callbacks re-check the register button only when it is set.
     */
    PolicyInfo policyInfo = null;
    
	String LoginEmail;
	/**
	 * Passed as the profile to getMatchingAuthenticatorList when matching authenticators are
	 * checked.
	 */
	String LoginCidProfile;

    /**
     * Set when a row is tapped or its deregister control is used. The deregistration tasks read
     * its id and aaid on a background thread, so it must be set before attemptDeregister runs.
     */
    private AuthenticatorInfo selectedAuthenticationInfo;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		// The base class setup runs before setCurrentFidoOperation and the other inherited helpers
		// are used.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_authenticators);
	
		/*
		 * Clear down the current FIDO operation. We retain the reference to the operation so that, 
		 * for example, we can cancel it should we find out that the server failed to perform the operation.
		 */
		setCurrentFidoOperation(null);

        /*
         * Set our own action bar drawable to be shown up the top of this activity.
         */
        Drawable customActionBarDrawable = getResources().getDrawable(R.drawable.silver_top_1); 
        getSupportActionBar().setBackgroundDrawable(customActionBarDrawable);
        
        /*
         * Show up navigation.
         */
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /*
         * Set the action bar text. 
         */
        getSupportActionBar().setSubtitle(R.string.app_subtitle);

		/*
		 * Create and instance of the authenticator chooser.
		 */
		mAuthenticatorChooser = new CidCustomAuthenticatorChooser(this, REQ_CODE_CHOOSE_AUTHENTICATOR);

		// getExtras() returns null when the launching intent carries no extras, so this activity
		// must be started with LoginEmail and LoginCidProfile.
		Bundle extras = getIntent().getExtras();
		LoginEmail = extras.getString("LoginEmail");
		LoginCidProfile = extras.getString("LoginCidProfile");

        /*
         * This button lists the registered authenticators matching the registration policy.
         */
        Button button = findViewById(R.id.list_registered_authenticators_button);
		// Opens the list of registered authenticators after a fresh policy fetch.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listRegisteredAuthenticators();
			}
		});

        /*
         * This button starts the registration of a new authenticator.  
         */
		registerButton = findViewById(R.id.register_new_authenticator_button);
		// Starts a new registration; attemptRegistration ignores the click while any action is
		// running.
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptRegistration();
			}
		});

        /*
         * Represents the list view, a pictorial summary of the current registered authenticators on the 
         * device.
         */
		ListView list = findViewById(R.id.list_view_authenticators);
		list.setSelector(R.drawable.listitem_background );
		
		// Tapping a row only records the selection. Operations on it are started elsewhere.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) 
	        {
	        	// The cast requires each row view's tag to hold that row's AuthenticatorInfo.
	        	AuthenticatorInfo entry = (AuthenticatorInfo)view.getTag();

	        	/*
	        	 * Remember the clicked authenticator for later operations. 
	        	 */
	        	selectedAuthenticationInfo = entry;
	        }
		});
		
		/*
		 * These fields are used in showing and hiding the list and the progress (spinning wait) view.
		 */
		mAuthenticatorsFormView = findViewById(R.id.fido_authenticators_form);
		// Both views must be found before refreshAuthenticators below calls showProgress.
		mProgressView = findViewById(R.id.authenticators_progress);

		/*
		 * Immediately load the list of authenticators registered with the server. 
		 */
		refreshAuthenticators();

		// Both callbacks are empty, so the outcome of this reset is neither shown nor waited for.
		getFidoUaf().reset("", new IUafDeregistrationCallback() {
			@Override
			public void onUafDeregistrationFailed(int errorCode, String errorMessage) {
			}

			@Override
			public void onUafDeregistrationComplete() {
			}
		});

		// Get the registration policy
		GetPolicyTask getPolicyTaskPrereg = new GetPolicyTask("regPlus",true);
		// With isForNewReg=true this fetch only sets whether the register button is enabled. It
		// does not open the list screen.
		getPolicyTaskPrereg.execute();		
		
	}
	
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Results go to each of the three handlers below.
		super.onActivityResult(requestCode, resultCode, data);

		// Each handler checks its own request code, so only the one that launched the activity
		// acts on the result.
		mAuthenticatorChooser.processActivityResult(requestCode, resultCode, data);
		processListAuthenticatorsActivityResult(requestCode, resultCode, data);
		processRegisterWithTabsActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The action bar's up arrow simply closes this activity.
		if (item.getItemId() == android.R.id.home)
		{
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 * see AuthenticatorInfosAdapter
	 * */
	void updateSelectedAuthForDegRegRequest(AuthenticatorInfo authenticatorReg) {
		// Reached from the adapter's deregister listener set in showAuthSelection. The
		// authenticator is stored first because attemptDeregister and the tasks it starts read it
		// from the field.
		selectedAuthenticationInfo = authenticatorReg;
		 attemptDeregister();
	}

	/**
	 * Shows the registered authenticators so the user can pick one for an operation such as unlock
	 * or reenrol.
	 */
	protected void listRegisteredAuthenticators()
	{
		/*
		 * Show authenticators for selection with to perform operations on them (eg, unlock, reenrol).
		 */
		
		if (mGetPolicyTask == null)
		{
			// The progress view stays up until GetPolicyTask finishes.
			// performCheckForRegistrations(newReg=false) then opens the list screen or shows an
			// error.
			showProgress(true);
			mGetPolicyTask = new GetPolicyTask("regPlus",false);
			mGetPolicyTask.execute();
		}
	}
	
	/**
	 * Registration starts with a server request; the FIDO client steps follow in
	 * CreateRegRequestTask.onPostExecute.
	 */
	protected void attemptRegistration()
	{
		// A second registration cannot start while one is running. None can start during a
		// deregistration either, because currentAction is DEREGISTER then.
		if (currentAction != Action.NONE)
		{
			return;
		}
		
		currentAction = Action.REGISTER;

		showProgress(true);
		mCreateRegRequestTask = new CreateRegRequestTask();
        // Makes onBackPressed ignore the back key until the registration ends.
        mRegistrationInProgress = true;
		mCreateRegRequestTask.execute((Void)null);
	}

	/**
	 * Picks the deregistration path for selectedAuthenticationInfo. Example: an ARCHIVED entry
	 * asks for confirmation and then runs GetAuthenticatorTask. An active entry whose aaid is on
	 * the device and marked present is deregistered at once, with no dialog. An active entry whose
	 * aaid is on the device but not marked present, or whose aaid is absent, asks for confirmation
	 * first.
	 */
	protected void attemptDeregister()
	{
		// getStatus() must not return null, since equals is called on it.
		if (selectedAuthenticationInfo.getStatus().equals(ARCHIVED_STATUS))
		{
			requestDeregOfInactiveAuth();
		}
		else
		{
			if (hasAuthenticator(selectedAuthenticationInfo.getAaid()))
			{
				if (selectedAuthenticationInfo.isPresentOnDevice())
				{
					deregActiveAuthPresent();
				}
				else
				{
					requestDeregOfActiveAuthPresent();
				}
			}
			else
			{
				requestDeregOfActiveAuthNotPresent();
			}
		}
	}
	
	/**
	 * Cancelling the dialog does nothing, so no state changes until the user confirms.
	 */
	protected void requestDeregOfInactiveAuth()
	{
		String message = getString(R.string.confirm_dereg_inactive_auth_present);
		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);  
		adb.setMessage(message);  
		
		adb.setPositiveButton(R.string.dialog_confirm_yes, new DialogInterface.OnClickListener()  
		{  
	        public void onClick(DialogInterface dialog, int whichButton)
	        {
	        	deregInactiveAuthPresent();
	        }  
		});  

		adb.setNegativeButton(R.string.dialog_confirm_cancel, new DialogInterface.OnClickListener()  
		{  
	        public void onClick(DialogInterface dialog, int whichButton)
	        {
	        }  
		});  
        
		AlertDialog  ad = adb.create();  
		ad.show();  		
	}
	
	/**
	 * Confirm runs deregActiveAuthNotPresent; cancel leaves everything unchanged.
	 */
	protected void requestDeregOfActiveAuthNotPresent()
	{
		String message = getString(R.string.confirm_dereg_active_auth_not_present);
		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);  
		adb.setMessage(message);  
		
		adb.setPositiveButton(R.string.dialog_confirm_yes, new DialogInterface.OnClickListener()  
		{  
	        public void onClick(DialogInterface dialog, int whichButton)
	        {
	        	deregActiveAuthNotPresent();
	        }  
		});  

		adb.setNegativeButton(R.string.dialog_confirm_cancel, new DialogInterface.OnClickListener()  
		{  
	        public void onClick(DialogInterface dialog, int whichButton)
	        {
	        }  
		});  
        
		AlertDialog  ad = adb.create();  
		ad.show();  		
	}

	/**
	 * Confirm runs deregActiveAuthPresent; cancel leaves everything unchanged.
	 */
	protected void requestDeregOfActiveAuthPresent()
	{
		String message = getString(R.string.confirm_dereg_active_auth_present);
		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);  
		adb.setMessage(message);  
		
		adb.setPositiveButton(R.string.dialog_confirm_yes, new DialogInterface.OnClickListener()  
		{  
	        public void onClick(DialogInterface dialog, int whichButton)
	        {
	        	deregActiveAuthPresent();
	        }  
		});  

		adb.setNegativeButton(R.string.dialog_confirm_cancel, new DialogInterface.OnClickListener()  
		{  
	        public void onClick(DialogInterface dialog, int whichButton)
	        {
	        }  
		});  
        
		AlertDialog  ad = adb.create();  
		ad.show();  		
	}
	
	/**
	 * Fetches the authenticator's record from the server so its stored FIDO deregistration request
	 * can be run on the device. This path sends no delete request.
	 */
	protected void deregInactiveAuthPresent()
	{
		showProgress(true);
		currentAction = Action.DEREGISTER;
		mGetAuthenticatorTask = new GetAuthenticatorTask();
		mGetAuthenticatorTask.execute((Void)null);
	}

	/**
	 * Deletes the authenticator on the server. DeregisterAuthenticatorTask then decides through
	 * hasAuthenticator whether the device also needs deregistering.
	 */
	protected void deregActiveAuthNotPresent()
	{
		showProgress(true);
		currentAction = Action.DEREGISTER;
		mDeregisterAuthenticatorTask = new DeregisterAuthenticatorTask();
		mDeregisterAuthenticatorTask.execute((Void)null);
	}

	/**
	 * Runs the same task as deregActiveAuthNotPresent. The two paths differ only in which dialog
	 * leads here.
	 */
	protected void deregActiveAuthPresent()
	{
		showProgress(true);
		currentAction = Action.DEREGISTER;
		mDeregisterAuthenticatorTask = new DeregisterAuthenticatorTask();
		mDeregisterAuthenticatorTask.execute((Void)null);
	}

	/**
	 * The FIDO client asks which authenticator to use. The chooser shows its choice UI, and any
	 * activity result is returned through onActivityResult.
	 */
	@Override
	public void chooseAuthenticator(Authenticator[][] matchingAuthenticators, IChooseAuthenticatorCallback callback)
	{
		mAuthenticatorChooser.chooseAuthenticator(matchingAuthenticators, callback);
	}

	/**
	 * The FIDO client passes extra data during registration. It is posted to the server under the
	 * current registration request id, and the server's reply goes to the callback so the client
	 * can continue.
	 */
	@Override
	public void onServerData(String data, IServerDataAuthenticateCallback callback)
	{
		mSendAdosDataTask = new SendAdosDataTask(CoreApplication.getSessionId(), mCreateRegRequestResponse.getRegistrationRequestId(), data, callback);
		mSendAdosDataTask.execute();
	}

	@Override
	public void onUafRegistrationComplete(final String fidoResponse)
	{
		/*
		 * The UAF has finished the registration process and has provided us with its result, which 
		 * we can inject into a remote server operation 
		 */
		setCurrentFidoOperation(null);

		// Posts the client's registration response under the request id from CreateRegRequestTask;
		// the server's confirmation is sent back to the client in onPostExecute.
		mCreateAuthenticatorTask = new CreateAuthenticatorTask(CoreApplication.getSessionId(), mCreateRegRequestResponse.getRegistrationRequestId(), fidoResponse);
		mCreateAuthenticatorTask.execute((Void)null);
	}

	/**
	 * Also called by processRegisterWithTabsActivityResult for failures and cancels on the tabbed
	 * screen. It clears every registration flag so a new registration and the back key work again.
	 */
	@Override
	public void onUafRegistrationFailed(final Error error)
	{
		setCurrentFidoOperation(null);
		mRegistrationInProgress = false;
		currentAction = Action.NONE;
		

		// While a logout is pending, nothing is shown and the list is not reloaded.
		if (!isLogoutPending())
		{
			// SendAdosDataTask sets mServerError before cancelling the client UI, and that cancel
			// arrives here as USER_CANCELLED. The server's message has already been shown, and
			// resetting the flag lets a later real cancel be reported.
			if (mServerError && error.getCode() == Error.USER_CANCELLED.getCode())
			{
				// Error was caused by an earlier error, don't show the error that the user cancelled.
				mServerError = false;
			}
			else
			{
				displayError(error.getMessage());
			}
     		// Reloads the list whether or not an error was shown, so it reflects what the server
     		// holds.
     		refreshAuthenticators();
		}
	}


	/**
	 * Only the standard choice UI is used by this activity, so paged authenticators are ignored.
	 */
	@Override
	public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedUiAuthenticators) {
		// Not used in this activity...
	}


	
	/**
	 * Called only after the server returns response code 1200 in CreateAuthenticatorTask.
	 */
	protected void showSuccessfulRegistration()
	{
        // A key count of exactly one means this was the profile's first key, so the profile is
        // recorded as a registered FIDO account. Example: 0 keys before and 1 after adds it; 2
        // after leaves it unchanged.
        if (getFidoUaf().getKeys(CoreApplication.getAppId(), CoreApplication.getCidProfile()).size() == 1)
        {
        	CoreApplication.addRegisteredFidoAccount(CoreApplication.getCidProfile());
        }

		Toast.makeText(this, R.string.registration_complete, Toast.LENGTH_LONG).show();
		currentAction = Action.NONE;
		refreshAuthenticators();
	}
	
	/**
	 * Used when the deleted authenticator is absent from this device, so there is no FIDO client
	 * step to wait for.
	 */
	protected void notifyDeactivationComplete()
	{
		removedRegisteredFidoAccount();

		Toast.makeText(this, R.string.deregistration_complete, Toast.LENGTH_LONG).show();
		currentAction = Action.NONE;
		refreshAuthenticators();
	}

	/**
	 * Ends an operation on failure. Callers in the registration flow clear mRegistrationInProgress
	 * themselves, since this method does not.
	 */
	protected void endProgressWithError(final String errorMessage)
	{
		showProgress(false);
		displayError(errorMessage);
		currentAction = Action.NONE;
	}
	
	protected void removedRegisteredFidoAccount()
	{
        // The inverse of the check in showSuccessfulRegistration. Only when no keys remain for
        // this app id and profile are the account deleted and its registered-account mark removed.
        // Example: deregistering the last key gives a count of 0, so both steps run.
        if (getFidoUaf().getKeys(CoreApplication.getAppId(), CoreApplication.getCidProfile()).size() == 0)
        {
        	CoreApplication.deleteCidAccount(CoreApplication.getCidProfile(), this);
        	CoreApplication.removeRegisteredFidoAccount(CoreApplication.getCidProfile());
        }
	}


	/**
	 * Gets the authenticators that match the policy for this profile and app id. With newReg=true
	 * it only updates the register button; otherwise it opens the list screen with the filtered
	 * set, or shows an error when that set is empty.
	 */
	protected void performCheckForRegistrations(final String policy, boolean newReg)
	{
		
		AuthenticatorReg[] matchingAuthenticators = getFidoUaf().getMatchingAuthenticatorList(policy, LoginCidProfile, CoreApplication.getAppId());

		AuthenticatorReg[] filteredAuthenticators = filterMatchingAuthenticators(matchingAuthenticators);

		if (newReg)
		{
			// The button is enabled when some matching authenticator is not yet registered, whether
			// or not the list-available preference keeps the unregistered ones in the filtered list.
			int unregistered = 0;
			for (AuthenticatorReg authenticator : matchingAuthenticators)
			{
				if (!authenticator.isRegistered())
					unregistered++;
			}
			registerButton.setEnabled(unregistered > 0);
		}
		else
		{
			if (filteredAuthenticators.length > 0)
			{
				// The result returns with REQ_CODE_LIST_AUTHENTICATORS and is handled in
				// processListAuthenticatorsActivityResult.
				Intent listAuthenticatorsIntent = new Intent(this, ListAuthenticatorsActivity.class);
				// Only the aaid and registered flag are sent, as JSON, because SDK objects are not
				// put into the intent directly.
				listAuthenticatorsIntent.putExtra("authenticators", gson.toJson(convertForTransfer(filteredAuthenticators)));
				startActivityForResult(listAuthenticatorsIntent, REQ_CODE_LIST_AUTHENTICATORS);
			}
			else
			{
				displayError(getString(R.string.no_authenticators_registered));
			}
		}
	}

	/**
	 * Returns an array of the same length and order, holding only each authenticator's aaid and
	 * registered flag. An empty input gives an empty array.
	 * processListAuthenticatorsActivityResult rebuilds the SDK object from these two fields.
	 */
	protected TransferAuthenticator[] convertForTransfer(AuthenticatorReg[] authenticators)
	{
		TransferAuthenticator[] transferAuthenticators = new TransferAuthenticator[authenticators.length];

		for (int i = 0; i < transferAuthenticators.length; i++)
		{
			transferAuthenticators[i] = new TransferAuthenticator();
			transferAuthenticators[i].aaid = authenticators[i].getAaid();
			transferAuthenticators[i].isRegistered = authenticators[i].isRegistered();
		}
		
		return transferAuthenticators;
	}
	
	/**
	 * Reads pref_list_available_authenticators, which defaults to false. When it is true, the
	 * input array is returned unchanged and titles are left alone. Otherwise a new array of only
	 * the registered entries is built, in input order.
	 */
	protected AuthenticatorReg[] filterMatchingAuthenticators(final AuthenticatorReg[] authenticators)
	{
		
		AuthenticatorReg[] filteredAuthenticators;
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean listAvailableAuthenticators = sharedPrefs.getBoolean("pref_list_available_authenticators", false);
		
		if (listAvailableAuthenticators)
		{
			filteredAuthenticators = authenticators;
		}
		else
		{	        
	        List<AuthenticatorReg> availableRegisteredAuthenticators = new ArrayList<AuthenticatorReg>();
			for (AuthenticatorReg authenticator : authenticators)
			{
				// Rewrites the title of every entry in place, registered or not, so the caller's
				// objects change too. replaceAll treats its first argument as a regular expression
				// and removes each match; getTitle() must not return null.
				authenticator.setTitle(authenticator.getTitle().replaceAll("Daon", ""));
				
				if (authenticator.isRegistered())
				{
					availableRegisteredAuthenticators.add(authenticator);
				}
			}
			filteredAuthenticators = availableRegisteredAuthenticators.toArray(new AuthenticatorReg[availableRegisteredAuthenticators.size()]);
		}
		
		return filteredAuthenticators;
	}

	/**
	 * Starts a new list task on each call without cancelling an earlier one; the field holds the
	 * latest. The progress view is hidden by showAuthSelection on success, or by the error branch.
	 */
	protected void refreshAuthenticators()
	{
		showProgress(true);
		mListAuthenticatorsTask = new ListAuthenticatorsTask();
		mListAuthenticatorsTask.execute((Void)null);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	@Override
	public void showProgress(final boolean show)
	{
		// From API 13 the form and progress views cross-fade over the platform's short animation
		// time. Older versions only toggle visibility.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// Visibility is set before the fade and again when it ends, so the final state holds
			// once the alpha animation completes.
			mAuthenticatorsFormView.setVisibility(show ? View.GONE : View.VISIBLE);
			mAuthenticatorsFormView.animate().setDuration(shortAnimTime).alpha(
					show ? 0 : 1).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mAuthenticatorsFormView.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});

			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.animate().setDuration(shortAnimTime).alpha(
					show ? 1 : 0).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		}
		else
		{
			// Without animations the two views swap visibility at once.
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mAuthenticatorsFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * Binds the given authenticators to the list and routes each row's deregister request to
	 * updateSelectedAuthForDegRegRequest. The progress view is then hidden.
	 */
	protected void showAuthSelection(final AuthenticatorInfo[] authenticatorInfoList)
	{
	    try {
	        getLayoutInflater();

	        ListView list = findViewById(R.id.list_view_authenticators);
	        
	        AuthenticatorInfosAdapter adapter = new AuthenticatorInfosAdapter(this, authenticatorInfoList);
			adapter.setCustomAuthDeRegListener(new AuthenticatorInfosAdapter.CustomAuthDeRegListener() {
				@Override
				public void onAuthDeRegistration(AuthenticatorInfo authenticatorReg) {
					updateSelectedAuthForDegRegRequest(authenticatorReg);
				}
			});
	        list.setAdapter(adapter);

			showProgress(false);
		}
	    catch (Exception e)
	    {
	    	// Any exception while building the list is printed to the log and not shown to the
	    	// user.
	    	e.printStackTrace();
	    }
	}

    /**
     * Keeps an entry when it has no device correlation id, when this device's ANDROID_ID is
     * unavailable, or when the two ids are equal. Only a matching entry is marked present.
     * Example: with ANDROID_ID "a1" and entries whose ids are null, "a1" and "b2", the first two
     * are kept, the second is marked present and the third is dropped.
     */
    private AuthenticatorInfo[] removeAuthenticatorsNotOnThisDevice(final AuthenticatorInfo[] authenticatorInfoList)
    {
    	String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    	
        List<AuthenticatorInfo> availableAuthenticators = new ArrayList<AuthenticatorInfo>();

    	for (AuthenticatorInfo info : authenticatorInfoList)
    	{
    		if ((info.getDeviceCorrelationId() == null) || (info.getDeviceCorrelationId().isEmpty()))
    		{
    			// Only available on the server, cannot determine if available on this device.
    			availableAuthenticators.add(info);
    		}
    		else if ((androidId == null) || (androidId.isEmpty()))
    		{
    			// Have server data but cannot determine if available on device so show it.
    			availableAuthenticators.add(info);
    		}
    		else if (androidId.equals(info.getDeviceCorrelationId()))
    		{
    			// Registered on this device with both local and remote data.
    			info.setPresentOnDevice(true);
    			// The present flag is set on the server object itself; attemptDeregister later
    			// reads it to skip the confirmation dialog.
    			availableAuthenticators.add(info);
    		}
    	}

    	// The result keeps the server's order.
    	return availableAuthenticators.toArray(new AuthenticatorInfo[availableAuthenticators.size()]);
    }
	
    /**
     * Loads the authenticators registered on the server and shows those that belong to this
     * device.
     */
    public class ListAuthenticatorsTask extends AsyncTask<Void, Void, ServerOperationResult<ListAuthenticatorsResponse>>
    {
    	ListAuthenticatorsTask()
    	{
    	}

    	@Override
        protected void onCancelled()
    	{
    		/*
    		 * Perform some general task cancellation operations in the event the task was cancelled.
    		 */
    		mListAuthenticatorsTask = null;
    		showProgress(false);
    	}

    	/**
    	 * Server and communication failures are both wrapped as an error result, so onPostExecute
    	 * handles a single type.
    	 */
    	@Override
        protected ServerOperationResult<ListAuthenticatorsResponse> doInBackground(Void... params)
    	{
    		ServerOperationResult<ListAuthenticatorsResponse> result;
    		
    		try
    		{
    			/*
    			 * Perform the list authenticators remote operation via the communications manager.
    			 */
    			ListAuthenticatorsResponse listAuthenticatorsResponse = getRelyingPartyComms().listAuthenticators();
    			
    			result = new ServerOperationResult<ListAuthenticatorsResponse>(listAuthenticatorsResponse);
    			
    		}
    		catch (ServerError e)
    		{
    			result = new ServerOperationResult<ListAuthenticatorsResponse>(e.getError());
    		}
    		catch (CommunicationsException e)
    		{
    			result = new ServerOperationResult<ListAuthenticatorsResponse>(e.getError());
    		}
    		
    		return result;
        }

        @Override
        protected void onPostExecute(final ServerOperationResult<ListAuthenticatorsResponse> result)
        {
        	/*
        	 * Process the result and show it to the end user.
        	 */
            mListAuthenticatorsTask = null;
            if (result.isSuccessful())
            {
            	/*
            	 * Have succeeded in getting the list of authenticators registered with the remote service.
            	 */
            	AuthenticatorInfo[] authenticatorReg = result.getResponse().getAuthenticatorInfoList();
                // Entries tied to other devices are removed before display; showAuthSelection
                // hides the progress view.
                AuthenticatorInfo[] authenticatorsForThisDevice = removeAuthenticatorsNotOnThisDevice(authenticatorReg);

                showAuthSelection(authenticatorsForThisDevice);
            }
            else
            {
               	/*
            	 * Hide the progress bar (the spinning wheel) and we need to distinguish between 
            	 * lost credentials and other errors.
            	 */
            	showProgress(false);
            	// An expired or unknown session logs the user out instead of showing the message.
            	if (isSessionExpiredOrUnknown(result.getError().getCode()))
            	{
					broadcastLogout(0);
            	}
            	else
            	{
					displayError(result.getError().getMessage());
				}
			}
        }
    }

    /**
     * Fetches a registration policy. isForNewReg chooses between updating the register button and
     * opening the list screen.
     */
    public class GetPolicyTask extends AsyncTask<Void, Void, ServerOperationResult<GetPolicyResponse>>
    {
    	private final String policyType;
    	private final boolean isForNewReg;
    	
    	GetPolicyTask(final String policyType, final boolean isForNewReg)
    	{
    		this.policyType = policyType;
    		this.isForNewReg = isForNewReg;
    	}
    	
    	@Override
        protected void onCancelled()
    	{
    		/*
    		 * Perform some general task cancellation operations in the event the task was cancelled.
    		 */
    		mGetPolicyTask = null;
    		showProgress(false);
    	}

    	@Override
        protected ServerOperationResult<GetPolicyResponse> doInBackground(Void... params)
    	{
    		ServerOperationResult<GetPolicyResponse> result;
    		
    		try
    		{
    			/*
    			 * Fetch the policy of the given type via the communications manager.
    			 */
    			GetPolicyResponse getPolicyResponse = getRelyingPartyComms().getPolicy(policyType);
    			
    			result = new ServerOperationResult<GetPolicyResponse>(getPolicyResponse);
    			
    		}
    		catch (ServerError e)
    		{
    			result = new ServerOperationResult<GetPolicyResponse>(e.getError());
    		}
    		catch (CommunicationsException e)
    		{
    			result = new ServerOperationResult<GetPolicyResponse>(e.getError());
    		}
    		
    		return result;
        }

        @Override
        protected void onPostExecute(final ServerOperationResult<GetPolicyResponse> result)
        {
        	/*
        	 * Process the result and show it to the end user.
        	 */
            mGetPolicyTask = null;
            // The progress view is hidden before the result is used, since the next step either
            // just toggles a button or starts another activity.
            showProgress(false);
            if (result.isSuccessful())
            {
        	    // Stored even when its policy is null, so the later non-null checks on policyInfo
        	    // still pass.
        	    policyInfo = result.getResponse().getPolicyInfo();
        	    
        	    // A missing policy shows an error and leaves the register button unchanged.
        	    if (policyInfo.getPolicy() == null) 
        	    {
        	 	    displayError(getBaseContext().getString(R.string.reg_policy_not_found));
        	    }
        	    else 
        	    {
        	        performCheckForRegistrations(policyInfo.getPolicy(), isForNewReg);
        	    }
            }
            else
            {
            	if (isSessionExpiredOrUnknown(result.getError().getCode()))
            	{
					broadcastLogout(0);
            	}
            	else
            	{
					displayError(result.getError().getMessage());
				}
			}
        }
    }

    /**
     * Asks the server for a registration request, then hands it to the FIDO client through either
     * the tabbed screen or the standard flow.
     */
    public class CreateRegRequestTask extends AsyncTask<Void, Void, ServerOperationResult<CreateRegRequestResponse>>
    {
    	CreateRegRequestTask()
    	{
    	}

    	@Override
        protected void onCancelled()
    	{
    		mCreateRegRequestTask = null;
    		showProgress(false);
    		currentAction = Action.NONE;
    	}
    	
    	@Override
        protected ServerOperationResult<CreateRegRequestResponse> doInBackground(Void... params)
    	{
    		ServerOperationResult<CreateRegRequestResponse> result;

    		try
    		{
    			// Runs on a background thread; the response holds the FIDO registration request
    			// and its request id.
    			CreateRegRequestResponse createRegRequestResponse = getRelyingPartyComms().createRegPlusRequest();
    			result = new ServerOperationResult<CreateRegRequestResponse>(createRegRequestResponse);
    		}
    		catch (ServerError e)
    		{
    			result = new ServerOperationResult<CreateRegRequestResponse>(e.getError());
    		}
    		catch (CommunicationsException e)
    		{
    			result = new ServerOperationResult<CreateRegRequestResponse>(e.getError());
    		}

    		return result;
        }

        @Override
        protected void onPostExecute(final ServerOperationResult<CreateRegRequestResponse> result) 
        {
            mCreateRegRequestTask = null;
            // Cleared for each new registration so a flag left from an earlier server error cannot
            // hide a real cancel.
            mServerError = false;
            
            if (result.isSuccessful())
            {
            	mCreateRegRequestResponse = result.getResponse();
				// The registration request is given to CoreApplication.setAppId before the later
				// getAppId() calls here, such as getKeys, getMatchingAuthenticatorList, reenrol
				// and unlock.
				CoreApplication.setAppId(mCreateRegRequestResponse.getFidoRegistrationRequest());

				/*
				 * The preference selects between the tabs based registration UI and the standard one.
				 */
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// pref_tabbed_reg_ui, which defaults to false, chooses the tabbed registration
				// screen over the standard client flow.
				boolean useMultiTabUI = sharedPrefs.getBoolean("pref_tabbed_reg_ui", false);
				if (useMultiTabUI)
				{
					getFidoUaf().setAuthenticatorChoiceUI(IFidoSdk.AuthenticatorChoiceUI.Paged);
					Intent registerRequestIntent = new Intent(AuthenticatorsActivity.this, RegisterMoreThanOnceTabActivity.class);
					registerRequestIntent.putExtra("RegRequest", mCreateRegRequestResponse.getFidoRegistrationRequest());
					registerRequestIntent.putExtra("RegRequestId", mCreateRegRequestResponse.getRegistrationRequestId());
					// The flow continues in another activity, so the back key is released here.
					// currentAction stays REGISTER until processRegisterWithTabsActivityResult
					// resets it.
					mRegistrationInProgress = false;
					startActivityForResult(registerRequestIntent, REQ_CODE_REG_WITH_TABS);
				}
				else
				{
					getFidoUaf().setAuthenticatorChoiceUI(IFidoSdk.AuthenticatorChoiceUI.Standard);
					// The cancellable operation is stored so that SendAdosDataTask can cancel its
					// UI when the server fails.
					IUafCancellableClientOperation operation = getFidoUaf().register(mCreateRegRequestResponse.getFidoRegistrationRequest(), AuthenticatorsActivity.this);
					setCurrentFidoOperation(operation);
					// Calls back to onUafRegistrationComplete upon completion.
				}

            }
            else
            {
            	// Releases the back key before the error is shown.
            	mRegistrationInProgress = false;
                endProgressWithError(result.getError().getMessage());
            }
        }
    }

    /**
     * Posts the FIDO client's registration response to the server and reports the server's verdict
     * back to the client.
     */
    public class CreateAuthenticatorTask extends AsyncTask<Void, Void, ServerOperationResult<CreateAuthenticatorResponse>>
    {
        private final CreateAuthenticator createAuthenticator;
        
        CreateAuthenticatorTask(final String sessionId, final String registrationChallengeId, final String fidoRegistrationResponse)
        {
        	createAuthenticator = new CreateAuthenticator();
        	
        	createAuthenticator.setRegistrationChallengeId(registrationChallengeId);
        	createAuthenticator.setFidoReqistrationResponse(fidoRegistrationResponse);
        }
        
        /**
         * SendAdosDataTask inherits doInBackground, which reads the payload through this getter,
         * so both tasks send the same kind of request.
         */
        protected CreateAuthenticator getCreateAuthenticator()
        {
        	return createAuthenticator;
        }
        
    	@Override
        protected void onCancelled()
    	{
    		mCreateAuthenticatorTask = null;
    		showProgress(false);
    		currentAction = Action.NONE;
    	}

    	@Override
        protected ServerOperationResult<CreateAuthenticatorResponse> doInBackground(Void... params)
    	{
    		ServerOperationResult<CreateAuthenticatorResponse> result;

    		try
    		{
    			CreateAuthenticatorResponse createAuthenticatorResponse = getRelyingPartyComms().createAuthenticator(getCreateAuthenticator());
    			result = new ServerOperationResult<CreateAuthenticatorResponse>(createAuthenticatorResponse);
    		}
    		catch (ServerError e)
    		{
    			result = new ServerOperationResult<CreateAuthenticatorResponse>(e.getError());
    		}
    		catch (CommunicationsException e)
    		{
    			result = new ServerOperationResult<CreateAuthenticatorResponse>(e.getError());
    		}

    		return result;
        }

        @Override
        protected void onPostExecute(final ServerOperationResult<CreateAuthenticatorResponse> result)
        {
            mCreateAuthenticatorTask = null;
            // The client's operation has finished, so it is no longer held for cancelling.
            setCurrentFidoOperation(null);

            if (result.isSuccessful())
            {
            	// A successful call with no response body still tells the client the result,
            	// passing its own response with code 1500, before the error is shown.
            	if (result.getResponse() == null)
            	{
            		// Server returned no response for the UAF registration.
    				getFidoUaf().notifyUafResult(getCreateAuthenticator().getFidoReqistrationResponse(), (short) 1500);
                    mRegistrationInProgress = false;
	            	endProgressWithError(getString(R.string.unknown_server_error));
            	}
            	else
            	{
					// The client receives the server's confirmation and response code in either
					// case.
					getFidoUaf().notifyUafResult(result.getResponse().getFidoRegistrationConfirmation(), result.getResponse().getFidoResponseCode().shortValue());
                    mRegistrationInProgress = false;
                    // Only response code 1200 counts as success. Example: 1200 re-checks the
                    // register button when a policy is known, shows the toast and reloads the
                    // list; any other code shows the server's message.
                    if (result.getResponse().getFidoResponseCode().intValue() == 1200)
                    {
                        if (policyInfo != null) {
                            performCheckForRegistrations(policyInfo.getPolicy(), true);
                        }

                        showSuccessfulRegistration();
					}
                    else
                    {
                    	endProgressWithError((result.getResponse().getFidoResponseMsg()));
                    }
            	}
            }
            else
            {
				// On a server or communication failure the client is also told, with code 1500, so
				// its operation ends.
				getFidoUaf().notifyUafResult(getCreateAuthenticator().getFidoReqistrationResponse(), (short) 1500);
                mRegistrationInProgress = false;
                if (isSessionExpiredOrUnknown(result.getError().getCode()))
                {
					broadcastLogout(0);
                }
                else
                {
                	endProgressWithError(result.getError().getMessage());
                }
            }
        }
    }

    /**
     * Reuses the parent's background call, with the client's extra data in the response slot. Its
     * result goes to the client's callback instead of to notifyUafResult.
     */
    public class SendAdosDataTask extends CreateAuthenticatorTask
    {
		private IServerDataAuthenticateCallback adosDataAuthenticated;

    	SendAdosDataTask(final String sessionId, final String registrationChallengeId, final String fidoRegistrationResponse, final IServerDataAuthenticateCallback adosDataAuthenticated)
        {
        	super(sessionId, registrationChallengeId, fidoRegistrationResponse);

        	this.adosDataAuthenticated = adosDataAuthenticated;
        }
        
    	@Override
        protected void onCancelled()
    	{
    		mSendAdosDataTask = null;
    		showProgress(false);
    		currentAction = Action.NONE;
    	}

       @Override
        protected void onPostExecute(final ServerOperationResult<CreateAuthenticatorResponse> result)
        {
            mSendAdosDataTask = null;

            if (result.isSuccessful())
            {
            	// The client continues the registration with the server's reply, and later calls
            	// onUafRegistrationComplete or onUafRegistrationFailed.
            	adosDataAuthenticated.onServerAuthenticateComplete(result.getResponse().getFidoRegistrationConfirmation(), result.getResponse().getFidoResponseCode().shortValue());
            }
            else
            {
            	// Server error - stop the ongoing FIDO operation as it cannot succeed.
            	mServerError = true;
            	// Requires the operation stored by CreateRegRequestTask on the standard path. The
            	// cancel it triggers reaches onUafRegistrationFailed, where mServerError hides the
            	// duplicate message.
            	getCurrentFidoOperation().cancelAuthenticationUI();
 
            	endProgressWithError(result.getError().getMessage());
            }
        }
    }

    /**
     * Deletes the selected authenticator on the server, then deregisters it on the device when its
     * aaid is present there.
     */
    public class DeregisterAuthenticatorTask extends AsyncTask<Void, Void, ServerOperationResult<String>>
    {
    	DeregisterAuthenticatorTask()
    	{
    	}

    	@Override
        protected void onCancelled()
    	{
    		mDeregisterAuthenticatorTask = null;
    		showProgress(false);
    		currentAction = Action.NONE;
    	}

    	@Override
        protected ServerOperationResult<String> doInBackground(Void... params)
    	{
    		ServerOperationResult<String> result;

    		try
    		{
    			// The server returns the FIDO deregistration request as a string, which is passed
    			// to the client in onPostExecute.
    			String fidoDeregistrationRequest = getRelyingPartyComms().deleteAuthenticator(selectedAuthenticationInfo.getId());
    			result = new ServerOperationResult<String>(fidoDeregistrationRequest);
    		}
    		catch (ServerError e)
    		{
    			result = new ServerOperationResult<String>(e.getError());
    		}
    		catch (CommunicationsException e)
    		{
    			result = new ServerOperationResult<String>(e.getError());
    		}

    		return result;
        }

        @Override
        protected void onPostExecute(final ServerOperationResult<String> result)
        {
            mDeregisterAuthenticatorTask = null;
            if (result.isSuccessful())
            {
            	/*
            	 * If the authenticator doesn't exist on the device then we don't need to ask the UAF to 
            	 * perform the deregistration operation.
            	 */
                if (hasAuthenticator(selectedAuthenticationInfo.getAaid()))
                {
                	/*
                	 * Ask the UAF to deregister the authenticator on this device.
                	 */
                	getFidoUaf().deregister(result.getResponse(), new IUafDeregistrationCallback() {
                		
                		@Override
                		public void onUafDeregistrationComplete()
                		{
                			/*
                			 * Succeeded in deregistering with the UAF, update the local account state and 
                			 * the registration button.
                			 */
                			removedRegisteredFidoAccount();
                            if (policyInfo != null) {
                                performCheckForRegistrations(policyInfo.getPolicy(), true);
                            }
                			Toast.makeText(AuthenticatorsActivity.this, R.string.deregistration_complete, Toast.LENGTH_LONG).show();
                    		currentAction = Action.NONE;
                    		refreshAuthenticators();
                		}

                		@Override
                		public void onUafDeregistrationFailed(int errorCode, String errorMessage)
                		{
                        	// The server deletion has already succeeded, so the list is reloaded
                        	// from the server even though the device step failed.
                        	Toast.makeText(AuthenticatorsActivity.this, R.string.error_deregistering_authenticator, Toast.LENGTH_LONG).show();
                    		currentAction = Action.NONE;
                    		refreshAuthenticators();
                		}
					});
                }
                else
                {
                    // No device step is needed, so the account check, toast and reload run at
                    // once.
                    notifyDeactivationComplete();
                }
            }
            else
            {
            	// The progress view is hidden here because no reload follows on this path.
            	showProgress(false);
            	// An expired or unknown session logs the user out (isSessionExpiredOrUnknown
            	// broadcasts it) instead of showing the message.
            	if (!isSessionExpiredOrUnknown(result.getError().getCode()))
            	{
            		displayError(result.getError().getMessage());
            	}
        		currentAction = Action.NONE;
            }
        }
    }

    /**
     * Gets the selected authenticator's server record and runs its stored FIDO deregistration
     * request on the device. This is the path used for archived entries.
     */
    public class GetAuthenticatorTask extends AsyncTask<Void, Void, ServerOperationResult<GetAuthenticatorResponse>>
    {
    	GetAuthenticatorTask()
    	{
    	}

    	@Override
        protected void onCancelled()
    	{
    		mGetAuthenticatorTask = null;
    		showProgress(false);
    	}

    	@Override
        protected ServerOperationResult<GetAuthenticatorResponse> doInBackground(Void... params)
    	{
    		ServerOperationResult<GetAuthenticatorResponse> result;

    		try
    		{
    			GetAuthenticatorResponse authenticatorResponse = getRelyingPartyComms().getAuthenticator(selectedAuthenticationInfo.getId());
    			result = new ServerOperationResult<GetAuthenticatorResponse>(authenticatorResponse);
    		}
    		catch (ServerError e)
    		{
    			result = new ServerOperationResult<GetAuthenticatorResponse>(e.getError());
    		}
    		catch (CommunicationsException e)
    		{
    			result =  new ServerOperationResult<GetAuthenticatorResponse>(e.getError());
    		}

    		return result;
        }

        @Override
        protected void onPostExecute(final ServerOperationResult<GetAuthenticatorResponse> result) 
        {
            mGetAuthenticatorTask = null;

            if (result.isSuccessful())
            {
            	AuthenticatorInfo authenticator = result.getResponse().getAuthenticatorInfo();

            	// The device step runs without a hasAuthenticator check, and the register button
            	// is not re-checked afterwards.
            	getFidoUaf().deregister(authenticator.getFidoDeregistrationRequest(), new IUafDeregistrationCallback() {
            		
            		@Override
            		public void onUafDeregistrationComplete()
            		{
                    	removedRegisteredFidoAccount();

                		Toast.makeText(AuthenticatorsActivity.this, R.string.deregistration_complete, Toast.LENGTH_LONG).show();
                		currentAction = Action.NONE;
                		refreshAuthenticators();
            		}

            		@Override
            		public void onUafDeregistrationFailed(int errorCode, String errorMessage)
            		{
                    	Toast.makeText(AuthenticatorsActivity.this, R.string.error_deregistering_authenticator, Toast.LENGTH_LONG).show();
                		currentAction = Action.NONE;
                		refreshAuthenticators();
            		}
				});
            }
            else
            {
                showProgress(false);
                currentAction = Action.NONE;
                
                if (isSessionExpiredOrUnknown(result.getError().getCode()))
                {
					broadcastLogout(0);
                }
                else
                {
                	displayError(result.getError().getMessage());
                }
            }
        }
    }

	/**
	 * Acts only on RESULT_OK for the list screen. The chosen authenticator is rebuilt from its
	 * aaid and registered flag, then reenrolled or unlocked for the current profile and app id. If
	 * the SDK call throws, only an error is shown and the success toast is skipped; any other
	 * operation is ignored.
	 */
	protected void processListAuthenticatorsActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if ((requestCode == REQ_CODE_LIST_AUTHENTICATORS) && (resultCode == RESULT_OK))
		{
			String chosenAuthenticator = data.getStringExtra("chosenAuthenticator");
			if (chosenAuthenticator != null)
			{
				TransferAuthenticator authenticator = gson.fromJson(chosenAuthenticator, TransferAuthenticator.class);
				// Rebuilds the SDK authenticator from the two fields kept by convertForTransfer.
				Authenticator authenticatorReg = UIHelper.getAuthenticatorReg(authenticator.aaid, authenticator.isRegistered);

				ListAuthenticatorsActivity.Operation operation = ListAuthenticatorsActivity.Operation.getByValue(data.getStringExtra("operation"));
				
				switch (operation)
				{
				case REENROL:
					try
					{
						CoreApplication.getFidoSdk().reenrol(authenticatorReg.getAaid(), CoreApplication.getCidProfile(), CoreApplication.getAppId());
					}
					catch (Exception e)
					{
						displayError(getString(R.string.authenticator_reenrol_failure));
						return;
					}
					Toast.makeText(AuthenticatorsActivity.this, R.string.authenticator_reenrol_complete, Toast.LENGTH_LONG).show();
					break;
					
				case UNLOCK:
					try
					{
						CoreApplication.getFidoSdk().unlock(authenticatorReg.getAaid(), CoreApplication.getCidProfile(), CoreApplication.getAppId());
					}
					catch (Exception e)
					{
						displayError(getString(R.string.authenticator_unlock_failure));
						return;
					}
					Toast.makeText(AuthenticatorsActivity.this, R.string.authenticator_unlock_complete, Toast.LENGTH_LONG).show();
					break;
					
				default:
					break;
				}
			}
		}
	}

	/**
	 * RESULT_OK with an Error extra is treated as a failed registration, and without one as
	 * success followed by a reload. RESULT_CANCELED is treated as a user cancel, which is shown
	 * unless mServerError is set.
	 */
	protected void processRegisterWithTabsActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if (requestCode == REQ_CODE_REG_WITH_TABS)
		{
			switch (resultCode)
			{
			case RESULT_OK:
				String error = data.getStringExtra("Error");
				data.getStringExtra("RegResponse");
				if (error != null)
				{
					// The error was serialised by the tabbed screen, so it is parsed back into an
					// Error for the shared failure handler.
					onUafRegistrationFailed(gson.fromJson(error, Error.class));
				}
				else
				{
					currentAction = Action.NONE;
					refreshAuthenticators();
				}
				break;
				
			case RESULT_CANCELED:
				onUafRegistrationFailed(Error.USER_CANCELLED);
				break;
				
			default:
				break;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
        // The back key is ignored while a registration is in progress; each way that registration
        // ends clears the flag.
        if (!mRegistrationInProgress)
        {
        	super.onBackPressed();
        }
	}
	
	/**
	 * Tracks the user-started operation held in currentAction.
	 */
	private enum Action
	{
		NONE,
		REGISTER,
		DEREGISTER
	}
}
