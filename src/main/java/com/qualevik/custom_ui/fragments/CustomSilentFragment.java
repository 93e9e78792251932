package com.qualevik.custom_ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.qualevik.custom_ui.R;
import com.qualevik.sdk.authenticator.capture.SilentFragment;

/**
 * Display appropriate content depending on whether silent needs a prompt (managed) or not (unmanaged)
 */
public class CustomSilentFragment extends SilentFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With the "ui" extension set, a custom prompt is shown and completion waits for the
		// button, using the fragment finish delay.
		if (getBooleanExtension("ui", false)) {
			View view = inflater.inflate(R.layout.custom_silent, container, false);

			Button okButton = view.findViewById(R.id.silent_auth_button);
			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					completeCaptureAndRegisterKeys(getFragmentFinishDelay());
				}
			});

			return view;
		} else {
			// Only need to provide content if silent needs to prompt the user (managed)
			return isManaged() ?
					inflater.inflate(R.layout.daon_silent, container, false) : null;
		}
	}

	@Override
	public void start() {
		// With the custom prompt, nothing happens here; completion is driven by the button
		// instead.
		if (!getBooleanExtension("ui", false)) {
			/*
			 *	As there is no UI, register the new private/public key pair and signal completion as soon as
			 *	your fragment is triggered
			 */
			completeCaptureAndRegisterKeys(0);
		}
	}

}
