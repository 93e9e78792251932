package com.qualevik.sdk.authenticator.util;

import android.os.Bundle;
import android.os.SystemClock;

/**
 * Times a step and writes the milliseconds into an info Bundle under its key.
 */
public class StopWatch {
    private final String infoKey;
    private long startTime;

    public StopWatch(String infoKey) {
        this.infoKey = infoKey;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public long stop(Bundle infoExtensions) {
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        if (infoExtensions != null) {
            infoExtensions.putLong(infoKey, elapsed);
        }
        return elapsed;
    }
}
