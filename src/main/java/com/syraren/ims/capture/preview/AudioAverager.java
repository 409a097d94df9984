/*
 * Keeps a running mean of absolute sample values, fed by three update overloads that each take
 * mLock. A reset is either lazy, where a flag is set and the data is cleared at the start of the
 * next update, or immediate through getAndResetAverage.
 */
package com.syraren.ims.capture.preview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AudioAverager {
    final Object mLock = new Object();
    double mRunningAverage = 0.0;
    long mCount = 0L;
    boolean mNeedsReset = false;
    /**
     * Absolute values are kept beside the running mean and are cleared on every reset.
     */
    List<Double> mVals = new ArrayList<Double>(459);

    /**
     * Called inside the lock at the start of each update, so a marked reset happens before new
     * data is added.
     */
    private void __checkReset() {
        if(mNeedsReset) {
            mRunningAverage = 0.0;
            mCount = 0L;
            mNeedsReset = false;
            mVals.clear();
        }
    }

    private void __updateAverage(double data) {
        // Incremental mean, e.g. an average of 2 over 3 values with a new -6 gives (3*2+6)/4 = 3.
        mRunningAverage = (mCount * mRunningAverage + Math.abs(data)) /
                (mCount + 1);
        ++mCount;
        mVals.add(Math.abs(data));
    }

    public <T extends Number> void update(Collection<T> data) {
        synchronized(mLock) {
            __checkReset();
            for(T datum : data) __updateAverage(datum.doubleValue());
        }
    }

    public void update(short[] data) {
        synchronized(mLock) {
            __checkReset();
            for(short datum : data) __updateAverage(datum);
        }
    }

    public void update(double datum) {
        synchronized(mLock) {
            __checkReset();
            __updateAverage(datum);
        }
    }

    public double getAverage() {
        // Read without the lock.
        return mRunningAverage;
    }

    public double getAverageAndMarkForReset() {
        synchronized(mLock) {
            // Only marks the reset; getAverage keeps returning this value until the next update
            // clears the data.
            mNeedsReset = true;
            double sum = 0.0;
            for(Double datum : mVals) sum += datum;
            double avg = sum / mVals.size();
            return mRunningAverage;
        }
    }

    public double getAndResetAverage() {
        // Read outside the lock, so an update that lands in between can be lost.
        double ret = mRunningAverage;
        synchronized(mLock) {
            mRunningAverage = 0.0;
            mCount = 0L;
            mVals.clear();
            return ret;
        }
    }
}
