package com.syraren.ims.capture.preview;

/**
 * The lifecycle flags a capture preview keeps: isX() reads a flag, isX(boolean) sets it, clear()
 * lowers them all. Flags are read and set from the UI thread and from capture threads; previews
 * also lock on the manager to check and set several flags together.
 */
public class PreviewStateManager {
    /**
     * volatile makes each flag visible across threads on its own. Checks of several flags together
     * need the manager's lock.
     */
    private volatile boolean mCreatingView;
    private volatile boolean mViewCreated;
    private volatile boolean mSurfaceAvailable;
    private volatile boolean mPreviewRequested;
    private volatile boolean mPreviewStarting;
    private volatile boolean mPreviewActive;
    private volatile boolean mCapturing;
    private volatile boolean mCaptureInterrupted;
    private volatile boolean mFinishing;

    /**
     * Synchronized, so a preview holding the manager's lock never sees a partial reset.
     */
    public synchronized void clear() {
        mCreatingView = false;
        mViewCreated = false;
        mSurfaceAvailable = false;
        mPreviewRequested = false;
        mPreviewStarting = false;
        mPreviewActive = false;
        mCapturing = false;
        mCaptureInterrupted = false;
        mFinishing = false;
    }

    public void isCreatingView(boolean value) { mCreatingView = value; }

    public boolean isViewCreated() { return mViewCreated; }
    public void isViewCreated(boolean value) { mViewCreated = value; }

    public boolean isSurfaceAvailable() { return mSurfaceAvailable; }
    public void isSurfaceAvailable(boolean value) { mSurfaceAvailable = value; }

    public boolean isPreviewRequested() { return mPreviewRequested; }
    public void isPreviewRequested(boolean value) { mPreviewRequested = value; }

    public boolean isPreviewStarting() { return mPreviewStarting; }
    public void isPreviewStarting(boolean value) { mPreviewStarting = value; }

    public boolean isPreviewActive() { return mPreviewActive; }
    public void isPreviewActive(boolean value) { mPreviewActive = value; }

    public boolean isCapturing() { return mCapturing; }
    public void isCapturing(boolean value) { mCapturing = value; }

    public void wasCaptureInterrupted(boolean value) { mCaptureInterrupted = value; }

    public boolean isFinishing() { return mFinishing; }
    public void isFinishing(boolean value) { mFinishing = value; }
}
