package com.syraren.ims.capture.device;

import com.syraren.ims.IWSException;

/**
 * Thrown when an observer's capture buffer is not of the type the device expects.
 */
public class InvalidDeviceBufferException extends IWSException {

    /**
     * @param classNames the expected and the actual buffer class names
     */
    public InvalidDeviceBufferException(String[] classNames) {
        // The expected and actual class names fill the message for this key.
        super("error.capture.invalid.device.buffer.type", classNames);
    }
}
