/*
 * Stand-in for the relying-party server (not the real sign-in service): its state, in memory, and
 * every call of the app's IRelyingPartyComms plus the operator's calls. Error codes are those of the
 * app's exception.CidFidoError; UAF status codes are those of the FIDO UAF 1.1 specs.
 */
package rpstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class RelyingParty {

    static final int EXPIRED_SESSION = -4, UNKNOWN_SESSION = -5, INVALID_REQUEST = 100, ACCOUNT_NOT_FOUND = 200,
            ACCOUNT_ALREADY_EXISTS = 201, INVALID_CODE = 202, AUTHENTICATOR_NOT_FOUND = 210, REVOKED = 211,
            REQUEST_NOT_FOUND = 220, TRANSACTION_NOT_FOUND = 221, POLICY_NOT_FOUND = 230,
            AUTH_COMPLETE_ACCOUNT_NOT_FOUND = 270, MISSING_REQUIRED_AUTHENTICATOR = 279;

    static final long MINUTE = 60_000L;

    /** Second path segments that name a call rather than an object. */
    static final Set<String> NAMED = Set.of("search", "validate", "validateOOB", "sponsor", "transaction");

    /** An error answer: HTTP status and the body {"code", "message"}. */
    static final class ApiError extends Exception {
        final int http, code;

        ApiError(int http, int code, String message) {
            super(message);
            this.http = http;
            this.code = code;
        }
    }

    static final class Account {
        String profile, loginId, envId, status = "SPONSORED";
        int userConfig;
        Date lastLoggedIn;
        long enrolUntil;
        int failedAttempts;
    }

    static final class Code {
        String code, profile;
        long expires;
        boolean used;
    }

    static final class Registration {
        String id, profile, aaid, keyId, status = "ACTIVE";
        PublicKey key;
        long signCounter;
        Date created = new Date(), lastUsed;
    }

    static final class Session {
        String id, profile;
        long lastUse;
    }

    static final class Transaction {
        String id, hrefId, profile, description, status = "PENDING", actionCode, authRequestId;
        byte[] content;
        String contentType = "text/plain";
        Date created = new Date();
        long expires = Long.MAX_VALUE;
        boolean outOfBand;
    }

    static final class Request {
        String id, op, profile, challenge, status = "PENDING", purpose;
        Transaction tx;
        long expires;
        int failedAttempts;
        String lockStatus;
        final Set<String> adosMatched = new LinkedHashSet<>();
        final Map<String, Object> srp = new HashMap<>();
    }

    /** The AAIDs the policies accept: the app's vendor range D409#XXYY (see stubs/server/UAF.md). */
    static final Set<String> KNOWN_AAIDS = new LinkedHashSet<>();

    static {
        for (int factor = 1; factor <= 12; factor++) {
            for (int type = 1; type <= 3; type++) {
                KNOWN_AAIDS.add(String.format("D409#%02d%02d", factor, type));
            }
        }
    }

    final String rpUrl, appId;
    final String icon = placeholderIcon();
    final SecureRandom random = new SecureRandom();
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Code> sponsorships = new HashMap<>(), deviceCodes = new HashMap<>();
    final Map<String, Registration> registrations = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Transaction> transactions = new LinkedHashMap<>();
    final Map<String, Request> requests = new HashMap<>();
    final Ados ados = new Ados();

    RelyingParty(String rpUrl) {
        this.rpUrl = rpUrl;
        this.appId = rpUrl + "/uaf/facets";
    }

    // ---------------------------------------------------------------- helpers

    String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Uaf.b64url(b);
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    static String str(JsonObject body, String name) {
        return body != null && body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : null;
    }

    static String need(JsonObject body, String name) throws ApiError {
        String v = str(body, name);
        if (v == null || v.isEmpty()) {
            throw new ApiError(400, INVALID_REQUEST, "Missing " + name);
        }
        return v;
    }

    Session session(String sessionId) throws ApiError {
        Session s = sessionId == null ? null : sessions.get(sessionId);
        if (s == null) {
            throw new ApiError(401, UNKNOWN_SESSION, "Unknown session identifier");
        }
        if (System.currentTimeMillis() - s.lastUse > 30 * MINUTE) {
            sessions.remove(sessionId);
            throw new ApiError(401, EXPIRED_SESSION, "The session has expired");
        }
        s.lastUse = System.currentTimeMillis();
        return s;
    }

    Account account(String profile) throws ApiError {
        Account a = profile == null ? null : accounts.get(profile);
        if (a == null || "DELETED".equals(a.status)) {
            throw new ApiError(404, ACCOUNT_NOT_FOUND, "Account not found");
        }
        return a;
    }

    Request request(String id, String op) throws ApiError {
        Request q = id == null ? null : requests.get(id);
        if (q == null || !op.equals(q.op)) {
            throw new ApiError(404, REQUEST_NOT_FOUND, "Request not found");
        }
        if (!"PENDING".equals(q.status) || System.currentTimeMillis() > q.expires) {
            throw new ApiError(410, REQUEST_NOT_FOUND, "The request is no longer pending");
        }
        return q;
    }

    List<Registration> active(String profile) {
        List<Registration> out = new ArrayList<>();
        for (Registration r : registrations.values()) {
            if (r.profile.equals(profile) && "ACTIVE".equals(r.status)) {
                out.add(r);
            }
        }
        return out;
    }

    /** Deleted keys are found too: using one is answered as revoked (or account not found). */
    Registration byKey(String aaid, String keyId) {
        for (Registration r : registrations.values()) {
            if (r.aaid.equals(aaid) && r.keyId.equals(keyId)) {
                return r;
            }
        }
        return null;
    }

    Transaction transaction(String idOrHref) {
        for (Transaction t : transactions.values()) {
            if (t.id.equals(idOrHref) || idOrHref.equals(t.hrefId)) {
                if ("PENDING".equals(t.status) && System.currentTimeMillis() > t.expires) {
                    t.status = "EXPIRED";
                }
                return t;
            }
        }
        return null;
    }

    static String enc(String v) {
        return URLEncoder.encode(v == null ? "" : v, StandardCharsets.UTF_8);
    }

    static String placeholderIcon() {
        try {
            BufferedImage img = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
            for (int x = 0; x < 24; x++) {
                for (int y = 0; y < 24; y++) {
                    img.setRGB(x, y, 0xFFFFFFFF);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- UAF requests

    Request newRequest(String op, String profile) {
        Request q = new Request();
        q.id = UUID.randomUUID().toString();
        q.op = op;
        q.profile = profile;
        q.challenge = token(32);
        q.expires = System.currentTimeMillis() + 5 * MINUTE;
        requests.put(q.id, q);
        return q;
    }

    JsonObject policy(boolean authentication, String profile) {
        JsonArray accepted = new JsonArray();
        List<Registration> keys = profile == null ? new ArrayList<>() : active(profile);
        if (authentication && !keys.isEmpty()) {
            for (Registration r : keys) {
                JsonArray set = new JsonArray();
                set.add(Uaf.criteria(List.of(r.aaid), r.keyId));
                accepted.add(set);
            }
        } else {
            JsonArray set = new JsonArray();
            set.add(Uaf.criteria(KNOWN_AAIDS, null));
            accepted.add(set);
        }
        JsonObject policy = new JsonObject();
        policy.add("accepted", accepted);
        if (!authentication && !keys.isEmpty()) {
            JsonArray disallowed = new JsonArray();
            for (Registration r : keys) {
                disallowed.add(Uaf.criteria(List.of(r.aaid), r.keyId));
            }
            policy.add("disallowed", disallowed);
        }
        return policy;
    }

    String registrationMessage(Request q) {
        JsonObject m = new JsonObject();
        m.add("header", Uaf.header("Reg", appId, q.id));
        m.addProperty("challenge", q.challenge);
        m.addProperty("username", q.profile);
        m.add("policy", policy(false, q.profile));
        JsonArray a = new JsonArray();
        a.add(m);
        return a.toString();
    }

    String authenticationMessage(Request q) {
        JsonObject m = new JsonObject();
        m.add("header", Uaf.header("Auth", appId, q.id));
        m.addProperty("challenge", q.challenge);
        if (q.tx != null) {
            JsonObject t = new JsonObject();
            t.addProperty("contentType", q.tx.contentType);
            t.addProperty("content", Uaf.b64url(q.tx.content));
            JsonArray ts = new JsonArray();
            ts.add(t);
            m.add("transaction", ts);
        }
        m.add("policy", policy(true, q.profile));
        JsonArray a = new JsonArray();
        a.add(m);
        return a.toString();
    }

    String deregistrationMessage(Registration r) {
        JsonObject m = new JsonObject();
        m.add("header", Uaf.header("Dereg", appId, null));
        JsonObject auth = new JsonObject();
        auth.addProperty("aaid", r.aaid);
        auth.addProperty("keyID", r.keyId);
        JsonArray auths = new JsonArray();
        auths.add(auth);
        m.add("authenticators", auths);
        JsonArray a = new JsonArray();
        a.add(m);
        return a.toString();
    }

    Map<String, Object> authRequestAnswer(Request q) {
        return map("authenticationRequestId", q.id, "fidoAuthenticationRequest", authenticationMessage(q),
                "authRequestStatus", q.status);
    }

    /** Checks an authentication response for q; UAF failures come back as Uaf.Failure. */
    Registration verifyAuthentication(Request q, String response) throws Uaf.Failure, ApiError {
        q.status = "FAILED";
        if (q.tx != null) {
            q.tx.status = "FAILED";
        }
        byte[][] fc = new byte[1][];
        byte[] tlv = Uaf.checkCommon(Uaf.message(response), "Auth", appId, q.id, q.challenge, fc);
        String[] handle = Uaf.authKeyHandle(tlv);
        Registration r = byKey(handle[0], handle[1]);
        if (r == null || (q.profile != null && !q.profile.equals(r.profile))) {
            throw new Uaf.Failure(KNOWN_AAIDS.contains(handle[0]) ? Uaf.UNKNOWN_KEYID : Uaf.UNKNOWN_AAID,
                    "Unknown authenticator key");
        }
        Account a = accounts.get(r.profile);
        if (a == null || "DELETED".equals(a.status)) {
            throw new ApiError(404, AUTH_COMPLETE_ACCOUNT_NOT_FOUND,
                    "Authentication complete but the account was not found");
        }
        if (!"ACTIVE".equals(r.status)) {
            throw new ApiError(403, REVOKED, "The authenticator has been revoked");
        }
        if (ados.kept(r.profile, r.aaid) && !q.adosMatched.contains(r.aaid)) {
            throw new Uaf.Failure(Uaf.UNAUTHORIZED, "The server-side match of this authenticator is missing");
        }
        r.signCounter = Uaf.verifyAuthentication(tlv, fc[0], q.tx == null ? null : q.tx.content, r.key, r.signCounter);
        r.lastUsed = new Date();
        q.status = "COMPLETED";
        if (q.tx != null) {
            q.tx.status = "SUCCESSFUL";
        }
        return r;
    }

    Map<String, Object> info(Registration r) {
        return map("id", r.id, "aaid", r.aaid, "name", "Authenticator " + r.aaid, "status", r.status,
                "created", r.created, "lastUsed", r.lastUsed, "icon", icon, "deviceCorrelationId", "",
                "fidoDeregistrationRequest", deregistrationMessage(r));
    }

    // ---------------------------------------------------------------- the calls

    Object handle(String method, String[] path, Map<String, String> query, JsonObject body, String sessionId,
                  String profileHeader) throws ApiError {
        String route = method + " " + path[0] + (path.length > 1 ? "/" + (NAMED.contains(path[1]) ? path[1] : "*") : "")
                + (path.length > 2 ? "/" + path[2] : "");
        String arg = path.length > 1 ? path[1] : null;
        switch (route) {
            case "POST regRequests":
                return createRegRequest(body, sessionId, profileHeader);
            case "POST authenticators":
                return createAuthenticator(body);
            case "GET authenticators": {
                String profile = session(sessionId).profile;
                List<Map<String, Object>> list = new ArrayList<>();
                for (Registration r : registrations.values()) {
                    if (r.profile.equals(profile) && !"DELETED".equals(r.status)) {
                        list.add(info(r));
                    }
                }
                return map("authenticatorInfoList", list);
            }
            case "GET authenticators/*":
                return map("authenticatorInfo", info(owned(arg, sessionId)));
            case "DELETE authenticators/*": {
                Registration r = owned(arg, sessionId);
                r.status = "DELETED";
                return map("fidoDeregistrationRequest", deregistrationMessage(r));
            }
            case "POST authRequests":
                return createAuthRequest(body);
            case "POST transactionAuthRequests":
                return createTransactionAuthRequest(body, session(sessionId));
            case "POST authRequests/validate":
                return validateTransaction(body, session(sessionId));
            case "POST authRequests/validateOOB":
                return validateTransaction(body, null);
            case "POST authRequests/*/cancel":
                return cancel(arg, body != null && body.has("deleteRecord") && body.get("deleteRecord").getAsBoolean());
            case "POST failedAttempts":
                return failedAttempt(body);
            case "POST offlineOtps":
                return offlineOtp(body);
            case "POST sessions":
                return createSession(body);
            case "DELETE sessions/*":
                session(arg);
                sessions.remove(arg);
                return map();
            case "POST accounts":
                return createAccount(body);
            case "DELETE accounts/*":
                return deleteAccount(arg, session(sessionId));
            case "POST sponsorships/validate":
                return validateSponsorship(body);
            case "POST deviceCodes/validate":
                return validateDeviceCode(body);
            case "GET pendingValidations/*":
                return pendingValidation(arg);
            case "GET pendingTransactions/*": {
                Transaction t = transaction(arg);
                if (t == null || !t.outOfBand) {
                    throw new ApiError(404, TRANSACTION_NOT_FOUND, "Transaction not found");
                }
                return pending(t);
            }
            case "POST pendingTransactions/search":
                return userPending(body);
            case "GET policies/*":
                return getPolicy(arg, sessionId);
            case "GET transactions":
                return history(session(sessionId), query.get("txstatus"));
            case "GET fidoAppId":
                return map("fidoAppId", appId);
            case "POST operator/sponsor":
                return sponsor(need(body, "loginId"), str(body, "envId"));
            case "POST operator/transaction":
                return putTransaction(need(body, "userId"), need(body, "description"));
            default:
                throw new ApiError(404, INVALID_REQUEST, "No such call: " + method + " " + String.join("/", path));
        }
    }

    Object createRegRequest(JsonObject body, String sessionId, String profileHeader) throws ApiError {
        boolean plus = body != null && body.has("plus") && body.get("plus").getAsBoolean();
        Account a;
        Account granted = profileHeader == null ? null : accounts.get(profileHeader);
        if (!plus && granted != null && granted.enrolUntil > System.currentTimeMillis()) {
            a = granted;
        } else {
            a = account(session(sessionId).profile);
        }
        Request q = newRequest("Reg", a.profile);
        q.purpose = plus ? "regPlus" : "reg";
        return map("registrationRequestId", q.id, "fidoRegistrationRequest", registrationMessage(q));
    }

    Object createAuthenticator(JsonObject body) throws ApiError {
        Request q = request(need(body, "registrationChallengeId"), "Reg");
        String response = need(body, "fidoReqistrationResponse");
        int code = Uaf.OK;
        String message = "OK";
        String confirmation = response;
        if (Ados.isAdosData(response)) {
            Object[] answer = ados.handle(q, response);
            return map("fidoRegistrationConfirmation", answer[0], "fidoResponseCode", answer[1],
                    "fidoResponseMsg", answer[2]);
        }
        q.status = "FAILED";
        try {
            byte[][] fc = new byte[1][];
            byte[] tlv = Uaf.checkCommon(Uaf.message(response), "Reg", appId, q.id, q.challenge, fc);
            Uaf.Result res = Uaf.verifyRegistration(tlv, fc[0], KNOWN_AAIDS);
            if (byKey(res.aaid, res.keyId) != null) {
                throw new Uaf.Failure(Uaf.BAD_REQUEST, "The key is already registered");
            }
            Registration r = new Registration();
            r.id = UUID.randomUUID().toString();
            r.profile = q.profile;
            r.aaid = res.aaid;
            r.keyId = res.keyId;
            r.key = res.key;
            r.signCounter = res.signCounter;
            registrations.put(r.id, r);
            Account a = account(q.profile);
            a.status = "ACTIVE";
            a.enrolUntil = 0;
            q.status = "COMPLETED";
        } catch (Uaf.Failure f) {
            code = f.status;
            message = f.getMessage();
        }
        return map("fidoRegistrationConfirmation", confirmation, "fidoResponseCode", code, "fidoResponseMsg", message);
    }

    Registration owned(String id, String sessionId) throws ApiError {
        Session s = session(sessionId);
        Registration r = id == null ? null : registrations.get(id);
        if (r == null || !r.profile.equals(s.profile) || "DELETED".equals(r.status)) {
            throw new ApiError(404, AUTHENTICATOR_NOT_FOUND, "Authenticator not found");
        }
        return r;
    }

    Object createAuthRequest(JsonObject body) throws ApiError {
        String href = str(body, "transactionHref");
        if (href != null) {
            Transaction t = transaction(href);
            if (t == null || !t.outOfBand) {
                throw new ApiError(404, TRANSACTION_NOT_FOUND, "Transaction not found");
            }
            if (!"PENDING".equals(t.status)) {
                return map("authRequestStatus", t.status);
            }
            Request q = newRequest("Auth", t.profile);
            q.tx = t;
            t.authRequestId = q.id;
            return authRequestAnswer(q);
        }
        String user = str(body, "userId");
        Request q = newRequest("Auth", user == null ? null : account(user).profile);
        q.purpose = str(body, "purpose");
        return authRequestAnswer(q);
    }

    Object createTransactionAuthRequest(JsonObject body, Session s) throws ApiError {
        if (active(s.profile).isEmpty()) {
            throw new ApiError(400, MISSING_REQUIRED_AUTHENTICATOR, "No registered authenticator can confirm it");
        }
        Transaction t = new Transaction();
        t.id = UUID.randomUUID().toString();
        t.profile = s.profile;
        t.description = str(body, "transactionDescription");
        t.actionCode = str(body, "actionCode");
        String content = str(body, "transactionContent");
        if (content != null) {
            t.content = content.getBytes(StandardCharsets.UTF_8);
            if (str(body, "transactionContentType") != null) {
                t.contentType = str(body, "transactionContentType");
            }
        } else {
            t.content = (t.description == null ? "" : t.description).getBytes(StandardCharsets.UTF_8);
        }
        transactions.put(t.id, t);
        Request q = newRequest("Auth", s.profile);
        q.tx = t;
        t.authRequestId = q.id;
        return authRequestAnswer(q);
    }

    Object validateTransaction(JsonObject body, Session s) throws ApiError {
        Request q = request(need(body, "authenticationRequestId"), "Auth");
        if (q.tx == null || q.tx.outOfBand == (s != null) || (s != null && !s.profile.equals(q.profile))) {
            throw new ApiError(404, REQUEST_NOT_FOUND, "No such transaction request");
        }
        String response = need(body, "fidoAuthenticationResponse");
        if (Ados.isAdosData(response)) {
            Object[] answer = ados.handle(q, response);
            return map("fidoAuthenticationResponse", answer[0], "fidoResponseCode", answer[1],
                    "fidoResponseMsg", answer[2]);
        }
        String action = null;
        try {
            verifyAuthentication(q, response);
            if ("AUTH_NEWDEVICECODE".equals(q.tx.actionCode)) {
                Code c = newCode(deviceCodes, q.profile, 10 * MINUTE);
                action = new com.google.gson.Gson().toJson(map("deviceToken", c.code,
                        "expiryDate", RpServer.DATE_FORMAT.format(new Date(c.expires))));
            }
            return map("fidoAuthenticationResponse", response, "fidoResponseCode", Uaf.OK, "fidoResponseMsg", "OK",
                    "actionResponseContent", action);
        } catch (Uaf.Failure f) {
            return map("fidoAuthenticationResponse", response, "fidoResponseCode", f.status,
                    "fidoResponseMsg", f.getMessage());
        }
    }

    Object createSession(JsonObject body) throws ApiError {
        Request q = request(need(body, "authenticationRequestId"), "Auth");
        if (q.tx != null) {
            throw new ApiError(404, REQUEST_NOT_FOUND, "Not a login request");
        }
        String response = need(body, "fidoAuthenticationResponse");
        if (Ados.isAdosData(response)) {
            Object[] answer = ados.handle(q, response);
            return map("fidoAuthenticationResponse", answer[0], "fidoResponseCode", answer[1],
                    "fidoResponseMsg", answer[2]);
        }
        try {
            Registration r = verifyAuthentication(q, response);
            Account a = accounts.get(r.profile);
            Session s = new Session();
            s.id = token(24);
            s.profile = r.profile;
            s.lastUse = System.currentTimeMillis();
            sessions.put(s.id, s);
            Date previous = a.lastLoggedIn;
            a.lastLoggedIn = new Date();
            return map("sessionId", s.id, "userConfig", a.userConfig, "loggedInWith", r.aaid, "lastLoggedIn", previous,
                    "fidoAuthenticationResponse", response, "fidoResponseCode", Uaf.OK, "fidoResponseMsg", "OK");
        } catch (Uaf.Failure f) {
            return map("fidoAuthenticationResponse", response, "fidoResponseCode", f.status,
                    "fidoResponseMsg", f.getMessage());
        }
    }

    Object cancel(String id, boolean fraud) throws ApiError {
        Request q = id == null ? null : requests.get(id);
        if (q == null) {
            throw new ApiError(404, REQUEST_NOT_FOUND, "Request not found");
        }
        if ("PENDING".equals(q.status)) {
            q.status = fraud ? "FRAUD" : "CANCELLED";
            if (q.tx != null && "PENDING".equals(q.tx.status)) {
                q.tx.status = q.status;
            }
        }
        return map("status", q.tx != null ? q.tx.status : q.status);
    }

    Object failedAttempt(JsonObject body) throws ApiError {
        Request q = requests.get(need(body, "authenticationRequestId"));
        if (q == null) {
            throw new ApiError(404, REQUEST_NOT_FOUND, "Request not found");
        }
        q.failedAttempts++;
        q.lockStatus = str(body, "lockStatus");
        Account a = q.profile == null ? null : accounts.get(q.profile);
        if (a != null) {
            a.failedAttempts++;
        }
        return map("authenticationRequestId", q.id, "authRequestStatus", q.status);
    }

    Object offlineOtp(JsonObject body) throws ApiError {
        Account a = account(need(body, "userId"));
        String otp = need(body, "otp");
        Transaction t = new Transaction();
        t.id = UUID.randomUUID().toString();
        t.profile = a.profile;
        String data = str(body, "transactionData");
        t.description = "Offline OTP " + otp + (data == null ? "" : " " + data);
        t.status = "SUBMITTED";
        transactions.put(t.id, t);
        return map("authRequestStatus", t.status);
    }

    Code newCode(Map<String, Code> store, String profile, long life) {
        Code c = new Code();
        c.code = String.format("%08d", random.nextInt(100_000_000));
        c.profile = profile;
        c.expires = System.currentTimeMillis() + life;
        store.put(c.code, c);
        return c;
    }

    Code code(Map<String, Code> store, String value, String profile) throws ApiError {
        Code c = value == null ? null : store.get(value);
        if (c == null || c.used || System.currentTimeMillis() > c.expires
                || (profile != null && !profile.isEmpty() && !profile.equals(c.profile)
                && !profile.equals(accounts.get(c.profile).loginId))) {
            throw new ApiError(400, INVALID_CODE, "Invalid or expired code");
        }
        return c;
    }

    Object validateSponsorship(JsonObject body) throws ApiError {
        Code c = code(sponsorships, need(body, "sponsorCode"), str(body, "sponsoredLoginId"));
        Account a = accounts.get(c.profile);
        return map("loginId", a.loginId, "cidProfile", a.profile, "sponsorshipEnvID", a.envId);
    }

    Object createAccount(JsonObject body) throws ApiError {
        Code c = code(sponsorships, need(body, "sponsorshipToken"), need(body, "loginId"));
        c.used = true;
        Account a = accounts.get(c.profile);
        a.enrolUntil = System.currentTimeMillis() + 15 * MINUTE;
        return map("cidProfile", a.profile);
    }

    Object validateDeviceCode(JsonObject body) throws ApiError {
        Code c = code(deviceCodes, need(body, "deviceCode"), str(body, "cidProfile"));
        c.used = true;
        Account a = account(c.profile);
        a.enrolUntil = System.currentTimeMillis() + 15 * MINUTE;
        return map("loginId", a.loginId);
    }

    Object deleteAccount(String profile, Session s) throws ApiError {
        Account a = account(profile);
        if (!a.profile.equals(s.profile)) {
            throw new ApiError(403, ACCOUNT_NOT_FOUND, "Not the session's account");
        }
        a.status = "DELETED";
        for (Registration r : registrations.values()) {
            if (r.profile.equals(a.profile)) {
                r.status = "DELETED";
            }
        }
        sessions.values().removeIf(x -> x.profile.equals(a.profile));
        return map("status", a.status);
    }

    Object pendingValidation(String id) {
        Transaction t = transaction(id);
        boolean valid = t != null ? t.outOfBand && "PENDING".equals(t.status) : firstPending(id) != null;
        return map("status", valid ? "Valid" : "Invalid");
    }

    Transaction firstPending(String profile) {
        for (Transaction t : transactions.values()) {
            if (t.outOfBand && t.profile.equals(profile) && "PENDING".equals(transaction(t.id).status)) {
                return t;
            }
        }
        return null;
    }

    static Map<String, Object> pending(Transaction t) {
        return "PENDING".equals(t.status)
                ? map("hrefId", t.hrefId, "transactionId", t.id, "description", t.description) : map();
    }

    Object userPending(JsonObject body) throws ApiError {
        Account a = account(need(body, "userId"));
        if (str(body, "sessionId") != null && !session(str(body, "sessionId")).profile.equals(a.profile)) {
            throw new ApiError(401, UNKNOWN_SESSION, "Unknown session identifier");
        }
        Transaction t = firstPending(a.profile);
        return t == null ? map() : pending(t);
    }

    Object getPolicy(String id, String sessionId) throws ApiError {
        if (!"reg".equals(id) && !"regPlus".equals(id) && !"auth".equals(id)) {
            throw new ApiError(404, POLICY_NOT_FOUND, "Policy not found");
        }
        // The registration policies leave the user's keys in: the app matches them to list what is registered.
        String profile = sessionId == null || !"auth".equals(id) ? null : session(sessionId).profile;
        return map("policyInfo", map("id", id, "policy", policy("auth".equals(id), profile).toString()));
    }

    Object history(Session s, String status) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Transaction t : transactions.values()) {
            transaction(t.id);
            boolean shown = status == null || !isStatus(status) || status.equalsIgnoreCase(t.status);
            if (t.profile.equals(s.profile) && shown) {
                list.add(0, map("description", t.description, "status", t.status,
                        "created", RpServer.DATE_FORMAT.format(t.created)));
            }
        }
        return map("transHistory", list);
    }

    static boolean isStatus(String s) {
        return List.of("PENDING", "SUCCESSFUL", "FAILED", "CANCELLED", "FRAUD", "EXPIRED", "SUBMITTED")
                .contains(s.toUpperCase());
    }

    // ---------------------------------------------------------------- operator

    Object sponsor(String loginId, String envId) throws ApiError {
        Account a = accounts.get(loginId);
        if (a != null && !"SPONSORED".equals(a.status)) {
            throw new ApiError(409, ACCOUNT_ALREADY_EXISTS, "Account already exists");
        }
        if (a == null) {
            a = new Account();
            a.profile = loginId;
            a.loginId = loginId;
            accounts.put(a.profile, a);
        }
        a.envId = envId == null ? "DEFAULT" : envId;
        Code c = newCode(sponsorships, a.profile, 7 * 24 * 60 * MINUTE);
        String qr = String.format("CIDQR?A=%s&RP=%s&SC=%s&ID=%s&ENV=%s",
                enc("sponsor"), enc(rpUrl), enc(c.code), enc(loginId), enc(a.envId));
        String link = "cidfido://sponsor?SC=" + enc(c.code) + "&RP=" + enc(rpUrl) + "&ID=" + enc(loginId);
        return map("code", c.code, "qr", qr, "link", link);
    }

    Object putTransaction(String profile, String description) throws ApiError {
        Account a = account(profile);
        Transaction t = new Transaction();
        t.id = UUID.randomUUID().toString();
        t.hrefId = token(12);
        t.profile = a.profile;
        t.description = description;
        t.content = description.getBytes(StandardCharsets.UTF_8);
        t.outOfBand = true;
        t.expires = System.currentTimeMillis() + 15 * MINUTE;
        transactions.put(t.id, t);
        return map("transactionId", t.id, "hrefId", t.hrefId);
    }
}
