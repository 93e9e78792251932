package com.qualevik.fido.client.sdk.ui;

import android.support.v4.app.Fragment;

import com.qualevik.fido.client.sdk.model.Authenticator;

/**
 * Paged UI: one capture page per authenticator set, each holding the capture fragment of the
 * set's current authenticator. An update replaces the page of the set that moved on to its next
 * authenticator.
 */
public class PagedUIAuthenticators {
    private final Authenticator[][] authenticatorSets;
    private final Fragment[] fragments;
    private final boolean update;

    public PagedUIAuthenticators(Authenticator[][] authenticatorSets, Fragment[] fragments, boolean update) {
        this.authenticatorSets = authenticatorSets;
        this.fragments = fragments;
        this.update = update;
    }

    public boolean isUpdate() {
        return update;
    }

    public Authenticator[][] getAuthenticatorSets() {
        return authenticatorSets;
    }

    /** The capture fragment of a page, null where the set has none. */
    public Fragment getFragment(int position) {
        return fragments[position];
    }
}
