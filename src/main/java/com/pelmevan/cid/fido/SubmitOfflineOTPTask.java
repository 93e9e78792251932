/*
 * Builds an offline OTP submission from the constructor's arguments, sends it through the
 * relying-party comms object on a background thread, and hands the outcome to one of two callback
 * methods on the UI thread. doInBackground turns a ServerError or CommunicationsException into an
 * error result instead of letting it escape, so both failures reach onPostExecute, which picks the
 * callback by isSuccessful. The request object is filled once at construction and only read after
 * that.
 */
package com.pelmevan.cid.fido;

import android.os.AsyncTask;

import com.pelmevan.cid.fido.exception.CommunicationsException;
import com.pelmevan.cid.fido.exception.ServerError;
import com.pelmevan.cid.fido.model.CreateAuthRequestResponse;
import com.pelmevan.cid.fido.model.SubmitOfflineOTPRequest;

/**
 * Sends an offline OTP with the transaction data it signs to the relying party in the background
 * and reports either the response or the error to the callback on the UI thread.
 */
public class SubmitOfflineOTPTask extends AsyncTask<Void, Void, ServerOperationResult<CreateAuthRequestResponse>> {

    /**
     * Implemented by the caller; onPostExecute calls exactly one of these two methods with either
     * the server response or the error.
     */
    interface SubmitOfflineOTPCallback {
        void onSubmitOfflineOTPComplete(CreateAuthRequestResponse response);
        void onSubmitOfflineOTPFailed(com.pelmevan.cid.fido.model.Error error);
    }

    private final SubmitOfflineOTPCallback callback;
    private final SubmitOfflineOTPRequest request = new SubmitOfflineOTPRequest();

    SubmitOfflineOTPTask(String loginUid, String otp, String transactionData, SubmitOfflineOTPCallback callback) {
        this.callback = callback;
        request.setUserId(loginUid);
        request.setOtp(otp);
        request.setTransactionData(transactionData);
    }

    @Override
    protected ServerOperationResult<CreateAuthRequestResponse> doInBackground(Void... voids) {
        try {
            // Both exception types are unchecked, so these catches are what turn a server or
            // network failure into a result; any other runtime exception is not caught here.
            return new ServerOperationResult<>(CoreApplication.getRelyingPartyComms().submitOfflineOTPRequest(request));
        } catch (ServerError e) {
            return new ServerOperationResult<>(e.getError());
        } catch (CommunicationsException e) {
            return new ServerOperationResult<>(e.getError());
        }
    }

    @Override
    protected void onPostExecute(ServerOperationResult<CreateAuthRequestResponse> result) {
        if (result.isSuccessful()) {
            callback.onSubmitOfflineOTPComplete(result.getResponse());
        } else {
            callback.onSubmitOfflineOTPFailed(result.getError());
        }
    }
}
