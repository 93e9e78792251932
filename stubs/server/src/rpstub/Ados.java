/*
 * Stand-in for the relying-party server (not the real sign-in service): the server-side ("ADoS")
 * matching of face, voice and SRP passcode data. Samples are kept at registration and compared at
 * authentication by a simple measure; SRP uses Bouncy Castle's SRP-6 server. Form: stubs/server/UAF.md §5.
 */
package rpstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.bouncycastle.crypto.agreement.srp.SRP6Server;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.digests.SHA256Digest;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Inflater;

final class Ados {

    /** Kept per user and AAID: a measure vector (face, voice) or an SRP {salt, verifier}. */
    private final Map<String, double[]> samples = new HashMap<>();
    private final Map<String, String[]> verifiers = new HashMap<>();

    static boolean isAdosData(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() && e.getAsJsonObject().has("adosData");
        } catch (RuntimeException e) {
            return false;
        }
    }

    boolean kept(String profile, String aaid) {
        return samples.containsKey(profile + "|" + aaid) || verifiers.containsKey(profile + "|" + aaid);
    }

    /** Handles one ADoS message for request q; answers {answer JSON, UAF status code, message}. */
    Object[] handle(RelyingParty.Request q, String text) {
        try {
            JsonObject data = JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("adosData");
            String aaid = data.get("aaid").getAsString();
            String key = q.profile + "|" + aaid;
            JsonObject payload = JsonParser.parseString(new String(inflate(Uaf.unb64url(
                    data.get("payload").getAsString())), StandardCharsets.UTF_8)).getAsJsonObject();
            boolean registration = "Reg".equals(q.op);
            if (payload.has("srp")) {
                return srp(q, key, aaid, payload, registration);
            }
            double[] measure = measure(payload);
            if (registration) {
                samples.put(key, measure);
                return new Object[]{"{}", Uaf.OK, "Sample kept"};
            }
            double[] kept = samples.get(key);
            if (kept != null && kept.length == measure.length && distance(kept, measure) <= 0.12) {
                q.adosMatched.add(aaid);
                return new Object[]{"{}", Uaf.OK, "Match"};
            }
            return new Object[]{"{}", Uaf.UNAUTHORIZED, "No match"};
        } catch (Exception e) {
            return new Object[]{"{}", Uaf.BAD_REQUEST, "Unreadable server data: " + e};
        }
    }

    private Object[] srp(RelyingParty.Request q, String key, String aaid, JsonObject p, boolean registration) {
        String step = p.get("srp").getAsString();
        // A new verifier: at registration, or in an authentication once the current passcode matched (re-enrolment).
        if ((registration || q.adosMatched.contains(aaid)) && "register".equals(step)) {
            verifiers.put(key, new String[]{p.get("salt").getAsString(), p.get("verifier").getAsString()});
            return new Object[]{"{}", Uaf.OK, "Verifier kept"};
        }
        String[] v = verifiers.get(key);
        if (registration || v == null) {
            return new Object[]{"{}", Uaf.UNAUTHORIZED, "No SRP enrolment"};
        }
        JsonObject answer = new JsonObject();
        try {
            if ("begin".equals(step)) {
                SRP6Server server = new SRP6Server();
                server.init(SRP6StandardGroups.rfc5054_2048, new BigInteger(v[1], 16), new SHA256Digest(),
                        new SecureRandom());
                answer.addProperty("salt", v[0]);
                answer.addProperty("B", server.generateServerCredentials().toString(16));
                q.srp.put(aaid, server);
                return new Object[]{answer.toString(), Uaf.OK, "Continue"};
            }
            SRP6Server server = (SRP6Server) q.srp.remove(aaid);
            if ("verify".equals(step) && server != null) {
                server.calculateSecret(new BigInteger(p.get("A").getAsString(), 16));
                if (server.verifyClientEvidenceMessage(new BigInteger(p.get("M1").getAsString(), 16))) {
                    answer.addProperty("M2", server.calculateServerEvidenceMessage().toString(16));
                    q.adosMatched.add(aaid);
                    return new Object[]{answer.toString(), Uaf.OK, "Match"};
                }
            }
        } catch (Exception e) {
            return new Object[]{"{}", Uaf.UNAUTHORIZED, "SRP failed: " + e.getMessage()};
        }
        return new Object[]{"{}", Uaf.UNAUTHORIZED, "No match"};
    }

    /** zlib-deflated data is inflated; anything else is returned as it is. */
    private static byte[] inflate(byte[] data) {
        try {
            Inflater inflater = new Inflater();
            inflater.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return data;
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return data;
        }
    }

    /** Face: a 16x16 grey thumbnail (0..1); voice and others: the 64-bin histogram of the sample bytes. */
    private static double[] measure(JsonObject payload) throws Exception {
        String format = payload.has("formatID") ? payload.get("formatID").getAsString() : "";
        if (payload.has("image")) {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(
                    Base64.getMimeDecoder().decode(payload.get("image").getAsString())));
            double[] v = new double[256];
            for (int i = 0; i < 256; i++) {
                int rgb = img.getRGB((i % 16) * img.getWidth() / 16, (i / 16) * img.getHeight() / 16);
                v[i] = (((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255)) / 765.0;
            }
            return v;
        }
        double[] v = new double[64];
        long total = 0;
        JsonArray list = payload.has("samples") ? payload.getAsJsonArray("samples") : new JsonArray();
        for (JsonElement e : list) {
            for (byte b : Base64.getMimeDecoder().decode(e.getAsString())) {
                v[(b & 255) >> 2]++;
                total++;
            }
        }
        if (total == 0) {
            throw new IllegalArgumentException("Empty " + format + " sample");
        }
        for (int i = 0; i < v.length; i++) {
            v[i] = v[i] * v.length / total;
        }
        return v;
    }

    /** Mean absolute difference, scaled so that 0 is equal. */
    private static double distance(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Math.abs(a[i] - b[i]);
        }
        return sum / a.length;
    }
}
