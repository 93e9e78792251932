/*
 * Describes one UAF authenticator as the client reports it in discovery data: its identity,
 * supported algorithm and schemes, protection and display properties. Instances come empty, as a
 * field-by-field copy of another (AuthenticatorReg uses this to add its registered flag), or from
 * a few identity and protection values with the remaining properties set to fixed defaults. After
 * construction, the title is the only property a method can change.
 */
package com.qualevik.fido.client.sdk.model;

import app.fido.tlv.TlvTag;

/**
 * UAF Authenticator description as discovered by the client.
 */
public class Authenticator {
    protected String title;
    protected String aaid;
    protected String description;
    protected Version version;
    /**
     * Starts as UAFV1TLV in the empty and value constructors; the copy constructor replaces it
     * with the source's scheme.
     */
    protected String assertionScheme = "UAFV1TLV";
    protected int authenticationAlgorithm;
    protected int[] attestationTypes;
    protected long userVerification;
    protected int keyProtection;
    protected int matcherProtection;
    protected long attachmentHint;
    protected boolean isSecondFactorOnly;
    protected int tcDisplay;
    protected String tcDisplayContentType;
    protected String icon;
    protected String[] supportedExtensionIDs;

    public Authenticator() {
    }

    /**
     * Copies references only, so the attestation type and extension arrays and the Version object
     * are shared with the source, and changing their contents shows in both.
     */
    public Authenticator(Authenticator other) {
        title = other.title;
        aaid = other.aaid;
        description = other.description;
        version = other.version;
        assertionScheme = other.assertionScheme;
        authenticationAlgorithm = other.authenticationAlgorithm;
        attestationTypes = other.attestationTypes;
        userVerification = other.userVerification;
        keyProtection = other.keyProtection;
        matcherProtection = other.matcherProtection;
        attachmentHint = other.attachmentHint;
        isSecondFactorOnly = other.isSecondFactorOnly;
        tcDisplay = other.tcDisplay;
        tcDisplayContentType = other.tcDisplayContentType;
        icon = other.icon;
        supportedExtensionIDs = other.supportedExtensionIDs;
    }

    public Authenticator(String aaid, String title, String description, int authenticationAlgorithm,
                         long userVerification, int keyProtection, String icon) {
        this.aaid = aaid;
        this.title = title;
        this.description = description;
        // Every authenticator built this way reports version 1.0 and offers only basic surrogate
        // attestation.
        this.version = new Version(1, 0);
        this.authenticationAlgorithm = authenticationAlgorithm;
        this.attestationTypes = new int[] { TlvTag.TAG_ATTESTATION_BASIC_SURROGATE.value };
        this.userVerification = userVerification;
        this.keyProtection = keyProtection;
        // MATCHER_PROTECTION_SOFTWARE, ATTACHMENT_HINT_INTERNAL
        this.matcherProtection = 1;
        this.attachmentHint = 1;
        // TRANSACTION_CONFIRMATION_DISPLAY_ANY, shown by the client UI
        this.tcDisplay = 1;
        // Only plain text is declared for the transaction display.
        this.tcDisplayContentType = "text/plain";
        this.icon = icon;
        // An empty array rather than null, so no extensions are declared.
        this.supportedExtensionIDs = new String[0];
    }

    public String getAaid() {
        return aaid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public int getAuthenticationAlgorithm() {
        return authenticationAlgorithm;
    }

    public String getAssertionScheme() {
        return assertionScheme;
    }

    /**
     * Returns the array itself, so a caller writing into it changes this authenticator.
     */
    public int[] getAttestationTypes() {
        return attestationTypes;
    }

    public long getUserVerification() {
        return userVerification;
    }

    public int getKeyProtection() {
        return keyProtection;
    }

    public int getMatcherProtection() {
        return matcherProtection;
    }

    public long getAttachmentHint() {
        return attachmentHint;
    }

    public int getTcDisplay() {
        return tcDisplay;
    }

    public String getTcDisplayContentType() {
        return tcDisplayContentType;
    }

    public Version getVersion() {
        return version;
    }

    public String getIcon() {
        return icon;
    }
}
