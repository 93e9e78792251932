/*
 * Runs SRP passcode authentication and registration either silently, through a PasscodeHandler
 * that works without the capture UI, or through the inherited capture flow, choosing on each call
 * from the "silent" option in the bundle. The silent path looks up the authentication state, maps
 * it to a handler mode, sends verify-and-reenrol to the capture flow, and reports lock states
 * through the callback. The silentActive flag records whether the last started operation went to
 * the handler. Cancel, terminate and both onUserAuthenticationFailed overloads read it to forward
 * to that handler or to the superclass, and every controller and fragment getter clears it first.
 */
package com.qualevik.sdk.ados.authenticator.authenticator;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.authenticator.AbstractAuthenticator;
import com.qualevik.sdk.authenticator.capture.AuthenticateSRPPasscodeFragment;
import com.qualevik.sdk.authenticator.capture.RegisterSRPPasscodeFragment;
import com.qualevik.sdk.authenticator.capture.VerifyAndReenrolSRPPasscodeFragment;
import com.qualevik.sdk.authenticator.controller.CaptureControllerProtocol;
import com.qualevik.sdk.authenticator.controller.ControllerConfiguration;
import com.qualevik.sdk.authenticator.controller.ados.AdosSRPPasscodeController;
import com.qualevik.sdk.authenticator.passcode.PasscodeHandler;
import com.qualevik.sdk.authenticator.util.BundleUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for managing SRP passcode based authentication and registration with ADoS.
 * When the "silent" option is set, the work is done by a PasscodeHandler instead of the capture UI.
 */
public class SRPPasscodeAdosAuthenticator extends PasscodeAdosAuthenticator {

	/**
	 * True only after a silent authenticate or register has created silentHandler; cleared by the
	 * non-silent paths and by every controller and fragment getter, so later cancel, terminate and
	 * failure calls go to the superclass instead.
	 */
	private boolean silentActive;
	/**
	 * Holds the most recent silent handler; it is not cleared when silentActive is reset, but it
	 * is used only while silentActive is true and is replaced by the next silent call.
	 */
	private PasscodeHandler silentHandler;
	
	/**
	 * A bundle without the "silent" key counts as non-silent, because false is passed as the
	 * default.
	 */
	private boolean isSilent(Bundle options) {
		return BundleUtil.getBoolean(options,"silent",false);
	}

	@Override
	public String authenticate(Authenticator.KeyInfo[] keys, Bundle options,
							   Authenticator.AuthenticatorCallback callback) throws Exception {
		if (isSilent(options)) {
			PasscodeHandler.Mode mode = null;
			// The second argument is true here and false in register.
			AbstractAuthenticator.AuthenticationState state = getAuthenticationState(options, true);
			// Only DO_ENROL and DO_VERIFY map to a silent handler mode; a locked authenticator
			// reports error 7 and starts nothing.
			switch (state) {
			case DO_ENROL:
				mode = PasscodeHandler.Mode.SILENT_ENROL;
				break;
			case DO_VERIFY:
				mode = PasscodeHandler.Mode.SILENT_VERIFY;
				break;
			// Verify-and-reenrol goes to the capture-UI flow even when silent is requested, and
			// its result is returned directly without creating a handler or changing silentActive.
			case DO_VERIFY_AND_REENROL:
				return startAuthentication(getVerifyAndReenrolAndCheckSupport(), getController(), keys, options, ControllerConfiguration.AuthenticationMode.VERIFY_AND_REENROL, callback);
			case PERM_LOCKED:
				callback.onFailed(this, ERROR_LOCKED, getContext().getString(R.string.authenticator_locked));
				return null;
			case TEMP_LOCKED:
				// The remaining lock time is formatted into the localized message as minutes.
				int remainingMins = getTemporaryLockWaitTime(options);
				callback.onFailed(this, ERROR_LOCKED, getContext().getString(R.string.authenticator_locked_temp, remainingMins));
				return null;
			// Any other state leaves mode null and continues to the key filtering below, so the
			// handler is built with a null mode.
			default:
				break;
			}
			// Keeps only the keys that their key store reports as present; for example, with key A
			// stored and key B missing, customKeys ends up as {A}.
			List<String> keysList = new ArrayList<String>();
			for (Authenticator.KeyInfo ki : keys) {
				if (getKeyStore(ki.getKeyStoreType()).hasKey(ki.getKey())) {
					keysList.add(ki.getKey());
				}
			}
			// When no requested key is present, the call fails with ERROR_NO_KEYS and returns null
			// without creating a handler or changing silentActive.
			if (!keysList.isEmpty()) {
				String[] customKeys = keysList.toArray(new String[]{});
				// The flag and handler are set before the handler starts, so a cancel or failure
				// report arriving while it runs is routed to this handler.
				silentActive = true;
				// The third argument is false here and true in register.
				silentHandler = new PasscodeHandler(this, getContext(), false, mode);
				silentHandler.authenticate(customKeys, options, callback);
			} else {
				callback.onFailed(this, ERROR_NO_KEYS, "No keys");
				return null;
			}
			return getUniqueInstanceId();
		} else {
			// Clearing the flag makes later cancel, terminate and failure calls go to the
			// superclass flow.
			silentActive = false;
			return super.authenticate(keys, options, callback);
		}
	}

	@Override
	public void cancel() {
		// In silent mode only the handler is cancelled; the superclass cancel is not called.
		if (silentActive) {
			if (silentHandler != null) {
				silentHandler.cancel();
			}
		} else {
			super.cancel();
		}
	}

	@Override
	public CaptureControllerProtocol getAuthenticationController(Authenticator.KeyInfo[] keys,
																 Bundle options,
																 Authenticator.AuthenticatorCallback callback) throws Exception {
		// Handing out a controller means the capture flow drives the operation, so routing is
		// switched back to the superclass.
		silentActive = false;
		return super.getAuthenticationController(keys, options, callback);
	}

