package com.pelmevan.cid.fido.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the text of a sponsorship or device QR code. The text has the form of {@link #FORMAT}:
 * <pre>CIDQR?A=&lt;action&gt;&amp;RP=&lt;relying-party URL&gt;&amp;SC=&lt;code&gt;&amp;ID=&lt;user id&gt;&amp;ENV=&lt;environment id&gt;</pre>
 * with every value URL-encoded (UTF-8). The action is "sponsor" for a new-account sponsorship or
 * "device" for an add-device code; A, RP and SC are required, ID and ENV may be left out.
 * A text that is not of this form is refused with an UnsupportedEncodingException.
 */
public class CidQRParser {

    /** The QR text, for String.format with action, RP URL, code, user id, environment id (all URL-encoded). */
    public static final String FORMAT = "CIDQR?A=%s&RP=%s&SC=%s&ID=%s&ENV=%s";

    private static final String PREFIX = "CIDQR?";

    private final Map<String, String> values = new HashMap<>();

    public CidQRParser(String qrText) throws UnsupportedEncodingException {
        if (qrText == null || !qrText.startsWith(PREFIX)) {
            throw new UnsupportedEncodingException("Not a CID QR code");
        }
        for (String pair : qrText.substring(PREFIX.length()).split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                throw new UnsupportedEncodingException("Malformed CID QR code");
            }
            try {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IllegalArgumentException e) {
                throw new UnsupportedEncodingException("Malformed CID QR code");
            }
        }
        if (isEmpty(getAction()) || isEmpty(getRPUrl()) || isEmpty(getCode())) {
            throw new UnsupportedEncodingException("Incomplete CID QR code");
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public String getAction() {
        return values.get("A");
    }

    public String getRPUrl() {
        return values.get("RP");
    }

    public String getCode() {
        return values.get("SC");
    }

    public String getUserId() {
        return values.get("ID");
    }

    public String getEnvId() {
        return values.get("ENV");
    }
}
