/*
 * Stand-in for Google Play services vision's FaceDetector. The real one is a client of the
 * face-detection module that Google Play services installs on a phone; here the detector stands in
 * for the person before the camera: one face centred in each frame, looking straight on, eyes open,
 * blinking every couple of seconds. setPersonInView(false) has the person step away, so frames hold
 * no face.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

public class FaceDetector extends Detector<Face> {
    public static final int FAST_MODE = 0;
    public static final int ACCURATE_MODE = 1;
    public static final int NO_LANDMARKS = 0;
    public static final int ALL_LANDMARKS = 1;
    public static final int NO_CLASSIFICATIONS = 0;
    public static final int ALL_CLASSIFICATIONS = 1;

    /** The person blinks once in each period, eyes closed for BLINK_MS of it. */
    static final long BLINK_PERIOD_MS = 2000;
    static final long BLINK_MS = 200;
    /** The face box's height against the upright frame's height, and its width against its height. */
    static final float FACE_HEIGHT = 0.4f;
    static final float FACE_ASPECT = 0.75f;
    private static final int FACE_ID = 1;

    private static volatile boolean sPersonInView = true;

    private final boolean mClassify;

    private FaceDetector(boolean classify) {
        mClassify = classify;
    }

    public static void setPersonInView(boolean inView) {
        sPersonInView = inView;
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> faces = new SparseArray<Face>();
        if (sPersonInView) {
            Frame.Metadata meta = frame.getMetadata();
            boolean turned = (meta.getRotation() & 1) == 1;
            float width = turned ? meta.getHeight() : meta.getWidth();
            float height = turned ? meta.getWidth() : meta.getHeight();
            float faceHeight = FACE_HEIGHT * height;
            float faceWidth = FACE_ASPECT * faceHeight;
            float eyesOpen = Face.UNCOMPUTED_PROBABILITY;
            if (mClassify) {
                eyesOpen = meta.getTimestampMillis() % BLINK_PERIOD_MS < BLINK_PERIOD_MS - BLINK_MS ? 0.98f : 0.02f;
            }
            PointF position = new PointF((width - faceWidth) / 2, (height - faceHeight) / 2);
            faces.append(FACE_ID, new Face(FACE_ID, position, faceWidth, faceHeight, eyesOpen, eyesOpen));
        }
        return faces;
    }

    public static class Builder {
        private boolean mClassify = false;

        /**
         * The context and the mode, prominent-face, tracking and landmark settings are all ignored
         * here; the real detector is set up from each of them.
         */
        public Builder(Context context) {
        }

        public Builder setMode(int mode) {
            return this;
        }

        public Builder setProminentFaceOnly(boolean prominentFaceOnly) {
            return this;
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public Builder setClassificationType(int classificationType) {
            mClassify = classificationType == ALL_CLASSIFICATIONS;
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector(mClassify);
        }
    }
}
