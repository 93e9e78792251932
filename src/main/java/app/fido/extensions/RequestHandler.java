package app.fido.extensions;

import app.fido.protocol.UafRequest;

/**
 * A request handler interface.
 */
public interface RequestHandler {
    /**
     * The outcome is reported through the callback, not returned.
     */
    void handle(final UafRequest request, final ResultCallback callback);
}
