/*
 * Drives a three-attempt voice enrolment screen on top of the SDK's RegisterVoiceFragment. The
 * user first dismisses the instructions panel, then the record button toggles recording, and each
 * sample that passes the quality check advances index and marks one indicator. When the last
 * sample passes, registerVoice is called. The attempt index, the two flags and the captured audio
 * go into the saved bundle and are replayed by updateState once onVoiceInitialized fires. Handler
 * callbacks clear error text after 3.5 s, and a polling loop scales the voice indicator with the
 * recording amplitude.
 */
package com.qualevik.custom_ui.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevik.common.Fonts;
import com.qualevik.custom_ui.R;
import com.qualevik.sdk.voiceauthenticator.capture.QualityCheckResult;
import com.qualevik.sdk.voiceauthenticator.capture.RegisterVoiceFragment;
import com.qualevik.sdk.voiceauthenticator.capture.RegistrationResult;

/**
 * Fragment for voice registration
 */
public class CustomRegisterVoiceFragment extends RegisterVoiceFragment {
	/**
	 * How long, in milliseconds, an error message stays up before the delayed callbacks restore
	 * the instructions and re-enable the record button.
	 */
	private static final int ERROR_MESSAGE_DELAY_MILLIS = 3500;
	private final static String STATE_INDEX = "index";
	private final static String STATE_INSTRUCTIONS_CONFIRMED = "instructionsConfirmed";
	/**
	 * Key prefix; each audio sample is stored under this prefix followed by its position in the
	 * list.
	 */
	private final static String STATE_ENROLL_AUDIO = "enrollAudio";
	private final static String STATE_PAUSED_WHILE_RECORDING = "pausedWhileRecording";

	/**
	 * Starts at 1 and rises after each accepted sample, so index - 1 is the count of accepted
	 * samples; it exceeds numberOfAttempts once every sample is in.
	 */
	private int index = 1; // Incrementing index of attempt
	private int numberOfAttempts = 3;
	/**
	 * Sized from numberOfAttempts in onCreateView and filled with three views from the layout.
	 */
	private ImageView[] attemptIndicators;
	private boolean instructionsConfirmed;
	/**
	 * Set when recording is paused; onResume, onVisible or a restored bundle restart recording and
	 * clear it.
	 */
	private boolean pausedWhileRecording;
	/**
	 * Scale the indicator was last animated to, used as the start value of the next animation so
	 * growth continues from the current size.
	 */
	private float prevGrowTo;
	/**
	 * Last value passed to onVisible; onResume checks it for managed fragments.
	 */
	private boolean visible;

	private ViewGroup captureLayout;
	private ViewGroup instructionsLayout;
	private Button microphone;
	private Button recordButton;
	private TextView recordInstructions;
	private ViewGroup recordInstructionsLayout;
	private TextView recordPhrase;
	private TextView touchStartInstruction;
	private Button voiceIndicator;
	/**
	 * Held from onCreateView until onVoiceInitialized, where updateState applies it.
	 */
	private Bundle savedInstanceState;

	/**
	 * Enable the microphone button
	 */
	private void activateMicButton() {
		showPhrase();
		recordButton.setEnabled(true);
		recordButton.setText(R.string.stop_recording);
		// findViewById returns null when the layout has no mic image, so the icon swap is skipped
		// in that case.
		if (microphone != null) {
			microphone.setBackgroundResource(R.drawable.active_mic_icon);
		}
	}

	/**
	 * Show the capture controls
	 */
	private void confirmInstructions() {
		instructionsLayout.setVisibility(View.GONE);
		captureLayout.setVisibility(View.VISIBLE);
		instructionsConfirmed = true;
	}

	/**
	 * Hide phrase to be spoken and change record button text
	 */
	private void disablePhrase() {
		// After the final attempt the button text is left as it is.
		if (index <= numberOfAttempts) {
			recordButton.setText(R.string.start_recording);
		}
		recordPhrase.setVisibility(View.GONE);
	}

	/**
	 * Start recording
	 */
	private void doStartRecording() {
		activateMicButton();
		startRecording(DEFAULT_RECORD_TIMEOUT);
		runRecordingAnimation();
	}

	/**
	 * Stop recording
	 */
	private void doStopRecording() {
		resetMicButton();
		disablePhrase();
		stopRecording();
	}

