package com.qualevik.sdk.device;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

/**
 * The fingerprint sensor through the platform's fingerprint API (the sensor is the device's).
 */
public class IXAFingerprintFactor {
    /** Only the platform fingerprint API may be used. */
    public static final int FLAG_PLATFORM_API_ONLY = 32;
    /** The biometric API (Android P on) is used. */
    public static final int FLAG_BIOMETRIC_API = 256;

    @SuppressWarnings("deprecation")
    private static FingerprintManager getManager(Context context) {
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    /**
     * True when the device has a fingerprint sensor. The flags choose the API (platform
     * fingerprint API or biometric API); both reach the same sensor, so the answer is the sensor's.
     */
    @SuppressWarnings("deprecation")
    public static boolean isSupported(Context context, int flags) {
        FingerprintManager manager = getManager(context);
        try {
            return manager != null && manager.isHardwareDetected();
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * True when a finger is enrolled on the device.
     */
    @SuppressWarnings("deprecation")
    public static boolean hasRegisteredFinger(Context context) {
        FingerprintManager manager = getManager(context);
        try {
            return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            return false;
        }
    }
}
