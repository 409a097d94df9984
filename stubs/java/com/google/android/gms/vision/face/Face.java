/*
 * Stand-in for Google Play services vision's Face: a detected face's box in upright frame
 * coordinates and how likely each eye is open.
 */
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Face {
    /** Eye probabilities read this when the detector does no classification. */
    public static final float UNCOMPUTED_PROBABILITY = -1.0f;

    private final int mId;
    private final PointF mPosition;
    private final float mWidth;
    private final float mHeight;
    private final float mLeftEyeOpen;
    private final float mRightEyeOpen;

    public Face(int id, PointF position, float width, float height, float leftEyeOpen, float rightEyeOpen) {
        mId = id;
        mPosition = position;
        mWidth = width;
        mHeight = height;
        mLeftEyeOpen = leftEyeOpen;
        mRightEyeOpen = rightEyeOpen;
    }

    public int getId() {
        return mId;
    }

    /** Top left corner of the face box. */
    public PointF getPosition() {
        return mPosition;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public float getIsLeftEyeOpenProbability() {
        return mLeftEyeOpen;
    }

    public float getIsRightEyeOpenProbability() {
        return mRightEyeOpen;
    }
}
