package app.fido.extensions;

/**
 * Resolves an AAID of this client's authenticators ("D409#ffxx", ff = factor code) to the factor
 * word that scopes settings keys, e.g. "com.qualevik.finger.silent" for D409#0102.
 */
public class DefaultIdResolver implements IdResolver {
    private static final String[] IDS = { null, "finger", "passcode", "face", "voice", "pattern", "silent", "otp", "eye", "hand", "location" };

    @Override
    public String resolveId(String aaid) {
        if (aaid != null && aaid.startsWith("D409#") && aaid.length() == 9) {
            try {
                int code = Integer.parseInt(aaid.substring(5, 7));
                if (code > 0 && code < IDS.length) {
                    return IDS[code];
                }
            } catch (NumberFormatException e) {
                // not one of this client's AAIDs
            }
        }
        return aaid;
    }
}
