/*
 * Integer codes: 0 for a registered device, 1 for pending.
 */
package com.syraren.ims.api;

public class DeviceRegistrationStatus {
    public static final int REGISTERED = 0;
    public static final int PENDING = 1;
}
