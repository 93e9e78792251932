package com.qualevik.sdk.voiceauthenticator.capture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualevik.sdk.voiceauthenticator.R;

/**
 * Views of the SDK voice screens (daon_register_voice, daon_authenticate_voice): the phrase, the
 * step counter, the level bar and the record button. Every method may be called before init (the
 * custom screens never call it), and then does nothing.
 */
public class VoiceUI {

    /** Told when the record button is tapped. */
    public interface VoiceUIListener {
        void onMicButtonClick();
    }

    /** What the level animation polls while recording. */
    public interface VoiceRecorder {
        int getRecordingAmplitude();

        boolean isRecording();
    }

    private static final int LEVEL_POLL_MILLIS = 50;

    private final Context context;
    private final VoiceUIListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView phraseView;
    private TextView stepsView;
    private ProgressBar levelView;
    private View micButton;

    public VoiceUI(Context context, VoiceUIListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Finds the views in root and hooks the record button to the listener. */
    public void init(View root) {
        phraseView = root.findViewById(R.id.voice_ui_phrase);
        stepsView = root.findViewById(R.id.voice_ui_steps);
        levelView = root.findViewById(R.id.voice_ui_level);
        micButton = root.findViewById(R.id.voice_ui_mic_button);
        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMicButtonClick();
            }
        });
    }

    /** Shows the phrase and lets the user record. */
    public void enablePhrase(String phrase) {
        if (phraseView != null) {
            phraseView.setText(phrase);
            phraseView.setEnabled(true);
        }
        if (micButton != null) {
            micButton.setEnabled(true);
        }
    }

    /** Greys the phrase and blocks the record button while a sample is processed. */
    public void disablePhrase() {
        if (phraseView != null) {
            phraseView.setEnabled(false);
        }
        if (micButton != null) {
            micButton.setEnabled(false);
        }
    }

    /** Shows the record button in its recording state. */
    public void activateMicButton() {
        if (micButton != null) {
            micButton.setActivated(true);
        }
    }

    /** Shows the record button in its idle state and empties the level bar. */
    public void resetMicButton() {
        if (micButton != null) {
            micButton.setActivated(false);
        }
        if (levelView != null) {
            levelView.setProgress(0);
        }
    }

    /** Follows the recorder's level on the level bar until it stops recording. */
    public void startRecordAnimation(final VoiceRecorder recorder) {
        if (levelView == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (recorder.isRecording()) {
                    levelView.setProgress(recorder.getRecordingAmplitude());
                    handler.postDelayed(this, LEVEL_POLL_MILLIS);
                } else {
                    levelView.setProgress(0);
                }
            }
        });
    }

    /** Shows which sample of the registration is being recorded. */
    public void updateSteps(int current, int total) {
        if (stepsView != null) {
            stepsView.setText(context.getString(R.string.voice_ui_steps, current, total));
        }
    }
}
