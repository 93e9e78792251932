package app.fido.extensions;

import android.os.Bundle;

import app.fido.protocol.UafRequest;

/**
 * A bundle provider interface.
 */
public interface BundleProvider {
    /**
     * The providers shown return null when their feature is turned off.
     */
    Bundle buildBundle(final UafRequest request);
}
