/*
 * Stand-in for the relying-party server (not the real sign-in service): the server-side ("ADoS")
 * matching of face, voice and SRP passcode data. The face's ring template and the voice's features
 * (spectral envelope and pitch) are kept at registration and compared at authentication; SRP uses
 * Bouncy Castle's SRP-6 server. Form: stubs/server/UAF.md §5.
 */
package rpstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;
import org.bouncycastle.crypto.agreement.srp.SRP6Server;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.digests.SHA256Digest;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Inflater;

final class Ados {

    private static final int RINGS = 12;
    private static final int BANDS = 16;
    /** Largest distance of a match: a face or voice measures far under it across captures, another person's over it. */
    private static final double MATCH = 1;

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
            if (kept != null && kept.length == measure.length && distance(kept, measure) <= MATCH) {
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

    /**
     * Face: the ring template of the face found in the JPEG; voice: the mean voice features of the
     * samples, Ogg Vorbis (decoded with JOrbis) or WAV.
     */
    private static double[] measure(JsonObject payload) throws Exception {
        String format = payload.has("formatID") ? payload.get("formatID").getAsString() : "";
        if (payload.has("image")) {
            return face(ImageIO.read(new ByteArrayInputStream(
                    Base64.getMimeDecoder().decode(payload.get("image").getAsString()))));
        }
        double[] sum = null;
        JsonArray list = payload.has("samples") ? payload.getAsJsonArray("samples") : new JsonArray();
        for (JsonElement e : list) {
            byte[] bytes = Base64.getMimeDecoder().decode(e.getAsString());
            double[] v = "wav".equals(format) ? wav(bytes) : ogg(bytes);
            sum = sum == null ? new double[v.length] : sum;
            for (int i = 0; i < v.length; i++) {
                sum[i] += v[i] / list.size();
            }
        }
        if (sum == null) {
            throw new IllegalArgumentException("Empty " + format + " sample");
        }
        return sum;
    }

    /**
     * The face is where the luma lies on the centre's side of the level halfway between the centre
     * and the border (as the face engine stand-in finds it); its template is the mean and spread of
     * the luma in 12 rings around the face's centre, ring means less their mean, in units of 16.
     */
    private static double[] face(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight(), min = Math.min(w, h);
        int step = Math.max(1, min / 160), margin = min / 10;
        double[] luma = new double[w * h];
        double border = 0, centre = 0;
        int borderCount = 0, centreCount = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = img.getRGB(x, y);
                double v = luma[y * w + x] = (299 * ((rgb >> 16) & 255) + 587 * ((rgb >> 8) & 255) + 114 * (rgb & 255)) / 1000.0;
                if (x < margin || y < margin || x >= w - margin || y >= h - margin) {
                    border += v;
                    borderCount++;
                } else if (Math.hypot(x - w / 2.0, y - h / 2.0) < min * 0.2) {
                    centre += v;
                    centreCount++;
                }
            }
        }
        border /= borderCount;
        centre /= centreCount;
        if (Math.abs(centre - border) < 25) {
            throw new IllegalArgumentException("No face in the image");
        }
        int left = w, top = h, right = 0, bottom = 0;
        for (int y = margin; y < h - margin; y += step) {
            for (int x = margin; x < w - margin; x += step) {
                if (luma[y * w + x] > (centre + border) / 2 == centre > border) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        double cx = (left + right) / 2.0, cy = (top + bottom) / 2.0, ring = min * 0.4 / RINGS;
        double[] sum = new double[RINGS], squares = new double[RINGS], count = new double[RINGS];
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                int r = (int) (Math.hypot(x - cx, y - cy) / ring);
                if (r < RINGS) {
                    sum[r] += luma[y * w + x];
                    squares[r] += luma[y * w + x] * luma[y * w + x];
                    count[r]++;
                }
            }
        }
        double[] template = new double[2 * RINGS];
        double total = 0;
        for (int r = 0; r < RINGS; r++) {
            double m = count[r] == 0 ? 0 : sum[r] / count[r];
            template[r] = m;
            template[RINGS + r] = count[r] == 0 ? 0 : Math.sqrt(Math.max(0, squares[r] / count[r] - m * m)) / 16;
            total += m / RINGS;
        }
        for (int r = 0; r < RINGS; r++) {
            template[r] = (template[r] - total) / 16;
        }
        return template;
    }

    /** Voice features of a WAV sample (16-bit mono PCM, as the app records it). */
    private static double[] wav(byte[] bytes) {
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int at = 12;
        while (!"data".equals(new String(bytes, at, 4, StandardCharsets.US_ASCII))) {
            at += 8 + b.getInt(at + 4);
        }
        double[] pcm = new double[Math.min(b.getInt(at + 4), bytes.length - at - 8) / 2];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = b.getShort(at + 8 + 2 * i);
        }
        return voice(pcm, b.getInt(24));
    }

    /** Voice features of an Ogg Vorbis sample, its first channel decoded to PCM with JOrbis. */
    private static double[] ogg(byte[] bytes) {
        SyncState sync = new SyncState();
        StreamState stream = new StreamState();
        Page page = new Page();
        Packet packet = new Packet();
        Info info = new Info();
        Comment comment = new Comment();
        DspState dsp = new DspState();
        Block block = new Block(dsp);
        sync.init();
        info.init();
        comment.init();
        int at = sync.buffer(bytes.length);
        System.arraycopy(bytes, 0, sync.data, at, bytes.length);
        sync.wrote(bytes.length);
        double[] pcm = new double[0];
        int headers = 0, length = 0;
        float[][][] out = new float[1][][];
        while (sync.pageout(page) == 1) {
            if (headers == 0) {
                stream.init(page.serialno());
            }
            stream.pagein(page);
            while (stream.packetout(packet) == 1) {
                if (headers < 3) {
                    if (info.synthesis_headerin(comment, packet) < 0) {
                        throw new IllegalArgumentException("Not Ogg Vorbis");
                    }
                    if (++headers == 3) {
                        dsp.synthesis_init(info);
                        block.init(dsp);
                    }
                } else if (block.synthesis(packet) == 0) {
                    dsp.synthesis_blockin(block);
                    int[] index = new int[info.channels];
                    for (int n; (n = dsp.synthesis_pcmout(out, index)) > 0; dsp.synthesis_read(n)) {
                        pcm = length + n > pcm.length ? Arrays.copyOf(pcm, 2 * (length + n)) : pcm;
                        for (int i = 0; i < n; i++) {
                            pcm[length++] = out[0][0][index[0] + i] * 32768.0;
                        }
                    }
                }
            }
        }
        return voice(Arrays.copyOf(pcm, length), info.rate);
    }

    /**
     * As the voice engine stand-in measures a voice, over the 512-sample frames within 10 dB of the
     * speech: the mean log energy of 16 bands from 100 Hz to 7 kHz, their mean removed, in units of
     * 3 dB; and the median pitch (autocorrelation, 60-400 Hz) in semitones above 100 Hz.
     */
    private static double[] voice(double[] s, int rate) {
        int hop = rate / 100, n = 512;
        double[] energy = new double[Math.max(1, s.length / hop)];
        for (int i = 0; i < energy.length * hop && i < s.length; i++) {
            energy[i / hop] += s[i] * s[i] / hop;
        }
        Arrays.sort(energy);
        double gate = Math.max(1e4, 0.1 * energy[energy.length * 9 / 10]), top = Math.min(7000, rate * 0.45);
        double[] features = new double[BANDS + 1], x = new double[n], pitches = new double[s.length / (n / 2) + 1];
        double[] cos = new double[n];
        for (int i = 0; i < n; i++) {
            cos[i] = Math.cos(2 * Math.PI * i / n);
        }
        int frames = 0, voiced = 0;
        for (int start = 0; start + n <= s.length; start += n / 2) {
            double r0 = 0;
            for (int i = 0; i < n; i++) {
                r0 += s[start + i] * s[start + i];
                x[i] = s[start + i] * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (n - 1)));
            }
            if (r0 / n <= gate) {
                continue;
            }
            double[] power = new double[BANDS];
            for (int k = 1; k < n / 2; k++) {
                int band = (int) Math.floor(BANDS * Math.log((double) k * rate / n / 100) / Math.log(top / 100));
                if (band < 0 || band >= BANDS) {
                    continue;
                }
                double re = 0, im = 0;
                for (int i = 0; i < n; i++) {
                    re += x[i] * cos[i * k % n];
                    im -= x[i] * cos[(i * k + 3 * n / 4) % n];
                }
                power[band] += re * re + im * im;
            }
            for (int b = 0; b < BANDS; b++) {
                features[b] += 10 * Math.log10(power[b] + 1);
            }
            frames++;
            double best = 0;
            int bestLag = 0;
            for (int lag = rate / 400; lag <= rate / 60 && lag < n; lag++) {
                double r = 0;
                for (int i = 0; i + lag < n; i++) {
                    r += s[start + i] * s[start + i + lag];
                }
                r /= r0 * (n - lag) / n;
                if (r > best) {
                    best = r;
                    bestLag = lag;
                }
            }
            if (best > 0.3 && bestLag > 0) {
                pitches[voiced++] = 12 * Math.log((double) rate / bestLag / 100) / Math.log(2);
            }
        }
        double mean = 0;
        for (int b = 0; b < BANDS; b++) {
            mean += features[b] / Math.max(1, frames) / BANDS;
        }
        for (int b = 0; b < BANDS; b++) {
            features[b] = (features[b] / Math.max(1, frames) - mean) / 3;
        }
        Arrays.sort(pitches, 0, voiced);
        features[BANDS] = voiced == 0 ? 0 : pitches[voiced / 2];
        return features;
    }

    /** Root-mean-square difference. */
    private static double distance(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += (a[i] - b[i]) * (a[i] - b[i]);
        }
        return Math.sqrt(sum / a.length);
    }
}
