package com.qualevik.fido.client.sdk.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.qualevik.sdk.authenticator.util.EventHandler;

/**
 * Base of the SDK's screens: closes itself (no result) when the app sends the SDK event
 * "CancelSdkUi", e.g. at logout.
 */
public class BaseUIActivity extends AppCompatActivity implements EventHandler.EventListener {
    public static final String EVENT_CANCEL_SDK_UI = "CancelSdkUi";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventHandler.getInstance(this).addListener(this);
    }

    @Override
    protected void onDestroy() {
        EventHandler.getInstance(this).removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onEvent(String event, Bundle data) {
        if (EVENT_CANCEL_SDK_UI.equals(event)) {
            finish();
        }
    }
}