	/**
	 * Hide capture error display
	 */
	private void hideRecordError() {
		recordInstructions.setText(R.string.record_instructions);
		touchStartInstruction.setVisibility(View.VISIBLE);
	}

	/**
	 * Change the voice indicator to show that the attempt has been successfully registered
	 */
	private void indicateAttemptComplete() {
		// index has already been incremented, so the indicator two below it is the attempt just
		// finished: index rising from 1 to 2 marks attemptIndicators[0], and from 3 to 4 marks
		// attemptIndicators[2].
		attemptIndicators[index - 2].setImageResource(R.drawable.voice_attempt_complete);
	}

	/**
	 * Reset completed attempts indicator
	 */
	private void resetCompletedAttempts() {
		attemptIndicators[0].setImageResource(R.drawable.voice_attempt_incomplete);
		attemptIndicators[1].setImageResource(R.drawable.voice_attempt_incomplete);
		attemptIndicators[2].setImageResource(R.drawable.voice_attempt_incomplete);
	}

	/**
	 * Reset the microphone button to the inactive state
	 */
	private void resetMicButton() {
		recordButton.setText(R.string.start_recording);
		recordButton.setEnabled(false);
		stopMicAnimation();
		if (microphone != null) {
			microphone.setBackgroundResource(R.drawable.mic_icon);
		}
	}

