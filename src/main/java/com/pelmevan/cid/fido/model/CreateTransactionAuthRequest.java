/*
 * Collects the content and options of a transaction authentication request; every field has only a
 * setter, so callers fill it in and nothing here reads it back.
 */
package com.pelmevan.cid.fido.model;

/**
 * Request for a transaction (step-up) authentication request.
 */
public class CreateTransactionAuthRequest {
    private String transactionContentType;
    private String transactionContent;
    /**
     * stepUpAuth is a primitive boolean, so it is false unless setStepUpAuth(true) is called,
     * while the String fields stay null when their setters are skipped.
     */
    private boolean stepUpAuth;
    private String transactionDescription;
    private String actionCode;
    private String actionContent;

    public void setTransactionContentType(String transactionContentType) {
        this.transactionContentType = transactionContentType;
    }

    public void setTransactionContent(String transactionContent) {
        this.transactionContent = transactionContent;
    }

    public void setStepUpAuth(boolean stepUpAuth) {
        this.stepUpAuth = stepUpAuth;
    }

    public void setTransactionDescription(String transactionDescription) {
        this.transactionDescription = transactionDescription;
    }

    public void setActionCode(String actionCode) {
        this.actionCode = actionCode;
    }

    public void setActionContent(String actionContent) {
        this.actionContent = actionContent;
    }
}
