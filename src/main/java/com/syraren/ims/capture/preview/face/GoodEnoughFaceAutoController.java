package com.syraren.ims.capture.preview.face;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.face.Face;
import com.syraren.ims.capture.device.FaceCaptureDevice;

/**
 * Auto capture on a face fit for a picture: the last update held a face whose eyes are open (or
 * were not classified).
 */
public class GoodEnoughFaceAutoController implements FaceCaptureDevice.AutoCaptureController {
    private volatile boolean mGoodEnough = false;

    @Override
    public boolean shouldAutoCapture() {
        return mGoodEnough;
    }

    @Override
    public void onFaceUpdate(Detector.Detections<Face> detectionResults, Face face) {
        // Each update replaces the last verdict, so a null face turns it off. Unclassified eyes
        // are not closed, so such a face passes.
        mGoodEnough = face != null && !BlinkAutoCaptureController.eyesClosed(face);
    }
}
