/*
 * Capture preview for fingerprints that keeps a reference to the first supported fingerprint
 * device; starting, stopping and setting parameters do nothing.
 */
package com.syraren.ims.capture.preview;

import android.app.Activity;
import android.content.Context;

import com.google.gson.JsonObject;
import com.syraren.ims.capture.device.FingerprintDevice;

public class FingerprintPreview extends CapturePreview 
{
    private boolean mHasInit = false;

    FingerprintDevice mDevice;

    /**
     * Looks the device up only while mHasInit is false.
     */
    private void ensureInit(Context pContext) {
        if(!mHasInit) {
            mDevice = FingerprintDevice.getFirstSupportedDevice(pContext);
        }
    }


    @Override
    public void onAttach(Activity pActivity) {
        super.onAttach(pActivity);
    }

    @Override
    public void startPreview() {
    }

    @Override
    public void stopPreview() {
    }

    @Override
    public void setParameters(JsonObject pParams) {
    }

}
