/*
 * Runs a loop that polls the current CaptureBuffer and passes each result, null on a timeout, to
 * the abstract update together with the current listener. start first stops any running loop and
 * waits for it, then installs a fresh buffer, listener and semaphore and runs the loop on a new
 * thread or on the caller's. stop clears the fields the loop reads, which ends it, and with block
 * waits on the semaphore the loop releases as it exits. A stopped or uninitialized device state
 * stops it without waiting.
 */
package com.syraren.ims.capture.preview;

import com.syraren.ims.capture.device.CaptureBuffer;
import com.syraren.ims.capture.device.CaptureDevice;
import com.syraren.ims.capture.device.CaptureObserver;

import java.util.concurrent.Semaphore;

/**
 * Pulls captured items from a buffer on a loop and hands each one to a listener until stopped. A
 * poll that times out hands on null, so listeners also tick while the device sends nothing.
 */
public abstract class CaptureBufferLooper<E, L> implements CaptureObserver {
    CaptureBuffer<E> mBuffer = newBuffer();
    boolean mRun = false;
    /**
     * Released by each loop as it exits; start makes a new one, so a release left from an earlier
     * loop does not count.
     */
    Semaphore mSema = new Semaphore(0);
    long mLoopThreadId = -1L;

    L mListener = null;

    /** The buffer type the device of this looper accepts. */
    protected abstract CaptureBuffer<E> newBuffer();

    protected abstract void update(L listener, E data);

    @Override
    public CaptureBuffer getCaptureBuffer() {
        return mBuffer;
    }

    @Override
    public void onStateChanged(int state) {
        switch(state) {
            case CaptureDevice.STATE_STOPPED:
            case CaptureDevice.STATE_UNINITIALIZED:
                stop(false);
                break;
        }
    }

    public void start(boolean block, L listener) {
        stop(true);
        mBuffer = newBuffer();
        mListener = listener;
        mSema = new Semaphore(0);
        mRun = true;

        if(!block) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateLoop();
                }
            }).start();
        } else
            updateLoop();
    }

    public void stop(boolean block) {
        mRun = false;
        mBuffer = null;
        mListener = null;

        // Waiting from the loop's own thread, as when a listener calls stop, would never return,
        // so it is skipped; -1 means no loop has recorded its thread.
        if(block && mLoopThreadId != Thread.currentThread().getId() &&
           mLoopThreadId != -1L)
        {
            mSema.acquireUninterruptibly();
        }

        mLoopThreadId = -1L;
    }

    private void updateLoop() {
        try {
            mLoopThreadId = Thread.currentThread().getId();

            while(mBuffer != null && mRun) {
                CaptureBuffer<E> buffer = mBuffer;
                if(buffer != null) {
                    try {
                        E data = buffer.poll();
                        L listener = mListener;
                        // Rechecked after the poll because stop may have run during the wait of up
                        // to 100 ms.
                        if(!mRun || listener == null) continue;
                        update(listener, data);
                    } catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            mSema.release();
        }
    }
}
