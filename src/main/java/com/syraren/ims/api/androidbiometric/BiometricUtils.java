package com.syraren.ims.api.androidbiometric;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * What the device offers for fingerprint authentication.
 */
public class BiometricUtils {

    /**
     * Static helpers only.
     */
    private BiometricUtils() {
    }

    /** Fingerprint APIs came with Android 6.0 (API 23). */
    public static boolean isSdkVersionSupported() {
        // Also guards every FingerprintManager use, since that class does not exist below API 23.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** True when the device has a fingerprint sensor. */
    public static boolean isHardwareSupported(Context context) {
        FingerprintManager manager = getFingerprintManager(context);
        return manager != null && manager.isHardwareDetected();
    }

    /** True when at least one fingerprint is enrolled on the device. */
    public static boolean isFingerprintAvailable(Context context) {
        FingerprintManager manager = getFingerprintManager(context);
        return manager != null && manager.hasEnrolledFingerprints();
    }

    /**
     * Null below API 23 or when the service is absent, which both checks above treat as not
     * supported.
     */
    static FingerprintManager getFingerprintManager(Context context) {
        return isSdkVersionSupported() ? (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE) : null;
    }
}
