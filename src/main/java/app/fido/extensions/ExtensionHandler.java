/*
 * Contract for handling a UAF request with an error listener, transforming request extensions, and
 * handling the response.
 */
package app.fido.extensions;

import com.qualevik.fido.client.sdk.model.Extension;

import app.fido.protocol.UafRequest;
import app.fido.protocol.UafResponse;

/**
 * An extension handler interface.
 */
public interface ExtensionHandler {
    void handleRequest(final UafRequest request, final ErrorListener listener);
    Extension[] processExtensions(Extension[] requestExtensions);
    void handleResponse(final UafResponse response);
}
