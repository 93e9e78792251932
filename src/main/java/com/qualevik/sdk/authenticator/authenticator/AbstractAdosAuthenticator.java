package com.qualevik.sdk.authenticator.authenticator;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.authenticator.DynamicAuthenticator;
import com.qualevik.sdk.authenticator.controller.BaseAdosCaptureController;
import com.qualevik.sdk.authenticator.messaging.AuthenticationBroker;

/**
 * Base of the ADoS authenticators: the capture data goes to the server (result bundle
 * "captureData"), which decides. A rejection comes back through onUserAuthenticationFailed and
 * reaches the capture screen, which lets the user try again.
 */
public abstract class AbstractAdosAuthenticator extends AbstractAuthenticator implements DynamicAuthenticator {

    @Override
    public Type getType() {
        return Type.ADOS;
    }

    @Override
    public void initialize(Context pluginContext, Bundle pluginOptions, CaptureFragmentFactory captureFragmentFactory, InitializeCallback callback) {
        try {
            initialize(pluginContext, captureFragmentFactory, pluginOptions);
            callback.onAuthenticatorInitSuccess();
        } catch (Throwable t) {
            callback.onAuthenticatorInitFailure(t);
        }
    }

    /**
     * Hands the server's answer to the capture data of instance instanceId (an ADoS round trip)
     * to its controller and screen, and opens the instance again for the next completion.
     */
    public void onServerData(String instanceId, byte[] answer) {
        AuthenticationBroker.Operation operation = AuthenticationBroker.getInstance().getOperation(instanceId);
        if (operation == null) {
            return;
        }
        operation.finished = false;
        operation.resultBundle.remove("captureData");
        if (operation.controller instanceof BaseAdosCaptureController) {
            ((BaseAdosCaptureController) operation.controller).onServerData(answer);
        }
        if (operation.fragment != null) {
            operation.fragment.notifyServerData(answer);
        }
    }

    /**
     * The server rejected the captured data of the current operation; options carry "errorCode"
     * and "errorMessage".
     */
    public void onUserAuthenticationFailed(Bundle options) throws Exception {
        onUserAuthenticationFailed(null, options);
    }

    public void onUserAuthenticationFailed(String transactionContent, Bundle options) throws Exception {
        AuthenticationBroker.Operation operation = AuthenticationBroker.getInstance().getOperation(getUniqueInstanceId());
        if (operation == null) {
            return;
        }
        int code = options != null ? options.getInt("errorCode", 0) : 0;
        String message = options != null ? options.getString("errorMessage") : null;
        if (operation.fragment != null) {
            // The screen stays open for another try.
            operation.finished = false;
            operation.resultBundle.remove("captureData");
            operation.fragment.notifyServerAuthenticationFailed(code, message);
        } else {
            finishOperation(operation, code != 0 ? code : ERROR_OPERATION_FAILED, message);
        }
    }
}
