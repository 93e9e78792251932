/*
 * Turns a choose-authenticator request into a tabbed capture screen with one tab per authenticator
 * group. The callback that does this is created on first request and reused after that. Once the
 * tabs and the pager are wired, the groups are handed back unchanged to the SDK callback.
 */
package com.pelmevan.cid.fido;

import android.support.design.widget.TabLayout;
import android.view.WindowManager;

import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.OOTPGenerationCallback;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.ui.CaptureFragmentPagerAdapter;
import com.qualevik.fido.client.sdk.ui.UIHelper;
import com.qualevik.sdk.authenticator.CaptureFragmentViewPager;

public class MultiAuthenticateTabActivity extends AuthenticateTabActivity {

    public boolean firstTime = true;

    private OOTPGenerationCallback multiAuthCallback;

    @Override
    protected OOTPGenerationCallback getAuthenticationCallback() {
        // The callback is created on the first call only, so every later call returns the same
        // instance.
        if (this.multiAuthCallback == null) {
            this.multiAuthCallback = new MultiAuthenticateTabActivity.MultiAuthCallback();
        }
        return this.multiAuthCallback;
    }

    /**
     * This is an inner class so that it can reach the activity's window, layout and the tabLayout,
     * viewPager and adapter fields.
     */
    protected class MultiAuthCallback extends AuthenticateTabActivity.AuthCallback {

        @Override
        public void chooseAuthenticator(Authenticator[][] orderedGroups, IChooseAuthenticatorCallback callback) {

                if (!isScreenCaptureEnabled()) {
                    // FLAG_SECURE blocks screenshots and previews in the recents screen
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                }
            setContentView(R.layout.activity_authenticate_tab);
            tabLayout = findViewById(R.id.auth_tab_layout);
            viewPager = findViewById(R.id.auth_pager);

            // Each group becomes one tab whose title lists its factors. For example, groups
            // [[passcode], [fingerprint, face]] give two tabs, and the second tab shows two lines.
            for (int pageIndex = 0; pageIndex < orderedGroups.length; pageIndex++) {
                StringBuilder tabTitle = new StringBuilder();
                for (int idx = 0; idx < orderedGroups[pageIndex].length; idx++) {
                    tabTitle.append(UIHelper.getFactor(orderedGroups[pageIndex][idx]).toString());
                    // The newline goes only between entries, so a one-factor group gets a
                    // single-line title with no trailing break.
                    if (idx < orderedGroups[pageIndex].length - 1) {
                        tabTitle.append("\n");
                    }
                }
                TabLayout.Tab tab = tabLayout.newTab();
                tab.setText(tabTitle.toString());
                tabLayout.addTab(tab);
            }

            adapter = new CaptureFragmentPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(adapter);
            // With swiping off, pages change only through code, and the listener added next keeps
            // the selected tab in step with the page.
            viewPager.setSwipingEnabled(false);
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            // The groups are passed back only after the layout, tabs and adapter exist.
            callback.onChooseAuthenticatorComplete(orderedGroups);
        }
    }
}
