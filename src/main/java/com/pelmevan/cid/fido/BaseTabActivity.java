package com.pelmevan.cid.fido;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.qualevik.fido.client.sdk.core.IUafCancellableClientOperation;

/**
 * Base of the tabbed FIDO screens. It keeps the running FIDO operation, shows a spinner until the
 * FIDO client hands the subclass its authenticators (the subclass then sets its own tab layout), and
 * tells whether screenshots of the capture pages are allowed.
 */
public abstract class BaseTabActivity extends BaseActivity {

    private volatile IUafCancellableClientOperation currentFidoOperation;

    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progress = new ProgressBar(this);
        FrameLayout frame = new FrameLayout(this);
        frame.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(frame);
    }

    public IUafCancellableClientOperation getCurrentFidoOperation() {
        return currentFidoOperation;
    }

    public void setCurrentFidoOperation(IUafCancellableClientOperation currentFidoOperation) {
        this.currentFidoOperation = currentFidoOperation;
    }

    /** Shows or hides the spinner of the waiting screen. */
    public void showProgress(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Whether the settings allow screenshots (pref_screen_capture); if not, the tabs are FLAG_SECURE. */
    protected boolean isScreenCaptureEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_screen_capture", false);
    }
}
