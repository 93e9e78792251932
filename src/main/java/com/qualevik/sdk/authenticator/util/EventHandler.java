/*
 * A single process-wide instance fans each sent event out to every registered listener. Each call
 * is posted separately to the main looper. Listeners must be removed explicitly, or the list keeps
 * them.
 */
package com.qualevik.sdk.authenticator.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's event bus: e.g. "CancelSdkUi" asks open SDK screens to close. Listeners are called on
 * the main thread.
 */
public class EventHandler {

    public interface EventListener {
        void onEvent(String event, Bundle data);
    }

    /**
     * Created lazily by the first getInstance call; the Context argument is never stored or used.
     */
    private static EventHandler instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets listeners add or remove themselves during send without a
     * ConcurrentModificationException. The loop walks a snapshot taken when it began.
     */
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Synchronized so that threads racing on the first call still get one shared instance.
     */
    public static synchronized EventHandler getInstance(Context context) {
        if (instance == null) {
            instance = new EventHandler();
        }
        return instance;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void send(final String event, final Bundle data) {
        // One post per listener registered when send begins. A listener removed before its post
        // runs is still called, and every listener receives the same Bundle object.
        for (final EventListener listener : listeners) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onEvent(event, data);
                }
            });
        }
    }
}
