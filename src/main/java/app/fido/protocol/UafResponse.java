package app.fido.protocol;

import com.qualevik.fido.client.sdk.model.Extension;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;

/**
 * A UAF registration or authentication response: the final challenge parameters and one
 * assertion per authenticator used.
 */
public class UafResponse extends UafProtocolMessageBase {
    public String fcParams;
    public Assertion[] assertions;

    public static class Assertion {
        public String assertionScheme;
        public String assertion;
        public Extension[] exts;
    }
}
