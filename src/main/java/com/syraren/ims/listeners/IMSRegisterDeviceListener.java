package com.syraren.ims.listeners;

import com.syraren.ims.api.IMSException;

/**
 * Receives the result of IMS.registerDeviceWithUserId(String, IMSRegisterDeviceListener).
 */
public interface IMSRegisterDeviceListener
{
    /**
     * @param regCode 1 when the registration waits for the emailed confirmation, 0 when done
     */
    void onDeviceRegistered(int regCode, String userId, String deviceId);

    /**
     * The failure counterpart of onDeviceRegistered, carrying no user or device id.
     */
    void onDeviceRegistrationError(IMSException exception);
}
