package com.qualevik.sdk.authenticator.controller;

/**
 * A capture component that belongs to a running operation (instance).
 */
public interface AuthenticationInstance {
    String getInstanceId();
}