	/**
	 * Re-populate audio array from saved state in bundle.
	 *
	 * @param savedInstanceState The saved state bundle
	 */
	private void restoreAudioState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Cleared first so restored samples replace, rather than add to, any audio already
			// held.
			getEnrollAudio().clear();
			int item = 0;
			// Reads consecutive keys enrollAudio0, enrollAudio1 and so on, stopping at the first
			// missing number, matching the order storeAudioState wrote them.
			while (savedInstanceState.containsKey(STATE_ENROLL_AUDIO + item)) {
				getEnrollAudio().add(savedInstanceState.getByteArray(STATE_ENROLL_AUDIO + item));
				item++;
			}
		}
	}

	/**
	 * Start microphone animation loop
	 */
	private void runRecordingAnimation() {
		prevGrowTo = 1.0f;
		// The first tick runs 200 ms after recording starts, then every 40 ms. Once isRecording()
		// is false the runnable stops reposting itself, which ends the loop.
		handler.postDelayed(new Runnable() {
			public void run() {
				if (isRecording()) {
					int amp = getRecordingAmplitude();
					if (voiceIndicator != null) {
						startMicAnimation(amp);
					}
					// The 40 ms period equals the animation duration in startMicAnimation, so each
					// scale step finishes as the next one begins.
					handler.postDelayed(this, 40);
				}
			}
		}, 200);
	}

	/**
	 * Show the voice phrase to display
	 */
	private void showPhrase() {
		recordPhrase.setText("\"" + getPhrase() + "\"");
		recordInstructionsLayout.setVisibility(View.GONE);
		recordPhrase.setVisibility(View.VISIBLE);
	}

	/**
	 * Show error message on failed capture
	 */
	private void showRecordError(String resMsg) {
		recordPhrase.setVisibility(View.GONE);
		recordInstructionsLayout.setVisibility(View.VISIBLE);
		recordInstructions.setVisibility(View.VISIBLE);
		touchStartInstruction.setVisibility(View.GONE);
		recordInstructions.setText(resMsg);
	}

	/**
	 * Show user instructions
	 */
	private void showRecordInstructions() {
		recordInstructionsLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Show user a please wait message
	 */
	private void showWaitMessage() {
		recordPhrase.setText(R.string.please_wait);
		recordPhrase.setVisibility(View.VISIBLE);
	}

	/**
	 * Grow the voice indicator with the input audio
	 *
	 * @param peakAmplitude The amplitude of loudest audio within collection window
	 */
	private void startMicAnimation(int peakAmplitude) {
		// Scale is 1 plus amplitude / 5000: an amplitude of 1000 gives 1.2, and 2500 or more
		// reaches the 1.5 cap.
		float growTo = 1 + ((float) peakAmplitude / 5000);
		// Prevent excessive animation growth
		if (growTo > 1.5) {
			growTo = 1.5f;
		}
		ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(voiceIndicator, "scaleX", prevGrowTo, growTo);
		ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(voiceIndicator, "scaleY", prevGrowTo, growTo);
		AnimatorSet scaleDown = new AnimatorSet();
		scaleDown.playTogether(scaleDownX, scaleDownY);
		scaleDown.setDuration(40);
		scaleDown.setInterpolator(new LinearInterpolator());
		prevGrowTo = growTo;
		scaleDown.start();
	}

	/**
	 * Start or stop recording depending on current state
	 */
	private void startStopRecording() {
		if (isRecording()) {
			doStopRecording();
		} else {
			doStartRecording();
		}
	}

	/**
	 * Scale microphone icon back to original size
	 */
	private void stopMicAnimation() {
		ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(voiceIndicator, "scaleX", prevGrowTo, 1);
		ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(voiceIndicator, "scaleY", prevGrowTo, 1);
		AnimatorSet scaleDown = new AnimatorSet();
		scaleDown.playTogether(scaleDownX, scaleDownY);
		// A 1 ms duration makes the indicator snap back to its normal size instead of shrinking
		// visibly.
		scaleDown.setDuration(1);
		scaleDown.setInterpolator(new LinearInterpolator());
		// Reset so the next recording's first growth starts from the normal size.
		prevGrowTo = 1;
		scaleDown.start();
	}

	/**
	 * Store the audio array in the bundle
	 *
	 * @param state The saved state
	 */
	private void storeAudioState(Bundle state) {
		int item = 0;
		for (byte[] audio : getEnrollAudio()) {
			state.putByteArray(STATE_ENROLL_AUDIO + item, audio);
			item++;
		}
	}

	/**
	 * Re-populate members from saved bundle.
	 *
	 * @param savedInstanceState The saved state bundle
	 */
	private void updateState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			restoreAudioState(savedInstanceState);

			if (savedInstanceState.getBoolean(STATE_INSTRUCTIONS_CONFIRMED, false)) {
				confirmInstructions();
			}
			// This local shadows the field. Raising the field one step at a time replays
			// indicateAttemptComplete for each saved attempt: a saved index of 3 marks indicators
			// 0 and 1.
			int index = savedInstanceState.getInt(STATE_INDEX, 1);
			while (this.index < index) {
				this.index++;
				indicateAttemptComplete();
			}
			// A recording interrupted before the state was saved is restarted right away.
			if (savedInstanceState.getBoolean(STATE_PAUSED_WHILE_RECORDING, false)) {
				doStartRecording();
			}
		}
	}

	// ----------------------------------------------------------------------------------
	// <editor-fold desc="Overrides">
	// ----------------------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.custom_register_voice, container, false);

		// Keep the screen in portrait orientation
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		instructionsLayout = view.findViewById(R.id.instructions_layout);
		captureLayout = view.findViewById(R.id.capture_layout);

		voiceIndicator = view.findViewById(R.id.voice_indicator);

		recordInstructions = view.findViewById(R.id.record_instructions);
		recordInstructions.setTypeface(Fonts.getInstance(getContext()).getGtwalsheimproregularTypeface());

		touchStartInstruction = view.findViewById(R.id.touch_start_instructions);
		touchStartInstruction.setTypeface(Fonts.getInstance(getContext()).getMontserratRegularTypeface());

		recordInstructionsLayout = view.findViewById(R.id.record_instructions_layout);
		TextView voiceInstructions = view.findViewById(R.id.voice_instructions);
		voiceInstructions.setTypeface(Fonts.getInstance(getContext()).getMontserratRegularTypeface());

		TextView nextInstruction = view.findViewById(R.id.next_instruction);
		nextInstruction.setTypeface(Fonts.getInstance(getContext()).getMontserratRegularTypeface());

		recordPhrase = view.findViewById(R.id.record_phrase);
		recordPhrase.setTypeface(Fonts.getInstance(getContext()).getGtwalsheimproboldTypeface());

		Button okButton = view.findViewById(R.id.voice_continue_button);
		okButton.setTypeface(Fonts.getInstance(getContext()).getMontserratRegularTypeface());
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmInstructions();
			}
		});

		recordButton = view.findViewById(R.id.record_button);
		recordButton.setTypeface(Fonts.getInstance(getContext()).getMontserratRegularTypeface());
		recordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startStopRecording();
			}
		});

		// The array has exactly numberOfAttempts slots, and the three lookups below fill them.
		attemptIndicators = new ImageView[numberOfAttempts];
		attemptIndicators[0] = view.findViewById(R.id.voice_attempt1);
		attemptIndicators[1] = view.findViewById(R.id.voice_attempt2);
		attemptIndicators[2] = view.findViewById(R.id.voice_attempt3);

        microphone = view.findViewById(R.id.active_mic_image);

        // Restoration is deferred to onVoiceInitialized instead of being done here.
        this.savedInstanceState = savedInstanceState;

        return view;
	}

	@Override
	protected void onPauseRecording() {
		// The flag tells onResume or onVisible to restart recording from the start.
		pausedWhileRecording = true;
		resetMicButton();
		disablePhrase();
	}

	@Override
	protected void onRecorderTimeout() {
		resetMicButton();
		disablePhrase();
	}

	@Override
	protected void onRegistrationResult(RegistrationResult registrationResult) {
		// A non-zero code shows the SDK's error text before the superclass handles the result.
		if(registrationResult.getErrorCode() != 0) {
			showMessage(registrationResult.getErrorMessage(), false);
		}
		super.onRegistrationResult(registrationResult);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (pausedWhileRecording) {
			// An unmanaged fragment restarts at once. A managed one restarts only if it is
			// currently visible; otherwise onVisible(true) restarts it later.
			if (!isManaged() || (isManaged() && visible)) {
				pausedWhileRecording = false;
				doStartRecording();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		storeAudioState(outState);
		// All four values written here are read back by updateState and restoreAudioState.
		outState.putBoolean(STATE_PAUSED_WHILE_RECORDING, pausedWhileRecording);
		outState.putBoolean(STATE_INSTRUCTIONS_CONFIRMED, instructionsConfirmed);
		outState.putInt(STATE_INDEX, index);
	}

	@Override
	protected void onServerAuthenticationFailed(int errorCode, String errorMsg) {
		// Reset before the superclass call, so a fresh enrolment starts from the first attempt.
		index = 1;
		super.onServerAuthenticationFailed(errorCode, errorMsg);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				resetCompletedAttempts();
				resetMicButton();
				// resetMicButton disables the button, so re-enabling must come after it.
				recordButton.setEnabled(true);
				hideRecordError();
			}
		}, ERROR_MESSAGE_DELAY_MILLIS);
	}

	@Override
	protected void onVisible(boolean visible) {
		super.onVisible(visible);
		// Stored so onResume can tell whether a managed fragment may restart recording.
		this.visible = visible;
		if (visible) {
			if (pausedWhileRecording) {
				pausedWhileRecording = false;
				doStartRecording();
			}
		}
	}

	@Override
	protected void onVoiceInitialized() {
		recordPhrase.setText("\"" + getPhrase() + "\"");
		// State is restored only after the voice component is ready. A restored recording flag
		// calls doStartRecording, which shows the phrase and starts recording.
		updateState(savedInstanceState);
	}

	@Override
	protected void onVoiceQualityChecked(QualityCheckResult result, byte[] audio) {
		// A non-zero code rejects the sample: the device vibrates and index stays the same, so the
		// same attempt is retried once the button is re-enabled.
		if (result.getErrorCode() != 0) {
			vibrate();
			showRecordError(getString(R.string.record_error));
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideRecordError();
					recordButton.setEnabled(true);
				}
			}, ERROR_MESSAGE_DELAY_MILLIS);
		} else {
			index++;
			// With three attempts, index reaching 4 means all samples passed, and the wait message
			// replaces the phrase while registration runs.
			if (index > numberOfAttempts) {
				indicateAttemptComplete();
				showWaitMessage();
				registerVoice();
			} else {
				indicateAttemptComplete();
				// resetMicButton leaves the button disabled, hence the explicit re-enable after
				// the instructions are shown.
				resetMicButton();
				showRecordInstructions();
				recordButton.setEnabled(true);
			}
		}
	}

	@Override
	protected void reportCaptureSucceeded(final int resMsgSuccess) {
		// The view update is posted to the handler instead of being run on the caller's thread;
		// the success text reuses the error display.
		handler.post(new Runnable() {
			public void run() {
				showRecordError(getString(resMsgSuccess));
			}
		});
	}

	@Override
	protected void showMessage(int messageId, boolean showDetail) {
		// Empty messages are ignored, so the current text stays on screen.
		if (getString(messageId).length() > 0) {
			showRecordError(getString(messageId));
		}
	}
	
	@Override
    protected void showMessage(String message, boolean showDetail) {
        // Same rule as the resource-id overload: an empty string changes nothing.
        if (message.length() > 0) {
            showRecordError(message);
        }
    }

	// </editor-fold>
}
