package com.syraren.ims.capture.preview.face;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.face.Face;
import com.syraren.ims.capture.device.FaceCaptureDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Auto capture that needs every controller added to agree; each one sees every face update.
 */
public class ListAutoCaptureController implements FaceCaptureDevice.AutoCaptureController {
    /**
     * Copy-on-write, so add() during an update or check doesn't throw; a loop runs over the list
     * as it was when the loop began.
     */
    private final List<FaceCaptureDevice.AutoCaptureController> mControllers =
            new CopyOnWriteArrayList<FaceCaptureDevice.AutoCaptureController>();

    public ListAutoCaptureController add(FaceCaptureDevice.AutoCaptureController controller) {
        // Duplicates are kept: a controller added twice gets each face update twice.
        mControllers.add(controller);
        return this;
    }

    /** False while the list is empty, so an empty list never captures. */
    @Override
    public boolean shouldAutoCapture() {
        if (mControllers.isEmpty()) {
            return false;
        }
        // Stops at the first refusal; later controllers are not asked.
        for (FaceCaptureDevice.AutoCaptureController controller : mControllers) {
            if (!controller.shouldAutoCapture()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onFaceUpdate(Detector.Detections<Face> detectionResults, Face face) {
        for (FaceCaptureDevice.AutoCaptureController controller : mControllers) {
            controller.onFaceUpdate(detectionResults, face);
        }
    }
}
