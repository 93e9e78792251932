/*
 * Hands out the single Engine as the IFidoSdk, first giving it the application context when one
 * exists, else the context passed.
 */
package com.qualevik.fido.client.sdk.core;

import android.content.Context;

import com.qualevik.fido.client.sdk.core.engine.Engine;

/**
 * Gives the FIDO client.
 */
public class FidoSdkFactory {

    public static IFidoSdk getFidoSdk(Context context) {
        Engine engine = Engine.getInstance();
        engine.setContext(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return engine;
    }
}
