/*
 * Base for fingerprint capture devices, with abstract hardware, local-auth and enrollment checks;
 * getFirstSupportedDevice ignores its context and always returns a new AndroidOsFingerprintDevice.
 */
package com.syraren.ims.capture.device;

import android.content.Context;

public abstract class FingerprintDevice extends CaptureDevice {
    public static FingerprintDevice getFirstSupportedDevice(Context ctx) {
        return new AndroidOsFingerprintDevice();
    }

    public abstract boolean isHWSupported(Context ctx);
    public abstract boolean isLocalAuth(Context ctx);
    public abstract boolean hasRegisteredFingerprints(Context ctx);
}
