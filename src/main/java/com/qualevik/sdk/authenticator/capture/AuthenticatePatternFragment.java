/*
 * Builds a pattern collector in authenticate mode whose verifier compares each drawn pattern, via
 * PasscodeFragment.matches, with the one stored under RegisterPatternFragment.PATTERN_ENTRY in the
 * authenticator's enrolment storage. The collector reports back through onPatternCollectResult. A
 * verified pattern completes the capture after the screen's finish delay, and any other result
 * counts a failed attempt. Subclasses can wrap the collector in their own layout through
 * createView, getPatternCollect and getParameters.
 */
package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.pattern.PatternCollect;
import com.qualevik.sdk.authenticator.pattern.PatternParameters;

/**
 * Pattern authentication: the drawn pattern is checked against the registered one; a wrong one is
 * counted towards the lock, the right one completes the authentication.
 */
public class AuthenticatePatternFragment extends CaptureFragment implements PatternCollect.PatternCollectListener {

    /**
     * Sent under "errorCode" in the failure data when the drawn pattern does not verify.
     */
    public static final int ERROR_NO_MATCH = 2010;

    private final PatternParameters parameters = new PatternParameters();
    private PatternCollect patternCollect;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        patternCollect = new PatternCollect(getContext(), parameters, PatternCollect.Mode.AUTHENTICATE, this);
        patternCollect.setVerifier(new PatternCollect.PatternVerifier() {
            @Override
            public boolean verify(String pattern) {
                try {
                    // A null read (nothing stored) or any exception counts as no match, so verify
                    // returns false whenever no stored pattern can be read.
                    String kept = StorageUtils.getEnrolmentStorage(getContext(), getAuthenticatorId()).read(RegisterPatternFragment.PATTERN_ENTRY);
                    return kept != null && PasscodeFragment.matches(kept, pattern);
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // Runs after the collector is built, because the default layout adds getPatternCollect()
        // and overrides may use it too.
        View view = createView(inflater, container, savedInstanceState);
        showMessage(R.string.pattern_draw, false);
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
        if (result.getStatus() == PatternCollect.Status.VERIFIED) {
            // Disabled before completing; failure id 0 means no message shows if the instance had
            // already ended.
            patternCollect.setEnabled(false);
            completeCaptureAndRegisterKeys(R.string.pattern_accepted, 0, getFragmentFinishDelay());
        } else {
            // Any status other than VERIFIED counts; reaching the lock ends the capture with the
            // lock error after the delay, otherwise onAttempt reports it.
            Bundle data = new Bundle();
            data.putInt("errorCode", ERROR_NO_MATCH);
            incrementFailuresAndCheckForLock(data, getFragmentFinishDelay());
        }
    }
}
