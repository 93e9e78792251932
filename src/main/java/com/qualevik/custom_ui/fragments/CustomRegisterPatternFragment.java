/*
 * Builds the pattern-enrollment screen from the base class's pattern collector widget, which it
 * places in a custom layout with a custom font. PatternCustomizer is applied to the fragment's
 * parameters. Messages from the base class go to the info text. After the base class handles each
 * collect result, rejected enrollment attempts make the widget shake.
 */
package com.qualevik.custom_ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.qualevik.common.Fonts;
import com.qualevik.custom_ui.R;
import com.qualevik.sdk.authenticator.capture.RegisterPatternFragment;
import com.qualevik.sdk.authenticator.pattern.PatternCollect;

public class CustomRegisterPatternFragment extends RegisterPatternFragment {

    private TextView info;

    /**
     * Creates the fragment's view.
     */
    @Override
    protected ViewGroup createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Load the GUI
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.custom_pattern, container, false);

        // Add our pattern collector widget to the Fragment's UI
        ViewGroup layout = rootView.findViewById(R.id.layout);
        // The collector widget is attached only when the layout has a container with the layout
        // id; otherwise it is not shown.
        if (layout != null) {
            layout.addView(getPatternCollect());
        }

        this.info = rootView.findViewById(R.id.info);
        // info stays null if the layout has no info view.
        if (this.info != null) {
            this.info.setTypeface(Fonts.getInstance(getContext()).getMontserratRegularTypeface());
        }

        // Customize the pattern
        PatternCustomizer.customizePattern(getParameters());

        return rootView;
    }

    @Override
    protected void showMessage(String str, boolean error) {
        // Empty strings are skipped so the previous prompt stays visible.
        if (str.length() > 0) {
            info.setText(str);
        }
    }

    @Override
    protected void showMessage(int message, boolean error) {
        // The resource is resolved only to test for emptiness; the text is set by id.
        if (getString(message).length() > 0) {
            info.setText(message);
        }
    }

    /**
     * Plays the shake animation on the collector widget as feedback for a rejected pattern.
     */
    protected void onBadUserInput() {
        // Shake the pattern to indicate invalid pattern
        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        getPatternCollect().startAnimation(shake);
    }

    @Override
    public void onPatternCollectResult(PatternCollect.PatternCollectResult result) {
        // The base class handles the result first. Only enrollment-mode results with the listed
        // invalid or error statuses trigger the shake, and every other status gets no extra
        // feedback here.
        super.onPatternCollectResult(result);
        if (result.getMode() == PatternCollect.Mode.ENROLL) {
            switch (result.getStatus()) {
                // Invalid input messages
                case INVALID_CONFIRMATION_ENROLLMENT:
                case INVALID_ENROLMENT_MIN_SIZE:
                case INVALID_ENROLMENT_MAX_SIZE:
                case INVALID_ENROLMENT_WEAK_PATTERN:
                case ERROR:
                    onBadUserInput();
                    break;
                default:
                    break;
            }
        }
    }
}
