package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.sdk.authenticator.R;

/**
 * The silent factor asks nothing of the user: it completes as soon as it starts. In a pager
 * (managed) it shows a short page meanwhile, otherwise no view.
 */
public class SilentFragment extends CaptureFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return isManaged() ? inflater.inflate(R.layout.daon_silent, container, false) : null;
    }

    @Override
    public void start() {
        super.start();
        completeCaptureAndRegisterKeys(0);
    }
}
