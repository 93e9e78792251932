/*
 * Each interface method is one call(method, path, body, type) with a fixed path under the base
 * URL. call rebuilds the base URL from the settings on every request, so a change of server takes
 * effect on the next call. It writes any body as JSON, reads the answer and decodes it into the
 * requested type. Identifiers put into paths go through segment, and the small bodies are built by
 * object. Every failure ends in serverError or invalidAnswer. The only state kept is the Gson
 * instance.
 */
package com.pelmevan.cid.fido;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.pelmevan.cid.fido.exception.CidFidoError;
import com.pelmevan.cid.fido.exception.CommunicationsException;
import com.pelmevan.cid.fido.exception.ServerError;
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
import com.pelmevan.cid.fido.model.Error;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The REST client of the relying-party server: JSON over HTTP(S) to the server that the settings
 * name (pref_server_url = host and path, pref_server_port, pref_server_secure, written by
 * CoreApplication.setCidServerEnv). The session id of CoreApplication goes with every call in the
 * header X-Session-Id, the current CID profile in X-Cid-Profile (a just sponsored account registers
 * its first authenticator before it has a session). An error answer {"code", "message"} throws
 * ServerError; an I/O failure or an unreadable answer throws CommunicationsException.
 */
public class RelyingPartyComms implements IRelyingPartyComms {

    /** The date form that the server writes and reads. */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * The same 15-second limit applies to connecting and to reading. A timeout is an IOException
     * and comes out as a CommunicationsException.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Dates in request bodies are written in DATE_FORMAT, and dates in answers are parsed with it.
     */
    private final Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();

    @Override
    public CreateRegRequestResponse createRegRequest() {
        // The same endpoint serves both registration kinds; only the plus flag differs from
        // createRegPlusRequest.
        return call("POST", "regRequests", object("plus", false), CreateRegRequestResponse.class);
    }

    @Override
    public CreateRegRequestResponse createRegPlusRequest() {
        return call("POST", "regRequests", object("plus", true), CreateRegRequestResponse.class);
    }

    @Override
    public CreateAuthRequestResponse createAuthRequest() {
        // Sends an empty object {} rather than a null body, so the POST still carries a JSON body
        // and a Content-Type.
        return call("POST", "authRequests", new JsonObject(), CreateAuthRequestResponse.class);
    }

    @Override
    public CreateAuthRequestResponse createAuthRequestPush(String authRequestInfo) {
        // The push variant sends only the transaction href, in transactionHref.
        return call("POST", "authRequests", object("transactionHref", authRequestInfo),
                CreateAuthRequestResponse.class);
    }

    @Override
    public CreateAuthRequestResponse createAuthRequest(final String userid) {
        return call("POST", "authRequests", object("userId", userid), CreateAuthRequestResponse.class);
    }

    @Override
    public CreateAuthRequestResponse createOOTPUpdateAuthRequest(final String userid) {
        // Body becomes {"userId": ..., "purpose": "OOTP_UPDATE"}, sent to the same endpoint as a
        // plain auth request.
        JsonObject body = object("userId", userid);
        body.addProperty("purpose", "OOTP_UPDATE");
        return call("POST", "authRequests", body, CreateAuthRequestResponse.class);
    }

    @Override
    public CreateAuthRequestResponse submitOfflineOTPRequest(final SubmitOfflineOTPRequest ootpUpdateRequest) {
        return call("POST", "offlineOtps", ootpUpdateRequest, CreateAuthRequestResponse.class);
    }

    @Override
    public CreateAuthRequestResponse submitFailedAuthData(final SubmitFailedAttemptRequest failedAuthRequest) {
        return call("POST", "failedAttempts", failedAuthRequest, CreateAuthRequestResponse.class);
    }

    @Override
    public CreateAuthRequestResponse createTransactionAuthRequest(
            final CreateTransactionAuthRequest transactionAuthRequestInfo) {
        return call("POST", "transactionAuthRequests", transactionAuthRequestInfo, CreateAuthRequestResponse.class);
    }

    @Override
    public CreateAuthenticatorResponse createAuthenticator(final CreateAuthenticator createAuthenticatorInfo) {
        return call("POST", "authenticators", createAuthenticatorInfo, CreateAuthenticatorResponse.class);
    }

    @Override
    public ListAuthenticatorsResponse listAuthenticators() {
        // A null body means no output stream and no Content-Type header, as for every GET and
        // DELETE here.
        return call("GET", "authenticators", null, ListAuthenticatorsResponse.class);
    }

