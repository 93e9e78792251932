/*
 * Supplies the shared authenticator base class with the voice capture fragments and controller,
 * and reports a software-protected voice factor. Plugin initialization delegates to the inherited
 * initialize and reports success or failure through the callback. Reset extends the base reset by
 * also removing the stored voice locale preferences.
 */
package com.qualevik.sdk.ados.voiceauthenticator.authenticator;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.authenticator.DynamicAuthenticator;
import com.qualevik.sdk.authenticator.authenticator.AbstractAdosAuthenticator;
import com.qualevik.sdk.authenticator.util.SharedPreference;
import com.qualevik.sdk.voiceauthenticator.capture.AuthenticateVoiceFragment;
import com.qualevik.sdk.voiceauthenticator.capture.RegisterVoiceFragment;
import com.qualevik.sdk.voiceauthenticator.controller.voice.AdosVoiceController;

/**
 * Authenticator linking the voice controller to the UI fragments for voice registration and authentication.
 * Voice has no encrypted files, so getEncryptedFilenames returns an empty array.
 */
public class VoiceAdosAuthenticator extends AbstractAdosAuthenticator {
	
	/**
	 * Forwards all three arguments unchanged to the superclass and returns its result.
	 */
	@Override
	public boolean deregister(String id, String keyType, boolean deleteKeys) throws Exception {
		return super.deregister(id, keyType, deleteKeys);
	}

	@Override
	protected Class<?> getDefaultAuthenticationFragment() {
		return AuthenticateVoiceFragment.class;
	}

	@Override
	protected Class<?> getDefaultController() {
		return AdosVoiceController.class;
	}

	@Override
	protected Class<?> getDefaultRegistrationFragment() {
		return RegisterVoiceFragment.class;
	}

	@Override
	public Authenticator.Factor getFactor() {
		return Authenticator.Factor.VOICE;
	}

	@Override
	public Authenticator.Protection getProtection() {
		return Authenticator.Protection.SOFTWARE;
	}

	/**
	 * A Throwable from the inherited initialize goes to onAuthenticatorInitFailure and is not
	 * rethrown, so onAuthenticatorInitSuccess runs only if initialize returned normally.
	 */
	@Override
	public void initialize(Context pluginContext, Bundle pluginOptions, CaptureFragmentFactory captureFragmentFactory, DynamicAuthenticator.InitializeCallback callback) {
		try {
			initialize(pluginContext, captureFragmentFactory, pluginOptions);
			callback.onAuthenticatorInitSuccess();
		} catch (Throwable t) {
			callback.onAuthenticatorInitFailure(t);
		}
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	/**
	 * The superclass reset runs first; if it throws, the two locale preferences below are left in
	 * place.
	 */
	@Override
	public void reset() throws Exception {
		super.reset();
		// Removes the stored locale language and country so that later voice capture does not
		// reuse them after a reset.
		SharedPreference.remove(getContext(),"PREFS_DAON_ADoSVoiceLocaleLanguage");
		SharedPreference.remove(getContext(),"PREFS_DAON_ADoSVoiceLocaleCountry");
	}

	@Override
	protected String[] getEncryptedFilenames() {
		// A new zero-length array is returned on each call.
		return new String[0];
	}

	@Override
	public String getID() {
		return "4106d156-7d9c-4f06-b952-9af44065cf41";
	}

	@Override
	public int getVersionCode() {
		return 1;
	}

	@Override
	public String getVersionName() {
		return "1.0.0.0";
	}

	@Override
	public String getName() {
		return "Acme ADoS Voice";
	}

	@Override
	public String getDescription() {
		return "Acme ADoS Voice Authenticator";
	}
}
