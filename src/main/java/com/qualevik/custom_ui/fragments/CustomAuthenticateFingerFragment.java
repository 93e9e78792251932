/*
 * Fingerprint authentication screen that reuses the superclass layout and restyles its two message
 * views with the shared regular typeface. It drops all SDK message text by overriding both
 * showMessage variants with empty bodies.
 */
package com.qualevik.custom_ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualevik.common.Fonts;
import com.qualevik.custom_ui.R;
import com.qualevik.sdk.authenticator.capture.AuthenticateFingerprintFragment;

public class CustomAuthenticateFingerFragment extends AuthenticateFingerprintFragment {


    /**
     * Empty bodies mean messages from the superclass never reach the screen, so the layout's texts
     * stay as inflated.
     */
    @Override
    protected void showMessage(int resId, boolean brief) {
    }

    @Override
    protected void showMessage(String message, boolean brief) {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  super.onCreateView(inflater, container, savedInstanceState);

        final TextView regMessage = view.findViewById(R.id.finger_reg_message);
        if (regMessage != null){
            regMessage.setTypeface(Fonts.getInstance(getContext()).getMontserratRegularTypeface());
        }

        final TextView authMessage = view.findViewById(R.id.finger_auth_message);
        if (authMessage != null){
            authMessage.setTypeface(Fonts.getInstance(getContext()).getMontserratRegularTypeface());
        }

        ImageView regImage = view.findViewById(R.id.finger_reg_image);
        ImageView authImage = view.findViewById(R.id.finger_auth_image);
        LinearLayout barLayout = view.findViewById(R.id.finger_auth_bottom_bar);
        // Outside silent registration, it shows the registration message and image and hides the
        // authentication image and bottom bar. In silent registration, the inflated visibility is
        // left unchanged.
        if (!this.isSilentRegistration()) {
            regMessage.setVisibility(View.VISIBLE);
            regImage.setVisibility(View.VISIBLE);
            barLayout.setVisibility(View.GONE);
            authImage.setVisibility(View.GONE);
        }
        return view;
    }
}
