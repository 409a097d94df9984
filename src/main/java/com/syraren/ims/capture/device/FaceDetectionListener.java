/*
 * Callback receiving a detected face's bounding rectangle and the face itself as an untyped
 * object.
 */
package com.syraren.ims.capture.device;

import android.graphics.Rect;

public interface FaceDetectionListener {

    void onFaceDetected(Rect faceRect, Object face);
}
