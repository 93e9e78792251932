package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.sdk.authenticator.R;

/**
 * The page shown for a factor that has no authenticator on this device, or whose capture screen
 * could not be made.
 */
public class NotSupportedFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.capture_not_supported, container, false);
    }
}