	@Override
	public Fragment getAuthenticationFragment(Authenticator.KeyInfo[] keys,
													   Bundle options,
													   Authenticator.AuthenticatorCallback callback) throws Exception {
		silentActive = false;
		return super.getAuthenticationFragment(keys, options, callback);

	}

	@Override
	protected Class<?> getDefaultAuthenticationFragment() {
    	return AuthenticateSRPPasscodeFragment.class;
	}

	@Override
	protected Class<?> getDefaultController() {
		return AdosSRPPasscodeController.class;
	}

	@Override
	protected Class<?> getDefaultRegistrationFragment() {
    	return RegisterSRPPasscodeFragment.class;
	}

	@Override
	protected Class<?> getDefaultVerifyAndReenrolFragment() {
    	return VerifyAndReenrolSRPPasscodeFragment.class;
	}

	@Override
	public CaptureControllerProtocol getRegistrationController(String keyStoreName,
															   Bundle options,
															   Authenticator.AuthenticatorCallback callback) throws Exception {
		silentActive = false;
		return super.getRegistrationController(keyStoreName, options, callback);
	}

	@Override
	public Fragment getRegistrationFragment(String username,
													 Bundle options,
													 Authenticator.AuthenticatorCallback callback) throws Exception {
		silentActive = false;
		return super.getRegistrationFragment(username, options, callback);

	}

	@Override
	public void onUserAuthenticationFailed(String transactionContent,
										   Bundle options) throws Exception {
		// In silent mode transactionContent is dropped, because the handler takes only the
		// options.
		if (silentActive) {
			if (silentHandler != null) {
				silentHandler.onUserAuthenticationFailed(options);
			}
		} else {
			super.onUserAuthenticationFailed(transactionContent, options);
		}
	}

	@Override
	public String register(String username, Bundle options,
						   Authenticator.AuthenticatorCallback callback) throws Exception {
		if (isSilent(options)) {
			// These checks run only on the silent path here; any exception they throw propagates
			// before any state changes.
			performPreRegAndAuthChecks(false, options);
			PasscodeHandler.Mode mode = null;
			AbstractAuthenticator.AuthenticationState state = getAuthenticationState(options, false);
			switch (state) {
			case DO_ENROL:
				mode = PasscodeHandler.Mode.SILENT_ENROL;
				break;
			case DO_VERIFY:
				mode = PasscodeHandler.Mode.SILENT_VERIFY;
				break;
			case DO_VERIFY_AND_REENROL:
				// Verify-and-reenrol runs the capture-UI registration flow and returns its result
				// without touching silentActive.
				return startRegistration(getVerifyAndReenrolAndCheckSupport(), getController(), username, options, ControllerConfiguration.AuthenticationMode.VERIFY_AND_REENROL, callback);
			case PERM_LOCKED:
				callback.onFailed(this, ERROR_LOCKED, getContext().getString(R.string.authenticator_locked));
				return null;
			case TEMP_LOCKED:
				int remainingMins = getTemporaryLockWaitTime(options);
				callback.onFailed(this, ERROR_LOCKED, getContext().getString(R.string.authenticator_locked_temp, remainingMins));
				return null;
			default:
				break;
			}
			// Unlike authenticate, no key filtering happens here, so a handler is created for
			// every state that did not return above.
			silentActive = true;
			silentHandler = new PasscodeHandler(this, getContext(), true, mode);
			silentHandler.register(username, options, callback);
			return getUniqueInstanceId();
		} else {
			silentActive = false;
			return super.register(username, options, callback);
		}
	}

	@Override
	public void terminate(boolean registered,
						  Bundle options,  
						  Authenticator.TerminateCallback callback) {
		if(silentActive){
			if (silentHandler != null) {
				silentHandler.terminate(registered, options, callback);
			}
		}else{
			super.terminate(registered, options, callback);
		}
	}

	@Override
	public Fragment getAuthenticationFragment(String instanceId, Authenticator.KeyInfo[] keys, Bundle options, Authenticator.AuthenticatorCallback callback) throws Exception {
		silentActive = false;
		return super.getAuthenticationFragment(instanceId, keys, options, callback);
	}

	@Override
	public Fragment getRegistrationFragment(String instanceId, String username, Bundle options, Authenticator.AuthenticatorCallback callback) throws Exception {
		silentActive = false;
		return super.getRegistrationFragment(instanceId, username, options, callback);
	}

	@Override
	public void onUserAuthenticationFailed(Bundle options) throws Exception {
		if (silentActive) {
			if (silentHandler != null) {
				silentHandler.onUserAuthenticationFailed(options);
			}
		} else {
			super.onUserAuthenticationFailed(options);
		}
	}

	/**
	 * The instanceId is not forwarded in silent mode, because the handler's terminate takes no id.
	 */
	@Override
	public void terminate(String instanceId, boolean registered, Bundle options, Authenticator.TerminateCallback callback) {
		if (silentActive) {
			if (silentHandler != null) {
				silentHandler.terminate(registered, options, callback);
			}
		} else {
			super.terminate(instanceId, registered, options, callback);
		}
	}

	@Override
	public String getID() {
		return "c2a5f125-9c4e-48ac-8b39-afe948c0e251";
	}

	@Override
	public int getVersionCode() {
		return 2;
	}

	@Override
	public String getVersionName() {
		return "2.0.0.0";
	}

	@Override
	public String getName() {
		return "Acme ADoS SRP Passcode";
	}

	@Override
	public String getDescription() {
		return "Acme ADoS SRP Passcode Authenticator";
	}
}
