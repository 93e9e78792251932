package com.qualevik.fido.client.sdk.core.engine;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Standard UI: the capture fragment of the running operation is shown by the capture host
 * activity (action ACTION_CAPTURE in the app's manifest), which attaches itself when created.
 */
public class CaptureHosting {
    public static final String ACTION_CAPTURE = "com.qualevik.fido.client.sdk.action.CAPTURE";

    private static FragmentActivity host;
    private static Fragment pending;
    private static ClientOperation owner;

    static synchronized void show(Engine engine, ClientOperation operation, Fragment fragment) {
        owner = operation;
        pending = fragment;
        if (host != null) {
            place();
        } else {
            Intent intent = new Intent(ACTION_CAPTURE).setPackage(engine.getContext().getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            engine.getContext().startActivity(intent);
        }
    }

    static synchronized void close(Engine engine, ClientOperation operation) {
        if (owner == operation) {
            owner = null;
            pending = null;
            if (host != null) {
                FragmentActivity activity = host;
                host = null;
                activity.finish();
            }
        }
    }

    private static void place() {
        if (pending != null) {
            host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, pending).commitAllowingStateLoss();
            pending = null;
        }
    }

    /** The host activity was created: it shows the pending capture fragment. */
    public static synchronized void attach(FragmentActivity activity) {
        host = activity;
        if (owner == null) {
            activity.finish();
        } else {
            place();
        }
    }

    /** The host activity goes away; when the user left it during a capture the operation is cancelled. */
    public static synchronized void detach(FragmentActivity activity) {
        if (host == activity) {
            host = null;
            ClientOperation operation = owner;
            // A recreated host (rotation) attaches again; only one the user closed cancels.
            if (operation != null && activity.isFinishing()) {
                operation.cancelAuthenticationUI();
            }
        }
    }
}
