/*
 * Stand-in for Google Play services vision's LargestFaceFocusingProcessor: picks the largest face
 * of each frame and reports it to one Tracker, which hears of a new face, its updates, frames
 * without it, and the end.
 */
package com.google.android.gms.vision.face;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;

public class LargestFaceFocusingProcessor implements Detector.Processor<Face> {
    private final Tracker<Face> mTracker;
    private int mFocusId = -1;

    private LargestFaceFocusingProcessor(Tracker<Face> tracker) {
        mTracker = tracker;
    }

    @Override
    public void receiveDetections(Detector.Detections<Face> detections) {
        SparseArray<Face> faces = detections.getDetectedItems();
        Face largest = null;
        for (int i = 0; i < faces.size(); i++) {
            Face face = faces.valueAt(i);
            if (largest == null || face.getWidth() * face.getHeight() > largest.getWidth() * largest.getHeight()) {
                largest = face;
            }
        }
        if (largest == null) {
            if (mFocusId != -1) {
                mTracker.onMissing(detections);
            }
            return;
        }
        if (largest.getId() != mFocusId) {
            if (mFocusId != -1) {
                mTracker.onDone();
            }
            mFocusId = largest.getId();
            mTracker.onNewItem(mFocusId, largest);
        }
        mTracker.onUpdate(detections, largest);
    }

    @Override
    public void release() {
        if (mFocusId != -1) {
            mTracker.onDone();
            mFocusId = -1;
        }
    }

    public static class Builder {
        private final Tracker<Face> mTracker;

        /**
         * The detector argument is ignored in this stub, unlike the library, whose processor keeps
         * the detector and sets its focus on the face it picks.
         */
        public Builder(Detector<Face> detector, Tracker<Face> tracker) {
            mTracker = tracker;
        }

        public LargestFaceFocusingProcessor build() {
            return new LargestFaceFocusingProcessor(mTracker);
        }
    }
}
