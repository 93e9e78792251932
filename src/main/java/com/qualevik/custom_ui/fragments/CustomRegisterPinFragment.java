/*
 * Runs two-step PIN enrollment: the first entry is checked against the weak-code list, then a
 * confirmation entry must match it before registerPasscode is called. entryState records which
 * step the next entry belongs to; pin is inherited and confirmPin is kept here. A weak PIN, a
 * mismatch or a failed registration shows a message and, after a delay, resets to the first step.
 */
package com.qualevik.custom_ui.fragments;

import android.os.Handler;

import com.qualevik.custom_ui.R;
import com.qualevik.sdk.authenticator.util.Strings;

public class CustomRegisterPinFragment extends CustomPinFragment {
    private String confirmPin;
    private enum EntryState {
        PIN,
        CONFIRM
    }

    private EntryState entryState = EntryState.PIN;

    @Override
    protected int getRootViewResourceId() {
        return R.layout.daon_register_pin;
    }

    @Override
    protected void onPinEntered() {
        // Entry is disabled while this entry is judged; the delayed handlers below then clear the
        // digits.
        disablePinEntry();
        switch (entryState) {
            case PIN: {
                pin = getPinValue();

                // A weak PIN is rejected with a shake and a message, and reset returns to the
                // first step after 3000 ms.
                if (Strings.isTokenInList(getPasscodeRestrictionsManager().getWeakcodes(), pin)) {
                    onBadUserInput();
                    info.setText(R.string.pin_weak);
                    new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            reset();
                        }
                    }, 3000);
                } else {
                    // The 500 ms pause is before clearing the digits; the step switches to CONFIRM
                    // only when this runnable runs.
                    new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            resetPin();
                            info.setText(R.string.confirm_pin);
                            entryState = EntryState.CONFIRM;
                        }
                    }, 500);
                }
                break;
            }
            case CONFIRM:
                confirmPin = getPinValue();
                enroll();
                break;
            default:
                break;
        }
    }

    @Override
    protected void reset() {
        resetPin();
        info.setText(R.string.enter_pin);
        entryState = EntryState.PIN;
    }

    /**
     * If the entries differ (for example 1234 then 1243) it shows a mismatch message. If they
     * match it calls registerPasscode, and a true result skips the reset. Otherwise the flow
     * returns to the first step after ERROR_MESSAGE_DELAY_MILLIS.
     */
    private void enroll() {
        boolean resetTimer = true;
        if (!pin.equals(confirmPin)) {
            onBadUserInput();
            info.setText(R.string.pin_mismatch);
        } else {
            resetTimer = !registerPasscode(pin);
        }
        if (resetTimer) {
            new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    reset();
                }
            }, ERROR_MESSAGE_DELAY_MILLIS);
        }
    }
}