    @Override
    public GetAuthenticatorResponse getAuthenticator(String authenticatorId) {
        return call("GET", "authenticators/" + segment(authenticatorId), null, GetAuthenticatorResponse.class);
    }

    @Override
    public String deleteAuthenticator(final String authenticatorId) {
        // Read as a raw JsonObject because only the one field is needed.
        JsonObject answer = call("DELETE", "authenticators/" + segment(authenticatorId), null, JsonObject.class);
        // call returns null on an empty answer, and a missing field is treated the same way: both
        // are reported as an invalid answer instead of returning null.
        if (answer == null || !answer.has("fidoDeregistrationRequest")) {
            throw invalidAnswer(null);
        }
        return answer.get("fidoDeregistrationRequest").getAsString();
    }

    @Override
    public CreateAccountResponse createAccount(final CreateAccount account) {
        return call("POST", "accounts", account, CreateAccountResponse.class);
    }

    @Override
    public DeleteAccountResponse deleteAccount(final String userid) {
        return call("DELETE", "accounts/" + segment(userid), null, DeleteAccountResponse.class);
    }

    @Override
    public CreateSessionResponse createSession(final CreateSession session) {
        return call("POST", "sessions", session, CreateSessionResponse.class);
    }

    @Override
    public void deleteSession(final String sessionId) {
        // The answer is parsed and then dropped; only an error status or an unreadable answer has
        // an effect.
        call("DELETE", "sessions/" + segment(sessionId), null, JsonObject.class);
    }

    @Override
    public PendingValidationResponse pendingValidation(final String userId) {
        return call("GET", "pendingValidations/" + segment(userId), null, PendingValidationResponse.class);
    }

    @Override
    public ValidateSponsorshipResponse validateRegSponsorCode(final ValidateSponsorshipRequest validateRegContent) {
        return call("POST", "sponsorships/validate", validateRegContent, ValidateSponsorshipResponse.class);
    }

    @Override
    public AddDeviceResponse validateAddDeviceCode(final AddDeviceRequest validateAddDeviceContent) {
        return call("POST", "deviceCodes/validate", validateAddDeviceContent, AddDeviceResponse.class);
    }

    @Override
    public ValidateTransactionAuthResponse validateTransactionAuthRequest(
            final ValidateTransactionAuth validateTransactionAuthContent) {
        return call("POST", "authRequests/validate", validateTransactionAuthContent,
                ValidateTransactionAuthResponse.class);
    }

    @Override
    public ValidateTransactionAuthResponse validateTransactionAuthRequestOOB(
            final ValidateTransactionAuth validateTransactionAuthContent) {
        return call("POST", "authRequests/validateOOB", validateTransactionAuthContent,
                ValidateTransactionAuthResponse.class);
    }

    @Override
    public GetPendingTransactionResponse getFidoPendingTransaction(final String transactionId) {
        return call("GET", "pendingTransactions/" + segment(transactionId), null, GetPendingTransactionResponse.class);
    }

    @Override
    public GetPendingTransactionResponse getUserFidoPendingTransaction(
            final GetUserPendingTransaction getUserPendingTransaction) {
        return call("POST", "pendingTransactions/search", getUserPendingTransaction,
                GetPendingTransactionResponse.class);
    }

    @Override
    public GetPolicyResponse getPolicy(final String policyId) {
        return call("GET", "policies/" + segment(policyId), null, GetPolicyResponse.class);
    }

    @Override
    public GetTransHistoryResponse getTransactionHistory(final String txstatus) {
        // The query value is encoded like a path segment, so "A B" is sent as txstatus=A%20B.
        return call("GET", "transactions?txstatus=" + segment(txstatus), null, GetTransHistoryResponse.class);
    }

    @Override
    public FidoAppIdInfo getFidoAppId() {
        return call("GET", "fidoAppId", null, FidoAppIdInfo.class);
    }

    @Override
    public CancelTransactionResponse cancelTransaction(final String txId, final boolean deleteRecord) {
        // The transaction id goes in the path and the deleteRecord flag in the body.
        return call("POST", "authRequests/" + segment(txId) + "/cancel", object("deleteRecord", deleteRecord),
                CancelTransactionResponse.class);
    }

