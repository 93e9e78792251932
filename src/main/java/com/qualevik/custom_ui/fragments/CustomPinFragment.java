/*
 * Abstract six-digit PIN keypad built on an SDK passcode fragment. Twelve buttons share one
 * listener that acts on each button's label: "x" deletes, an empty label is ignored, and any other
 * label is appended. Entered digits live in stringBuilder, and currentDigit counts them and
 * indexes the row of dot images. Reaching six digits calls onPinEntered; subclasses supply that,
 * the layout id and reset.
 */
package com.qualevik.custom_ui.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualevik.common.Fonts;
import com.qualevik.custom_ui.R;
import com.qualevik.sdk.authenticator.capture.PasscodeFragment;

public abstract class CustomPinFragment extends PasscodeFragment {
    protected static final int VIBRATE_KEY_PRESS_MILLIS = 20;
    protected static final int VIBRATE_ERROR_MILLIS = 200;
    protected static final int ERROR_MESSAGE_DELAY_MILLIS = 2500;

    protected static final int PIN_LENGTH = 6;
    protected static final int BUTTON_COUNT = 12;

    /**
     * Dispatches on label text, not view id. Backspace with no digits shakes the row and gives the
     * long error vibration instead of deleting.
     */
    private View.OnClickListener keyButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Button button = (Button) view;
            CharSequence buttonText = button.getText();
            if (!buttonText.equals("")) {
                if (buttonText.equals("x")) {
                    if (currentDigit == 0) {
                        onBadUserInput();
                    } else {
                        keyPressVibrate();

                        // Decremented before use as an index, so it points at the last filled
                        // slot, e.g. with 3 digits it clears digitImages[2] and char 2.
                        currentDigit--;
                        digitImages[currentDigit].setImageResource(R.drawable.pin_empty);
                        stringBuilder.deleteCharAt(currentDigit);
                    }
                } else {
                    keyPressVibrate();

                    stringBuilder.append(buttonText);
                    // Post-increment fills the current slot, then advances; with 5 digits entered,
                    // digitImages[5] is filled, currentDigit becomes 6, and onPinEntered fires.
                    digitImages[currentDigit++].setImageResource(R.drawable.pin_filled);
                    if (currentDigit == PIN_LENGTH) {
                        onPinEntered();
                    }
                }
            }
        }
    };

    protected ImageView[] digitImages = new ImageView[PIN_LENGTH];
    protected Button[] keyButtons = new Button[BUTTON_COUNT];
    protected LinearLayout pinLayout;
    protected TextView info;

    protected String pin;

    /**
     * Kept equal to stringBuilder's length, since every append increments it and every delete
     * decrements it.
     */
    protected int currentDigit = 0;
    protected StringBuilder stringBuilder = new StringBuilder();

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getRootViewResourceId(), container, false);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        digitImages[0] = view.findViewById(R.id.pin_digit1);
        digitImages[1] = view.findViewById(R.id.pin_digit2);
        digitImages[2] = view.findViewById(R.id.pin_digit3);
        digitImages[3] = view.findViewById(R.id.pin_digit4);
        digitImages[4] = view.findViewById(R.id.pin_digit5);
        digitImages[5] = view.findViewById(R.id.pin_digit6);

        info = view.findViewById(R.id.pin_info);
        info.setTypeface(Fonts.getInstance(getContext()).getGtwalsheimproregularTypeface());

        pinLayout = view.findViewById(R.id.pinLayout);

        keyButtons[0] = view.findViewById(R.id.key_0);
        keyButtons[1] = view.findViewById(R.id.key_1);
        keyButtons[2] = view.findViewById(R.id.key_2);
        keyButtons[3] = view.findViewById(R.id.key_3);
        keyButtons[4] = view.findViewById(R.id.key_4);
        keyButtons[5] = view.findViewById(R.id.key_5);
        keyButtons[6] = view.findViewById(R.id.key_6);
        keyButtons[7] = view.findViewById(R.id.key_7);
        keyButtons[8] = view.findViewById(R.id.key_8);
        keyButtons[9] = view.findViewById(R.id.key_9);
        // Backspace sits at index 10 and the blank key at index 11; resetPin relies on the blank
        // key being last.
        keyButtons[10] = view.findViewById(R.id.key_x);
        keyButtons[11] = view.findViewById(R.id.key_empty);

        for (Button keyButton : keyButtons) {
            keyButton.setOnClickListener(keyButtonOnClickListener);
            keyButton.setTypeface(Fonts.getInstance(getContext()).getSfUiTextTypeface());
        }

        return view;
    }

    /**
     * Disables all twelve keys, including the blank one.
     */
    protected void disablePinEntry() {
        for (Button keyButton : keyButtons) {
            keyButton.setEnabled(false);
        }
    }

    protected String getPinValue() {
        return stringBuilder.toString();
    }

    protected void keyPressVibrate() {
        vibrate(VIBRATE_KEY_PRESS_MILLIS);
    }

    protected void onBadUserInput() {
        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        pinLayout.startAnimation(shake);

        vibrate();
    }

    @Override
    protected void onServerAuthenticationFailed(int errorCode, String errorMessage) {
        super.onServerAuthenticationFailed(errorCode, errorMessage);

        // A server failure hands clearing and retry to the subclass's reset.
        reset();
    }

    protected void resetPin() {

        for (ImageView digitImage : digitImages) {
            digitImage.setImageResource(R.drawable.pin_empty);
        }

        // Re-enables every key except the last (the blank key), so that key stays disabled after
        // disablePinEntry.
        for (int i = 0; i < keyButtons.length - 1; i++) {
            keyButtons[i].setEnabled(true);
        }

        // Replaces the builder rather than clearing it, and zeroes the counter with it so the two
        // stay in step.
        stringBuilder = new StringBuilder();
        currentDigit = 0;
    }

    @Override
    protected void vibrate() {
        vibrate(VIBRATE_ERROR_MILLIS);
    }

    protected void vibrate(long millis) {
        Vibrator vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // Without a vibrator service or hardware, nothing happens.
        if (vibrator != null && vibrator.hasVibrator()) {
            // API 26 and later take a VibrationEffect; older versions use the millisecond call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //deprecated in API 26
                vibrator.vibrate(millis);
            }
        }
    }
    /**
     * Both showMessage overrides are no-ops, so SDK messages do not reach the info view here.
     */
    @Override
    protected void showMessage(int messageId, boolean error) {
        // Implement error or processing in progress indicator here if wanted
    }

    @Override
    protected void showMessage(String message, boolean error) {
        // Implement error or processing in progress indicator here if wanted
    }

    /**
     * Layout inflated by createView; it must contain every pin_digit, key and pin_info/pinLayout
     * id used there.
     */
    protected abstract int getRootViewResourceId();

    /**
     * Called once the sixth digit is entered; getPinValue then returns the full six characters.
     */
    protected abstract void onPinEntered();

    /**
     * Called after a server authentication failure; subclasses decide how to clear the entry.
     */
    protected abstract void reset();
}
