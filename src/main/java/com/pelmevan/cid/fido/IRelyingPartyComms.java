package com.pelmevan.cid.fido;

import com.pelmevan.cid.fido.model.AddDeviceRequest;
import com.pelmevan.cid.fido.model.AddDeviceResponse;
import com.pelmevan.cid.fido.model.CancelTransactionResponse;
import com.pelmevan.cid.fido.model.CreateAccount;
import com.pelmevan.cid.fido.model.CreateAccountResponse;
import com.pelmevan.cid.fido.model.CreateAuthRequestResponse;
import com.pelmevan.cid.fido.model.CreateAuthenticator;
import com.pelmevan.cid.fido.model.CreateAuthenticatorResponse;
import com.pelmevan.cid.fido.model.CreateRegRequestResponse;
import com.pelmevan.cid.fido.model.CreateSession;
import com.pelmevan.cid.fido.model.CreateSessionResponse;
import com.pelmevan.cid.fido.model.CreateTransactionAuthRequest;
import com.pelmevan.cid.fido.model.DeleteAccountResponse;
import com.pelmevan.cid.fido.model.FidoAppIdInfo;
import com.pelmevan.cid.fido.model.GetAuthenticatorResponse;
import com.pelmevan.cid.fido.model.GetPendingTransactionResponse;
import com.pelmevan.cid.fido.model.GetPolicyResponse;
import com.pelmevan.cid.fido.model.GetTransHistoryResponse;
import com.pelmevan.cid.fido.model.GetUserPendingTransaction;
import com.pelmevan.cid.fido.model.ListAuthenticatorsResponse;
import com.pelmevan.cid.fido.model.PendingValidationResponse;
import com.pelmevan.cid.fido.model.SubmitFailedAttemptRequest;
import com.pelmevan.cid.fido.model.SubmitOfflineOTPRequest;
import com.pelmevan.cid.fido.model.ValidateSponsorshipRequest;
import com.pelmevan.cid.fido.model.ValidateSponsorshipResponse;
import com.pelmevan.cid.fido.model.ValidateTransactionAuth;
import com.pelmevan.cid.fido.model.ValidateTransactionAuthResponse;

/**
 * Interface containing the service calls made
 * to the associated back-end server.
 */
public interface IRelyingPartyComms {

    /**
     * Request a new Registration request
     *
     * @return The response from the server
     */
    CreateRegRequestResponse createRegRequest();

    /**
     * Request a new Registration plus request
     *
     * @return The response from the server
     */
    CreateRegRequestResponse createRegPlusRequest();

    /**
     * Request a new Authentication request that is used to authenticate the user during login
     *
     * @return The response from the server
     */
    CreateAuthRequestResponse createAuthRequest();


    /**
     * Request a new Authentication request that is used to authenticate the user to login
     *
     * @param authRequestInfo String arrives from push notification.
     * @return The response from the server
     */
    CreateAuthRequestResponse createAuthRequestPush(String authRequestInfo);


    /**
     * Request a new Authentication request that is used to authenticate the user during login
     *
     * @param userid The user ID of the user being authenticated.
     * @return The response from the server
     */
    CreateAuthRequestResponse createAuthRequest(final String userid);

    /**
     * Request a new Authentication request that is used to authenticate the user during Offline OTP Update
     *
     * @param userid The user ID of the user being authenticated.
     * @return The response from the server
     */
    CreateAuthRequestResponse createOOTPUpdateAuthRequest(final String userid);

    /**
     * Submit an Offline OTP request to the server
     *
     * @param ootpUpdateRequest The OOTP update information.
     * @return The response from the server
     */
    CreateAuthRequestResponse submitOfflineOTPRequest(final SubmitOfflineOTPRequest ootpUpdateRequest);

    /**
     * Submit Failed Authentication Data to the server
     *
     * @param failedAuthRequest The information about the failed authentication.
     * @return The response from the server
     */
    CreateAuthRequestResponse submitFailedAuthData(final SubmitFailedAttemptRequest failedAuthRequest);


    /**
     * Request a new Authentication request that is used to authenticate a transaction
     *
     * @param transactionAuthRequestInfo Data structure containing information about the transaction
     *                                   to be authenticated.
     * @return The response from the server
     */
    CreateAuthRequestResponse createTransactionAuthRequest(final CreateTransactionAuthRequest transactionAuthRequestInfo);

