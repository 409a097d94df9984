package com.syraren.ims.capture.preview.face;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.face.Face;
import com.syraren.ims.capture.device.FaceCaptureDevice;

/**
 * Auto capture on a blink: the face updates show the eyes open, then closed, then open again.
 * clear() forgets what was seen; until the next face update arrives the controller is clearing
 * and reports no blink.
 */
public class BlinkAutoCaptureController implements FaceCaptureDevice.AutoCaptureController {
    /** Both eyes above this are open, both below CLOSED_BELOW are closed; between is neither. */
    static final float OPEN_ABOVE = 0.7f;
    static final float CLOSED_BELOW = 0.3f;

    private static final int NOTHING_SEEN = 0;
    private static final int SEEN_OPEN = 1;
    private static final int SEEN_CLOSED = 2;
    private static final int SEEN_BLINK = 3;

    /**
     * Both fields are volatile so that seenBlink, which is not synchronized, sees what
     * onFaceUpdate and clear() wrote last.
     */
    private volatile int mSeen = NOTHING_SEEN;
    private volatile boolean mClearing = false;

    public void clear() {
        mClearing = true;
    }

    public boolean isClearing() {
        return mClearing;
    }

    public boolean seenBlink() {
        return !mClearing && mSeen == SEEN_BLINK;
    }

    @Override
    public boolean shouldAutoCapture() {
        return seenBlink();
    }

    @Override
    public synchronized void onFaceUpdate(Detector.Detections<Face> detectionResults, Face face) {
        // clear() only raises the flag and the reset happens here, so only onFaceUpdate writes
        // mSeen. Until this runs, seenBlink reports false.
        if (mClearing) {
            mSeen = NOTHING_SEEN;
            mClearing = false;
        }
        // A blink, once seen, stays until clear(). A null face leaves the state as it was.
        if (face == null || mSeen == SEEN_BLINK) {
            return;
        }
        if (eyesOpen(face)) {
            // Open after closed completes the blink. Open from any other state starts over, so
            // open, open, closed, open still counts.
            mSeen = mSeen == SEEN_CLOSED ? SEEN_BLINK : SEEN_OPEN;
        } else if (eyesClosed(face) && mSeen == SEEN_OPEN) {
            mSeen = SEEN_CLOSED;
        }
    }

    static boolean eyesOpen(Face face) {
        // A negative probability (unclassified eye) never counts as open.
        return face.getIsLeftEyeOpenProbability() > OPEN_ABOVE && face.getIsRightEyeOpenProbability() > OPEN_ABOVE;
    }

    /** An eye the detector did not classify (UNCOMPUTED_PROBABILITY, below 0) is not closed. */
    static boolean eyesClosed(Face face) {
        float left = face.getIsLeftEyeOpenProbability();
        float right = face.getIsRightEyeOpenProbability();
        return left >= 0 && right >= 0 && left < CLOSED_BELOW && right < CLOSED_BELOW;
    }
}
