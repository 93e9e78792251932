package com.qualevik.fido.client.sdk.ui;

import android.app.Activity;
import android.content.Intent;

/**
 * Base of the SDK's UI helpers: each shows its screen from the app's activity, started for a
 * result with the given request code; the app hands every activity result to
 * processActivityResult.
 */
public abstract class AbstractFidoSdkUI {
    private final Activity activity;
    private final int requestCode;

    public AbstractFidoSdkUI(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    /** True when there is an activity to start the screen from. */
    public boolean isInitialised() {
        return activity != null;
    }

    public Activity getActivity() {
        return activity;
    }

    public int getRequestCode() {
        return requestCode;
    }

    /** Takes the result of the screen this helper started; other request codes are ignored. */
    public abstract void processActivityResult(int requestCode, int resultCode, Intent data);
}
