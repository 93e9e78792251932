package com.qualevik.sdk.device.util;

import android.os.Build;

/**
 * Facts about the device.
 */
public class DeviceInfo {

    /**
     * True on Android P (API 28) and later.
     */
    public static boolean isAPIVersionP() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }
}
