package com.qualevik.sdk.authenticator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.qualevik.sdk.authenticator.capture.NotSupportedFragment;
import com.qualevik.sdk.authenticator.controller.AuthenticationInstance;

import java.util.EnumMap;

/**
 * A fragment pager adapter that provides a capture fragment for each factor.
 */
public class CaptureFragmentPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Set to true only by the authentication constructor. It decides whether pages ask for
     * authentication or registration fragments.
     */
    private boolean authenticating = false;
    private boolean locked = false;
    private int lockedPosition;
    private Authenticator.Factor[] factors;
    private Bundle options;
    private String keyType;
    private Authenticator.KeyInfo[] keyInfos;
    private Authenticator.AuthenticatorCallback callback;
    /**
     * Keeps the instance ID per factor, so a page that is created again reuses the instance from
     * its first creation instead of starting a new one.
     */
    private EnumMap<Authenticator.Factor, String> instanceIds = new EnumMap<>(Authenticator.Factor.class);

    /**
     * Creates a fragment pager adapter to support factors for authentication.
     *
     * @param fm                    the fragment manager provide by the hosting activity/fragment.
     * @param factors               the factors for authentication.
     * @param options               options passed to the capture fragments.
     * @param keyInfos an array of {@link Authenticator.KeyInfo} objects that identifies key handles to use for authentication.
     * @param callback              the callback handler
     */
    public CaptureFragmentPagerAdapter(FragmentManager fm, Authenticator.Factor[] factors, Bundle options, Authenticator.KeyInfo[] keyInfos, Authenticator.AuthenticatorCallback callback) {
        // The (String) cast is needed because null would otherwise match both five-argument
        // constructors. keyInfos and authenticating are set only after the delegated constructor
        // returns.
        this(fm, factors, options, (String) null, callback);
        this.keyInfos = keyInfos;
        this.authenticating = true;
    }

    /**
     * Creates a fragment pager adapter to support factors for registration.
     *
     * @param fm       the fragment manager provide by the hosting activity/fragment.
     * @param factors  the factors.
     * @param options  options passed to the capture fragments.
     * @param keyType  the key type.
     * @param callback the callback handler
     */
    public CaptureFragmentPagerAdapter(FragmentManager fm, Authenticator.Factor[] factors, Bundle options, String keyType, Authenticator.AuthenticatorCallback callback) {
        super(fm);

        this.factors = factors;
        this.options = options;
        this.keyType = keyType;
        this.callback = callback;
    }

    /**
     * Used for every page whose authenticator is unavailable or whose fragment creation failed.
     */
    private Fragment createNotSupportedFragment() {
        Bundle args = new Bundle();

        args.putBoolean("extra.managed", true);

        Fragment notSupportedFragment = new NotSupportedFragment();
        notSupportedFragment.setArguments(args);

        return notSupportedFragment;
    }

    /**
     * While locked, exactly one page exists, whatever the length of factors. A null factors array
     * gives zero pages.
     */
    @Override
    public int getCount() {
        if (this.locked) {
            return 1;
        } else {
            if (factors != null) {
                return this.factors.length;
            } else {
                return 0;
            }
        }
    }

    /**
     * While locked, position is ignored and factors[lockedPosition] is shown. lockedPosition must
     * therefore be a valid index into factors.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        if (this.locked) {
            fragment = createAuthenticatorFragment(factors[this.lockedPosition]);
        } else {
            fragment = createAuthenticatorFragment(factors[position]);
        }
        if (fragment != null) {
            return fragment;
        } else {
            return createNotSupportedFragment();
        }
    }

    /**
     * Both fields are assigned before the refresh so that it sees the new lock state and position
     * together.
     */
    public void setLocked(boolean locked, int position) {
        this.locked = locked;
        this.lockedPosition = position;
        this.notifyDataSetChanged();
    }

    /**
     * Pages are made again on a refresh, so that setLocked shows the locked factor's page (a page
     * made again keeps its instance).
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Returns null when the factory has no authenticator for the factor or when fragment creation
     * throws. getItem then substitutes the not-supported fragment.
     */
    private Fragment createAuthenticatorFragment(Authenticator.Factor factor) {
        Fragment fragment = null;
        Authenticator authenticator = AuthenticatorFactory.getAuthenticator(factor);
        if (authenticator != null) {
            try {
                String instanceId = this.instanceIds.get(factor);
                if (this.authenticating) {
                    fragment = authenticator.getAuthenticationFragment(instanceId, keyInfos, options, this.callback);
                } else {
                    fragment = authenticator.getRegistrationFragment(instanceId, keyType, options, this.callback);
                }
                // The ID is recorded only on first creation, and only for fragments implementing
                // AuthenticationInstance. Other fragments keep passing a null ID.
                if (instanceId == null && fragment instanceof AuthenticationInstance) {
                    this.instanceIds.put(factor, ((AuthenticationInstance) fragment).getInstanceId());
                }
            } catch (Exception e) {
                Log.d("DAON", "Exception: " + e.getMessage());
                fragment = null;
            }
        }
        return fragment;
    }
}
