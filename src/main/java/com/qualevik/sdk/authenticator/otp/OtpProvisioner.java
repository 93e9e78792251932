/*
 * Provisioning and generation share one enrolment-storage entry, OtpAuthenticator.OTP_DATA,
 * holding "seed;digits;period". generateOtp can therefore only run after provision for the same
 * authenticator id, and it takes digits and period from that entry, not from its params.
 */
package com.qualevik.sdk.authenticator.otp;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.qualevik.sdk.authenticator.data.Storage;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.providers.OtpAuthenticator;
import com.qualevik.sdk.authenticator.util.BundleUtil;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Offline OTPs (TOTP, RFC 6238: HMAC-SHA1, "otp.digits" digits, "otp.period" seconds). Provisioning
 * makes a random seed, keeps it in the authenticator's enrolment storage and hands it back (for the
 * server) in the result: "otp.seed" (Base64), "otp.algorithm", "otp.digits", "otp.period".
 */
public class OtpProvisioner {
    public static final String SEED = "otp.seed";
    public static final String OTP = "otp";

    public Bundle provision(Context context, String authenticatorId, Bundle params) throws Exception {
        int digits = BundleUtil.getInt(params, "otp.digits", 6);
        int period = BundleUtil.getInt(params, "otp.period", 30);
        byte[] seed = new byte[20];
        new SecureRandom().nextBytes(seed);
        String encodedSeed = Base64.encodeToString(seed, Base64.NO_WRAP);
        // Digits and period are stored next to the seed, so every later OTP uses the values chosen
        // at provisioning.
        StorageUtils.getEnrolmentStorage(context, authenticatorId).write(OtpAuthenticator.OTP_DATA, encodedSeed + ";" + digits + ";" + period);

        Bundle result = new Bundle();
        result.putString(SEED, encodedSeed);
        result.putString("otp.algorithm", "TOTP");
        result.putString("otp.digits", Integer.toString(digits));
        result.putString("otp.period", Integer.toString(period));
        return result;
    }

    /**
     * The OTP for the time (ms since the epoch; now when null), as "otp" in the result.
     */
    public Bundle generateOtp(Context context, String authenticatorId, Bundle params, Long time) throws Exception {
        Storage storage = StorageUtils.getEnrolmentStorage(context, authenticatorId);
        String data = storage.read(OtpAuthenticator.OTP_DATA);
        // Without a stored entry there is no seed to derive an OTP from.
        if (data == null) {
            throw new IllegalStateException("No OTP seed: the OTP authenticator is not registered");
        }
        String[] parts = data.split(";");
        byte[] seed = Base64.decode(parts[0], Base64.NO_WRAP);
        int digits = Integer.parseInt(parts[1]);
        int period = Integer.parseInt(parts[2]);
        // Time-step counter by integer division, e.g. time 59000 ms with period 30 gives 59 / 30 =
        // 1.
        long counter = (time != null ? time : System.currentTimeMillis()) / 1000L / period;

        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(seed, "HmacSHA1"));
        // The counter is hashed as 8 big-endian bytes, which is ByteBuffer's default order.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        // Dynamic truncation: the low 4 bits of the last byte pick the offset of a 4-byte window.
        // With a 20-byte SHA-1 result the window ends at byte 18 at most, and the 0x7f mask keeps
        // binary non-negative.
        int offset = hash[hash.length - 1] & 0x0f;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        // Keeps the last digits decimal places, then pads with leading zeros, e.g. binary 1234
        // with 6 digits gives "1234" and then "001234".
        String otp = Integer.toString(binary % (int) Math.pow(10, digits));
        while (otp.length() < digits) {
            otp = "0" + otp;
        }
        Bundle result = new Bundle();
        result.putString(OTP, otp);
        return result;
    }
}
