package com.qualevik.fido.client.sdk.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.sdk.authenticator.Authenticator.Factor;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The paged UI's pages: page i shows the capture fragment of authenticator set i, while the
 * adapter is activated. Once a set moves on to its next authenticator (an update) the adapter is
 * locked to that set: it then has that one page.
 */
public class CaptureFragmentPagerAdapter extends FragmentPagerAdapter {
    private Authenticator[][] sets;
    private Fragment[] pages;
    private boolean activated;
    private boolean locked;
    private int lockedPosition;
    /** Page ids by fragment, so that a replaced page gets a fragment of its own. */
    private final Map<Fragment, Long> ids = new WeakHashMap<Fragment, Long>();
    private long nextId = 1000;

    public CaptureFragmentPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    public CaptureFragmentPagerAdapter(FragmentManager manager, PagedUIAuthenticators authenticators) {
        super(manager);
        setAuthenticators(authenticators);
    }

    /** The pages of a first delivery: one per authenticator set. */
    public void setAuthenticators(PagedUIAuthenticators authenticators) {
        sets = authenticators.getAuthenticatorSets();
        pages = new Fragment[sets.length];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = authenticators.getFragment(i);
        }
        locked = false;
        notifyDataSetChanged();
    }

    /** An update: the set at position (else the one the update holds) shows its next capture, alone. */
    public void updateAuthenticator(PagedUIAuthenticators authenticators, int position) {
        int page = position;
        for (int i = 0; authenticators.getFragment(page) == null && i < pages.length; i++) {
            page = i;
        }
        if (authenticators.getFragment(page) != null) {
            pages[page] = authenticators.getFragment(page);
            locked = true;
            lockedPosition = page;
            notifyDataSetChanged();
        }
    }

    /** The page of the set whose first authenticator has the factor, or -1. */
    public int getPosition(Factor factor) {
        for (int i = 0; sets != null && i < sets.length; i++) {
            if (UIHelper.getFactor(sets[i][0]) == factor) {
                return i;
            }
        }
        return -1;
    }

    public void activate() {
        activated = true;
        notifyDataSetChanged();
    }

    /** No pages until activated again (e.g. between two registrations). */
    public void deactivate() {
        activated = false;
        locked = false;
        notifyDataSetChanged();
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public int getCount() {
        if (!activated || pages == null) {
            return 0;
        }
        return locked ? 1 : pages.length;
    }

    /** The capture fragment of the page, or null where there is none. */
    @Override
    public Fragment getItem(int position) {
        if (!activated || pages == null) {
            return null;
        }
        if (locked) {
            return position == 0 ? pages[lockedPosition] : null;
        }
        return position >= 0 && position < pages.length ? pages[position] : null;
    }

    @Override
    public long getItemId(int position) {
        Fragment fragment = getItem(position);
        if (fragment == null) {
            return position;
        }
        if (!ids.containsKey(fragment)) {
            ids.put(fragment, nextId++);
        }
        return ids.get(fragment);
    }

    /** A page whose fragment was replaced or dropped is taken off. */
    @Override
    public int getItemPosition(Object object) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i) == object) {
                return i;
            }
        }
        return POSITION_NONE;
    }
}
