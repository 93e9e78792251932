/*
 * Shows or hides one centred ProgressBar laid over an activity's content view. Both calls go
 * through runOnUiThread: it runs the code at once on the UI thread, or otherwise posts it, so the
 * calls may come from any thread. The spinner is found again only by its view tag.
 */
package com.qualevik.sdk.authenticator.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A spinner laid over an activity's content while the SDK works.
 */
public class BusyIndicator {
    /**
     * The view tag that marks the spinner, so that setNotBusy and repeated setBusy calls can find
     * it.
     */
    private static final String TAG = "com.qualevik.sdk.busy";

    public static void setBusy(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup content = activity.findViewById(android.R.id.content);
                // Keeps at most one spinner per content view: a second setBusy does nothing. A
                // missing content view is skipped quietly.
                if (content == null || content.findViewWithTag(TAG) != null) {
                    return;
                }
                ProgressBar progressBar = new ProgressBar(activity);
                progressBar.setTag(TAG);
                // The content view is a FrameLayout, so these params centre the spinner over
                // whatever the activity shows.
                content.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
        });
    }

    public static void setNotBusy(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup content = activity.findViewById(android.R.id.content);
                // When there is no spinner, or no content view, nothing happens, so setNotBusy may
                // be called any number of times.
                View progressBar = content != null ? content.findViewWithTag(TAG) : null;
                if (progressBar != null) {
                    content.removeView(progressBar);
                }
            }
        });
    }
}
