/*
 * Builds a version 1.1 Dereg request for the app id. It lists one entry per key the user holds on
 * the given AAID, taken from the engine's key store when the object is constructed; toString gives
 * the JSON.
 */
package com.qualevik.fido.client.sdk.core;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.core.engine.Engine;
import com.qualevik.fido.client.sdk.model.OperationHeader;
import com.qualevik.fido.client.sdk.model.Version;
import com.qualevik.fido.client.sdk.state.Key;

import java.util.ArrayList;
import java.util.List;

import app.fido.protocol.UafRequest;

/**
 * A UAF DeregistrationRequest, built on the device, for the keys of one user on one authenticator.
 */
public class SingleShotDeregistrationRequest {
    private final UafRequest request = new UafRequest();

    public SingleShotDeregistrationRequest(String appId, String userName, String aaid) {
        request.header = new OperationHeader();
        request.header.upv = new Version(1, 1);
        request.header.op = "Dereg";
        request.header.appID = appId;
        List<UafRequest.DeregisterAuthenticator> list = new ArrayList<UafRequest.DeregisterAuthenticator>();
        // Keys of other AAIDs are skipped. With no matching key the authenticators array is empty,
        // not null.
        for (Key key : Engine.getInstance().getKeys(appId, userName)) {
            if (key.getAaid().equals(aaid)) {
                list.add(new UafRequest.DeregisterAuthenticator(aaid, key.getKeyId()));
            }
        }
        request.authenticators = list.toArray(new UafRequest.DeregisterAuthenticator[list.size()]);
    }

    @Override
    public String toString() {
        // The request is wrapped in a one-element array, the form in which UAF messages are
        // exchanged.
        return new Gson().toJson(new UafRequest[] { request });
    }
}
