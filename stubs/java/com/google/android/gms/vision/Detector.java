/*
 * Stand-in for Google Play services vision's Detector: detect() finds items in a Frame, and
 * receiveFrame() hands them on to the Processor set on the detector.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private final Object mProcessorLock = new Object();
    private Processor<T> mProcessor;

    public abstract SparseArray<T> detect(Frame frame);

    /** Always operational: nothing has to be downloaded for the stand-in. */
    public boolean isOperational() {
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        synchronized (mProcessorLock) {
            if (mProcessor != null) {
                mProcessor.release();
            }
            mProcessor = processor;
        }
    }

    /**
     * Runs detection on the frame and passes the results to the processor, outside the lock so
     * that a release from another thread never waits for a frame.
     */
    public void receiveFrame(Frame frame) {
        Detections<T> detections = new Detections<T>(detect(frame));
        Processor<T> processor;
        synchronized (mProcessorLock) {
            processor = mProcessor;
        }
        if (processor != null) {
            processor.receiveDetections(detections);
        }
    }

    public void release() {
        setProcessor(null);
    }

    public static class Detections<T> {
        private final SparseArray<T> mItems;

        public Detections(SparseArray<T> items) {
            mItems = items;
        }

        /** Detected items by id. */
        public SparseArray<T> getDetectedItems() {
            return mItems;
        }
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }
}
