package com.syraren.ims.capture.preview.face;

import com.google.android.gms.vision.face.Face;
import com.syraren.ims.capture.device.CaptureBuffer;
import com.syraren.ims.capture.device.FaceDetectorBuffer;
import com.syraren.ims.capture.preview.CaptureBufferLooper;

/**
 * Pulls detected faces from a FaceDetectorBuffer on a loop and hands each one, with the looper, to
 * a listener until stopped. A null face means none came within the buffer's poll time.
 */
public class FaceBufferLooper extends CaptureBufferLooper<Face, FaceBufferLooper.Listener> {
    public interface Listener {
        void onUpdate(Face face, FaceBufferLooper thisLooper);
    }

    @Override
    protected CaptureBuffer<Face> newBuffer() {
        // Supplies the buffer this looper polls faces from.
        return new FaceDetectorBuffer();
    }

    @Override
    protected void update(Listener listener, Face face) {
        // face is null when the poll ran out of time. The listener also gets this looper with each
        // face.
        listener.onUpdate(face, this);
    }
}
