package com.pelmevan.cid.fido;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.qualevik.fido.client.sdk.ui.CaptureFragmentPagerAdapter;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.capture.NotSupportedFragment;

/**
 * When active and unlocked, shows one page per entry in factors; otherwise the base adapter
 * decides the pages.
 */
public class RegisterFragmentPagerAdapter extends CaptureFragmentPagerAdapter {

    /**
     * The factors supported by the app.
     */
    public static Authenticator.Factor[] factors = new Authenticator.Factor[]{ Authenticator.Factor.PASSCODE,
            Authenticator.Factor.PATTERN, Authenticator.Factor.FINGERPRINT, Authenticator.Factor.FACE,
            Authenticator.Factor.VOICE, Authenticator.Factor.HAND };

    public RegisterFragmentPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    public RegisterFragmentPagerAdapter(FragmentManager manager, PagedUIAuthenticators authenticators) {
        super(manager, authenticators);
    }

    @Override
    public int getCount() {
        int count;

        // When active and not locked a fixed number of tabs (one per factor) is available
        if(isLocked() || !isActivated()){
            count = super.getCount();
        } else {
            // Page order must match factors, because getItem indexes that array by position.
            count = factors.length;
        }
        return count;
    }

    @Override
    public Fragment getItem(int position) {
        // Fragments from the base adapter take priority. This class only fills positions the base
        // leaves null. The base pages are in set order: a tab takes the page of its factor's set.
        Fragment fragment = super.getItem(isLocked() ? position : getPosition(factors[position]));

        if (fragment != null) {
            return fragment;
        }
        // position must be below factors.length, which holds while getCount returns
        // factors.length.
        if (!CoreApplication.isFactorSupported(factors[position])) {
            return getNotSupportedFragment();
        }
        return new RegisteredFragment();
    }

    /**
     * This fragment lets the user know that the factor is not supported
     * on this device.
     */
    private Fragment getNotSupportedFragment() {
        Bundle args = new Bundle();
        args.putBoolean("extra.managed", true);
        Fragment fragment = new NotSupportedFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
