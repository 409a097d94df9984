/*
 * Base for capture devices: subclasses supply identity and lifecycle methods, and this class keeps
 * the observer list, the captured-file list and a state machine. Every state change goes through
 * setState, which notifies each observer in turn. pause remembers the running state so that resume
 * can return to it.
 */
package com.syraren.ims.capture.device;

import android.content.Context;

import java.util.Vector;

public abstract class CaptureDevice {
	public static final String CAPTURE_DEVICE_CAMERA = "CAMERA";
	public static final String CAPTURE_DEVICE_VIDEO = "VIDEO";
	public static final String CAPTURE_DEVICE_MICROPHONE = "MICROPHONE";
	public static final String CAPTURE_DEVICE_FINGERPRINT = "FINGERPRINT";
	public static final String CAPTURE_DEVICE_UNKNOWN = "UNKNOWN";
	
	public static final int STATE_UNINITIALIZED = 0;
	public static final int STATE_INITIALIZED = 1;
	public static final int STATE_STOPPED = 2;
	public static final int STATE_PREVIEW_STARTED = 3;
	public static final int STATE_CAPTURE_STARTED = 4;
	public static final int STATE_PAUSED = 5;

	protected Vector<CaptureObserver> mObservers = new Vector<CaptureObserver>();
	/**
	 * Null until a subclass fills it; getCapturedFileCount treats null as zero files.
	 */
	protected Vector<CapturedFile> mCapturedFiles = null;
	
	private int mState = STATE_UNINITIALIZED;
	private int mResumeTo = STATE_UNINITIALIZED;
	
	protected final String TAG;

	public abstract String getId();
	public abstract String getType();
	public abstract String getVersion();
	public abstract String getName();
	public abstract String getVendor();
	
	public abstract void startPreview();
	public abstract void startCapture();
	public abstract void destroy();
	public abstract boolean initialize(Context appContext, String imsConfig);
	public abstract void addObserver(CaptureObserver observer) throws InvalidDeviceBufferException;

	public CaptureDevice() {
		// Runs before subclass fields are initialized, so a subclass getId must not depend on
		// instance fields; returning constants, as the fingerprint device does, works.
		TAG = getId();
	}
	
	public synchronized void removeObserver(CaptureObserver observer) {
		if(mObservers != null) {
			mObservers.remove(observer);
		}
	}
	
	/**
	 * Only a started preview or capture is paused; pausing from the paused, initialized or
	 * uninitialized state does nothing, and pausing after stop throws.
	 */
	public synchronized void pause() throws IllegalStateException {
		switch(mState) {
		case STATE_STOPPED:
			throw new IllegalStateException("error.device.already.stopped");

		case STATE_CAPTURE_STARTED:
		case STATE_PREVIEW_STARTED:
			// For example, pausing during capture stores 4 here and sets state 5; resume later
			// restores 4.
			mResumeTo = mState;
			setState(STATE_PAUSED);
			break;
			
		}
	}
	
	public synchronized void resume() throws IllegalStateException {
		switch(mState) {
		case STATE_STOPPED:
			throw new IllegalStateException("error.device.already.stopped");

		case STATE_PAUSED:
			setState(mResumeTo);
			break;
		}
	}
	
	/**
	 * Tells the capture device to stop
	 */
	public void stop() {
		// Needs no lock of its own, because setState is synchronized.
		setState(STATE_STOPPED);
	}

	protected synchronized void setState(int state) {
		mState = state;
		if(mObservers != null) {
			for(CaptureObserver observer : mObservers) {
				// Observers are called on the caller's thread while the device lock is held.
				observer.onStateChanged(state);
			}
		}
	}
	
	public int getState() {
		return mState;
	}
	
	public int getCapturedFileCount() {
		return mCapturedFiles != null ? mCapturedFiles.size() : 0;
	}
	
	public Vector<CapturedFile> getCapturedFiles() {
		// Returns the live vector, or null, rather than a copy.
		return mCapturedFiles;
	}
}