    /**
     * Boolean values become JSON booleans, and any other value is cast to String. Callers may pass
     * only a Boolean, a String or null; any other type throws ClassCastException.
     */
    private static JsonObject object(String name, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof Boolean) {
            o.addProperty(name, (Boolean) value);
        } else {
            o.addProperty(name, (String) value);
        }
        return o;
    }

    /**
     * String.valueOf turns null into the text "null". URLEncoder uses form encoding, so spaces
     * come out as "+", which a path would keep as a literal plus; they are replaced with %20. A
     * literal "+" in the input is already %2B by then. For example, "a b/c" becomes "a%20b%2Fc".
     */
    private static String segment(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server's base URL from the settings, e.g. http://127.0.0.1:8085/cid . */
    private String baseUrl() {
        // The settings are read on every call, so nothing here is cached.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext());
        String server = prefs.getString("pref_server_url", null);
        // A missing or empty value, or one that starts with "null", counts as no server. It throws
        // before any connection is opened.
        if (server == null || server.isEmpty() || server.startsWith("null")) {
            throw new CommunicationsException(new Error(CidFidoError.COMMUNICATION_FAILURE.getCode(),
                    "No relying-party server configured"), null);
        }
        // The default "-1" means no explicit port.
        String port = prefs.getString("pref_server_port", "-1");
        int slash = server.indexOf('/');
        String host = slash < 0 ? server : server.substring(0, slash);
        String path = slash < 0 ? "" : server.substring(slash).replaceAll("/+$", "");
        // An empty or "-1" port is left off the URL, so the scheme's default port applies.
        String portPart = port == null || port.isEmpty() || "-1".equals(port) ? "" : ":" + port;
        return (prefs.getBoolean("pref_server_secure", false) ? "https" : "http") + "://" + host + portPart + path;
    }

    /** One call: the body as JSON, the answer read as type; see the class comment for the errors. */
    private <T> T call(String method, String path, Object body, Class<T> type) {
        HttpURLConnection connection = null;
        try {
            // baseUrl can throw before connection is assigned; the finally block allows for that
            // with its null check.
            connection = (HttpURLConnection) new URL(baseUrl() + "/" + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            // A header is sent only when its value exists, never with an empty value.
            if (CoreApplication.getSessionId() != null) {
                connection.setRequestProperty("X-Session-Id", CoreApplication.getSessionId());
            }
            if (CoreApplication.getCidProfile() != null) {
                connection.setRequestProperty("X-Cid-Profile", CoreApplication.getCidProfile());
            }
            // Only a non-null body switches the connection to output; every GET and DELETE here
            // passes null.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Closing the stream finishes the request body before getResponseCode sends the
                // request and waits for the answer.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Below 400 the answer is read from the input stream, and otherwise from the error
            // stream, which may be null; read turns null into "".
            String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            // Any 4xx or 5xx status becomes an exception built by serverError, whatever its body.
            if (status >= 400) {
                throw serverError(text);
            }
            // An empty or whitespace-only answer gives null. Callers must allow for a null result
            // even on success, as deleteAuthenticator does.
            return text.trim().isEmpty() ? null : gson.fromJson(text, type);
        } catch (IOException e) {
            // Covers connect and read failures, timeouts included; the I/O message is appended to
            // the standard message.
            throw new CommunicationsException(new Error(CidFidoError.COMMUNICATION_FAILURE.getCode(),
                    CidFidoError.COMMUNICATION_FAILURE.getMessage() + ": " + e.getMessage()), e);
        } catch (JsonParseException | IllegalStateException e) {
            // A Gson parse failure and an IllegalStateException raised while decoding are both
            // reported as an invalid server response.
            throw invalidAnswer(e);
        } finally {
            if (connection != null) {
                // Runs on every path, success or throw, so no connection is left open.
                connection.disconnect();
            }
        }
    }

    /**
     * Returns rather than throws, so that call's throw statement stays the single exit. Only a
     * JSON object with a "code" field, such as {"code": ..., "message": "..."}, becomes a
     * ServerError. Unparseable text, a non-object, or empty text (which parses to JsonNull and
     * then fails getAsJsonObject) gives an invalid-answer error instead.
     */
    private RuntimeException serverError(String text) {
        try {
            JsonObject answer = JsonParser.parseString(text).getAsJsonObject();
            if (answer.has("code")) {
                return new ServerError(gson.fromJson(answer, Error.class));
            }
        } catch (RuntimeException e) {
            return invalidAnswer(e);
        }
        return invalidAnswer(null);
    }

    /**
     * Drops any text from the server and keeps only the cause for chaining.
     */
    private static CommunicationsException invalidAnswer(Exception cause) {
        return new CommunicationsException(new Error(CidFidoError.INVALID_SERVER_RESPONSE.getCode(),
                CidFidoError.INVALID_SERVER_RESPONSE.getMessage()), cause);
    }

    private static String read(InputStream in) throws IOException {
        // A null stream, such as an absent error stream, reads as empty text.
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream, which stops the loop; each pass copies
            // only the n bytes actually read.
            for (int n; (n = stream.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
