package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.sdk.authenticator.R;

/**
 * The SDK's passcode authentication screen.
 */
public class AuthenticateSRPPasscodeFragment extends PasscodeFragment {

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createEntryView(inflater, container, R.string.passcode_enter);
    }

    @Override
    void onEntered(String passcode) {
        // A wrong passcode has been counted (onAttempt shows it); the entry stays open.
        if (authenticatePasscode(passcode) != MatchResult.NO_MATCH) {
            setEntryEnabled(false);
        }
    }
}
