package com.syraren.ims.capture.device;

import com.google.android.gms.vision.face.Face;

/**
 * Capture buffer holding detected faces.
 */
public class FaceDetectorBuffer extends CaptureBuffer<Face> {


    /**
     * Buffer with the CaptureBuffer default size; FaceCaptureDevice only accepts observers using
     * this buffer type.
     */
    public FaceDetectorBuffer() {
        super();
    }

    /**
     * Class constructor specifying buffer size
     *
     * @param maxSize maximum size of buffer
     */
    public FaceDetectorBuffer(int maxSize) {
        super(maxSize);
    }
}
