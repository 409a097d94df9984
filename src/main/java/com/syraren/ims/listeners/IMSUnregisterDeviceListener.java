/*
 * Callback pair for unregistering a device: success hands back the person and device ids, failure
 * an IMSException.
 */
package com.syraren.ims.listeners;

import com.syraren.ims.api.IMSException;

/**
 * Receives the result of IMS.unregisterApplicationForDevice(String, IMSUnregisterDeviceListener).
 */
public interface IMSUnregisterDeviceListener
{
    void onDeviceUnregistered(String personId, String deviceId);

    void onDeviceUnregistrationError(IMSException exception);
}