    /**
     * Request create a new Authenticator
     *
     * @param createAuthenticatorInfo Details of the Authenticator to register
     * @return The response from the server
     */
    CreateAuthenticatorResponse createAuthenticator(final CreateAuthenticator createAuthenticatorInfo);

    /**
     * Request list of registered Authenticators
     *
     * @return The response from the server
     */
    ListAuthenticatorsResponse listAuthenticators();

    /**
     * Retrieve information for a registered Authenticator
     *
     * @param authenticatorId The registered Authenticator ID
     * @return The response from the server
     */
    GetAuthenticatorResponse getAuthenticator(String authenticatorId);


    /**
     * Unregister an Authenticator
     *
     * @param authenticatorId The registered Authenticator ID
     * @return The response from the server
     */
    String deleteAuthenticator(final String authenticatorId);

    /**
     * Register a User Account
     *
     * @param account The account to create
     * @return The response from the server
     */
    CreateAccountResponse createAccount(final CreateAccount account);

    /**
     * Unregister a User Account
     *
     * @param userid The user ID of the account
     * @return The response from the server
     */
    DeleteAccountResponse deleteAccount(final String userid);

    /**
     * Create a new session
     *
     * @param session Details of the session to create
     * @return The response from the server
     */
    CreateSessionResponse createSession(final CreateSession session);

    /**
     * End a session
     *
     * @param sessionId The ID of the session to end
     */
    void deleteSession(final String sessionId);

    /**
     * Check if the user has a pending validation or not
     *
     * @param userId The user id to check
     * @return The response from the server
     */
    PendingValidationResponse pendingValidation(final String userId);

    /**
     * Validate a registration code
     *
     * @param validateRegContent The sponsorship id
     * @return The response from the server
     */
    ValidateSponsorshipResponse validateRegSponsorCode(final ValidateSponsorshipRequest validateRegContent);


    /**
     * Validate an add device code
     *
     * @param validateAddDeviceContent The add device code
     * @return The response from the server
     */
    AddDeviceResponse validateAddDeviceCode(final AddDeviceRequest validateAddDeviceContent);

    /**
     * Validate the authentication of a transaction
     *
     * @param validateTransactionAuthContent A transaction auth validation request
     * @return The response from the server
     */
    ValidateTransactionAuthResponse validateTransactionAuthRequest(final ValidateTransactionAuth validateTransactionAuthContent);

    /**
     * Validate the OOB authentication of a transaction
     *
     * @param validateTransactionAuthContent A transaction auth validation request
     * @return The response from the server
     */
    ValidateTransactionAuthResponse validateTransactionAuthRequestOOB(final ValidateTransactionAuth validateTransactionAuthContent);

    /**
     * Request a new OOB pending transaction
     *
     * @param transactionId A message containing the pending transaction ID
     * @return The response from the server containing the authentication request
     */
    GetPendingTransactionResponse getFidoPendingTransaction(final String transactionId);

    /**
     * Request a new OOB pending transaction for this user
     *
     * @param getUserPendingTransaction A message containing the username and the optional session ID
     * @return The response from the server containing the authentication request
     */
    GetPendingTransactionResponse getUserFidoPendingTransaction(final GetUserPendingTransaction getUserPendingTransaction);


    /**
     * Request the policy details associated with the policy ID
     *
     * @param policyId A policy ID
     * @return The response from the server containing the policy details
     */
    GetPolicyResponse getPolicy(final String policyId);

    /**
     * Request the transaction history
     *
     * @param txstatus The status of the transactions for which data is requested
     * @return The response from the server containing the transaction details
     */
    GetTransHistoryResponse getTransactionHistory(final String txstatus);

    /**
     * Retrieve the FIDO Client SDK Information from the server
     *
     * @return The response from the server
     */
    FidoAppIdInfo getFidoAppId();


    /**
     * Cancel a transaction
     *
     * @param txId A transaction ID
     * @param deleteRecord A flag indicating whether the record should be deleted or just marked as cancelled
     * @return The response from the server
     */
    CancelTransactionResponse cancelTransaction(final String txId, final boolean deleteRecord);


}
