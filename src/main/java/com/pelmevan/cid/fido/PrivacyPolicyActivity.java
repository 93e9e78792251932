/*
 * Shows the privacy policy HTML bundled in the app's assets in a WebView. It reports RESULT_OK
 * when the read button is tapped, and RESULT_CANCELED for the cancel button or the Up arrow. The
 * button bar starts hidden and slides into view after a one-second offset. Cookie settings are
 * applied twice: once right after the load is started and again when the page finishes loading.
 * Each time, cookies are accepted but third-party cookies are refused on API 21 and later.
 */
package com.pelmevan.cid.fido;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        // The Up arrow is handled in onOptionsItemSelected, where it counts as a cancel.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable d = getResources().getDrawable(R.drawable.silver_top_1);
        getSupportActionBar().setBackgroundDrawable(d);
        getSupportActionBar().setSubtitle(R.string.app_subtitle);

        final Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        // The 1000 ms start offset delays the slide-up until one second after startAnimation is
        // called at the end of onCreate.
        slideUp.setStartOffset(1000);

        final LinearLayout controls = findViewById(R.id.content_controls);
        // GONE keeps the button bar out of the layout until it is shown and animated at the end of
        // onCreate.
        controls.setVisibility(View.GONE);

        final Button readButton = findViewById(R.id.privacy_read);
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_OK is the only result that signals the policy was read. Every other way
                // out of this screen returns RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }
        });

        final Button cancelButton = findViewById(R.id.privacy_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        final WebView webView = findViewById(R.id.webview_pol);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                CookieManager cookieManager = CookieManager.getInstance();
                // setAcceptThirdPartyCookies exists only from API 21 (Lollipop). Older versions
                // can only switch general cookie acceptance on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager.setAcceptThirdPartyCookies(webView, false);
                    cookieManager.setAcceptCookie(true);
                } else {
                    cookieManager.setAcceptCookie(true);
                }
            }
        });
        webView.setScrollbarFadingEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // This replaces the whole default user agent, so the page sees only this fixed string.
        webView.getSettings().setUserAgentString("AndroidWebView"); // Indicate that Android web view is agent
        // Passing true also clears the disk cache, so the asset is read fresh instead of coming
        // from a cached copy.
        webView.clearCache(true);
        webView.loadUrl("file:///android_asset/privacy.htm");

        // These settings take effect as soon as the load starts, before onPageFinished applies
        // them again.
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, false);
            cookieManager.setAcceptCookie(true);
        } else {
            cookieManager.setAcceptCookie(true);
        }
        controls.setVisibility(View.VISIBLE);
        controls.startAnimation(slideUp);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // Only the home item is handled here. Any other item goes to the superclass.
        switch (itemId) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
