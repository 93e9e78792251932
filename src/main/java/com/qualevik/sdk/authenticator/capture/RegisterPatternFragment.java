/*
 * Runs a pattern enrolment: onCreateView builds a PatternCollect in ENROLL mode with this fragment
 * as its listener, and onPatternCollectResult turns each result status into a prompt. An ENROLLED
 * result goes to register. register hashes the pattern with PasscodeFragment.protect, so it is
 * stored in the same "salt:hash" form as a passcode and can be checked with
 * PasscodeFragment.matches. If that write throws, the capture fails instead of completing.
 * Subclasses can replace the layout through createView and reach the collector and its size limits
 * through the protected getters.
 */
package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.authenticator.AbstractAuthenticator;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.pattern.PatternCollect;
import com.qualevik.sdk.authenticator.pattern.PatternParameters;

/**
 * Pattern registration: the collector checks the pattern and asks for it again; the confirmed
 * pattern is kept as a salted hash in the authenticator's enrolment storage, then the
 * registration completes.
 */
public class RegisterPatternFragment extends CaptureFragment implements PatternCollect.PatternCollectListener {

    /** Enrolment-storage entry of the pattern hash. */
    public static final String PATTERN_ENTRY = "pattern.hash";

    /**
     * Created with the fragment and never replaced, so the size limits shown in the error messages
     * are the same ones the collector enforces.
     */
    private final PatternParameters parameters = new PatternParameters();
    private PatternCollect patternCollect;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The collector must exist before createView runs, because createView, including any
        // subclass override, adds it through getPatternCollect and would otherwise get null.
        patternCollect = new PatternCollect(getContext(), parameters, PatternCollect.Mode.ENROLL, this);
        View view = createView(inflater, container, savedInstanceState);
        // Sets the first prompt. CONFIRM_ENROLMENT later changes it to ask for the pattern again.
        showMessage(R.string.pattern_draw_new, false);
        return view;
    }

    /**
     * The screen: by default the collector alone.
     */
    protected ViewGroup createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getContext());
        layout.addView(getPatternCollect());
        return layout;
    }

    protected PatternCollect getPatternCollect() {
        return patternCollect;
    }

    protected PatternParameters getParameters() {
        return parameters;
    }

    @Override
    public void onPatternCollectResult(PatternCollect.PatternCollectResult result) {
        switch (result.getStatus()) {
            // The first drawing passed the collector's checks. The collector now expects the same
            // pattern a second time.
            case CONFIRM_ENROLMENT:
                showMessage(R.string.pattern_confirm, false);
                break;
            case ENROLLED:
                register(result.getPattern());
                break;
            case INVALID_ENROLMENT_MIN_SIZE:
                // The limit is put into the message. With a minimum size of 4, for example, the
                // text is formatted with 4.
                showMessage(getString(R.string.pattern_too_short, parameters.getMinimumSize()), true);
                break;
            case INVALID_ENROLMENT_MAX_SIZE:
                showMessage(getString(R.string.pattern_too_long, parameters.getMaximumSize()), true);
                break;
            case INVALID_ENROLMENT_WEAK_PATTERN:
                showMessage(R.string.pattern_weak, true);
                break;
            // Any status not listed above gets the mismatch message, including any other status
            // the collector may report.
            default:
                showMessage(R.string.pattern_mismatch, true);
                break;
        }
    }

    private void register(String pattern) {
        // Disabled before the write so no further drawing can start a second registration. Nothing
        // in this class enables it again, on success or on failure.
        patternCollect.setEnabled(false);
        try {
            StorageUtils.getEnrolmentStorage(getContext(), getAuthenticatorId()).write(PATTERN_ENTRY, PasscodeFragment.protect(pattern));
        } catch (Exception e) {
            captureFailed(AbstractAuthenticator.ERROR_OPERATION_FAILED, e.getMessage(), getFragmentFinishDelay());
            // Returns so that a failed write never reaches completeRegistration.
            return;
        }
        completeRegistration(R.string.pattern_registered, 0, getFragmentFinishDelay());
    }
}
