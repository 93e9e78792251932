/*
 * Pattern authentication screen. createView wraps the SDK's pattern view in custom_pattern,
 * customises it through PatternCustomizer with the fragment's parameters, and keeps the info
 * TextView for messages. After the superclass handles each collect result, a NOT_VERIFIED result
 * in AUTHENTICATE mode shakes the pattern view.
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
import com.qualevik.sdk.authenticator.capture.AuthenticatePatternFragment;
import com.qualevik.sdk.authenticator.pattern.PatternCollect;

public class CustomAuthenticatePatternFragment extends AuthenticatePatternFragment {
    private TextView info;

    // Add the pattern view to an appropriate View hierarchy
    @Override
    protected ViewGroup createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup parent = (ViewGroup)inflater.inflate(R.layout.custom_pattern, container, false);

        ViewGroup layout = parent.findViewById(R.id.layout);
        if (layout != null) {
            // Skipped when the inflated layout has no R.id.layout container, in which case the
            // pattern view is never attached.
            layout.addView(getPatternCollect());
        }

        info = parent.findViewById(R.id.info);

        if(info != null){
            info.setTypeface(Fonts.getInstance(getContext()).getMontserratRegularTypeface());

        }
        PatternCustomizer.customizePattern(getParameters());

        return parent;
    }

    // Add a shake animation to the correct view when told the user input was bad
    protected void onBadUserInput() {

        Animation shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        getPatternCollect().startAnimation(shakeAnimation);
    }

    @Override
    public void onPatternCollectResult(PatternCollect.PatternCollectResult result) {

        // The superclass handles the result before any shake starts. Other statuses and results in
        // other modes add nothing here.
        super.onPatternCollectResult(result);

        if (result.getMode() == PatternCollect.Mode.AUTHENTICATE) {

            switch (result.getStatus()) {

                case NOT_VERIFIED:
                    onBadUserInput();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Empty text is ignored so the last prompt stays. createView must have set info before any
     * message arrives.
     */
    @Override
    protected void showMessage(String message, boolean error) {

        if (message.length() > 0) {
            info.setText(message);
        }
    }

    /**
     * Resolves the id first, so a resource that resolves to an empty string is treated like an
     * empty message.
     */
    @Override
    protected void showMessage(int messageId, boolean error) {

        if (getString(messageId).length() > 0) {
            info.setText(messageId);
        }
    }
}
