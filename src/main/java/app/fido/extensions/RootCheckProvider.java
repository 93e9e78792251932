/*
 * Adds "com.qualevik.sdk.response.healthCheck" to the response bundle when the healthCheck setting
 * is "true"; otherwise returns null.
 */
package app.fido.extensions;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.engine.Engine;
import com.scottyab.rootbeer.RootBeer;

import app.fido.protocol.UafRequest;

/**
 * Implementation of a response bundle provider for root checks.
 */
public class RootCheckProvider implements BundleProvider {

    ExtensionStore extensionStore = ExtensionStoreFactory.create();

    @Override
    public Bundle buildBundle(UafRequest request) {
        String provideTD = this.extensionStore.getExtensionValue("com.qualevik.sdk.healthCheck", "false");
        boolean trustDecision = Boolean.parseBoolean(provideTD);

        Bundle bundle = null;

        if (trustDecision) {
            bundle = new Bundle();
            // "true" when RootBeer finds no root, so true means the device passed the check.
            bundle.putString("com.qualevik.sdk.response.healthCheck", Boolean.toString(!this.isRooted()));
        }

        return bundle;
    }

    public boolean isRooted() {
    	return new RootBeer(Engine.getInstance().getContext()).isRooted();
    }
}
