/*
 * Background task that reports a failed authentication attempt to the relying-party server. The
 * request is built from a Bundle in the constructor. doInBackground sends it, and onPostExecute
 * passes either the response or the error to the callback on the UI thread.
 */
package com.pelmevan.cid.fido;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.pelmevan.cid.fido.exception.CommunicationsException;
import com.pelmevan.cid.fido.exception.ServerError;
import com.pelmevan.cid.fido.model.CreateAuthRequestResponse;
import com.pelmevan.cid.fido.model.SubmitFailedAttemptRequest;

public class SubmitFailedAttemptTask extends AsyncTask<Void, Void, ServerOperationResult<CreateAuthRequestResponse>> {

    /**
     * Exactly one of these methods is called per task run, chosen by whether the server call
     * succeeded.
     */
    interface SubmitFailedAttemptCallback {
        void onSubmitFailedAttemptComplete(CreateAuthRequestResponse Response);
        void onSubmitFailedAttemptFailed(com.pelmevan.cid.fido.model.Error error);
    }

    private final SubmitFailedAttemptCallback callback;
    private final SubmitFailedAttemptRequest submitFailedAttemptRequest;

    /**
     * The request is built here, so the Bundle is read once at construction and must not be null.
     */
    SubmitFailedAttemptTask(String authReqId, Bundle params, SubmitFailedAttemptCallback callback) {
        this.callback = callback;
        this.submitFailedAttemptRequest = getSubmitFailedAttemptRequest(authReqId, params);
    }

    /**
     * Copies the Bundle values into string fields of the request and attaches the authentication
     * request id.
     */
    protected SubmitFailedAttemptRequest getSubmitFailedAttemptRequest(String authReqId, Bundle params) {
        SubmitFailedAttemptRequest request = new SubmitFailedAttemptRequest();

        request.setEmailAddress(params.getString("userAccount",null));
        // A missing attempt count is left out (null). A missing errorCode is sent as "0" and a
        // missing score as "0.0".
        request.setAttempt(params.containsKey("attempt") ? Integer.toString(params.getInt("attempt")) : null);
        request.setAttemptsRemaining(params.containsKey("attemptsRemaining") ? Integer.toString(params.getInt("attemptsRemaining")) : null);
        request.setGlobalAttempt(params.containsKey("globalAttempt") ? Integer.toString(params.getInt("globalAttempt")) : null);
        request.setLockStatus(params.getString("lockStatus",null));
        // getInt returns the default when the key is missing or holds another type. For example, a
        // Bundle without errorCode sends "0", and a score of 87.5 sends "87.5".
        request.setErrorCode(Integer.toString(params.getInt("errorCode",0)));
        request.setScore(Double.toString(params.getDouble("score",0)));
        request.setUserAuthKeyId(params.getString("userAuthKeyId",null));
        request.setAuthenticationRequestId(authReqId);

        // Logs the whole Bundle at debug level, including the user account value.
        Log.d("CidFidoAuth", "Submit failed attempt request. Auth req ID: " + authReqId +
                ", params: " + params);

        return request;
    }

    @Override
    protected ServerOperationResult<CreateAuthRequestResponse> doInBackground(Void... voids) {
        ServerOperationResult<CreateAuthRequestResponse> result;
        try {
            CreateAuthRequestResponse response =
                    CoreApplication.getRelyingPartyComms().submitFailedAuthData(submitFailedAttemptRequest);
            result = new ServerOperationResult<>(response);
        } catch (ServerError e) {
            result = new ServerOperationResult<>(e.getError());
        } catch (CommunicationsException e) {
            result = new ServerOperationResult<>(e.getError());
        }
        return result;
    }

    @Override
    protected void onPostExecute(ServerOperationResult<CreateAuthRequestResponse> result) {
        // Runs on the UI thread, so the callback can update views directly.
        if (result.isSuccessful()) {
            callback.onSubmitFailedAttemptComplete(result.getResponse());
        } else {
            callback.onSubmitFailedAttemptFailed(result.getError());
        }
    }

}
