package app.fido.extensions;

import android.os.Bundle;

/**
 * An extension result callback.
 */
public interface ResultCallback {
    /**
     * Receives the outcome of a RequestHandler.handle call.
     */
    void onSuccess(final Bundle bundle);
    void onFailure(final Exception exception);
}
