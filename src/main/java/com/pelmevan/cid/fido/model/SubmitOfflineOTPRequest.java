package com.pelmevan.cid.fido.model;

/**
 * An offline OTP with its transaction data, for a user.
 */
public class SubmitOfflineOTPRequest {
    private String userId;
    private String otp;
    private String transactionData;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public void setTransactionData(String transactionData) {
        this.transactionData = transactionData;
    }
}
