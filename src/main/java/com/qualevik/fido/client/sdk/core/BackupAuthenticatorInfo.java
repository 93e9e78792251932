package com.qualevik.fido.client.sdk.core;

/**
 * Handed to AuthenticationCallback.onChooseBackupAuthenticator.
 */
public class BackupAuthenticatorInfo {
}
