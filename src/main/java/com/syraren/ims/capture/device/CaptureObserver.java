package com.syraren.ims.capture.device;

/**
 * Observers either read captured data straight from their buffer or receive state changes from
 * setState().
 */
public interface CaptureObserver<T extends CaptureBuffer<T>> {
	/**
	 * Returns the buffer that captured data is written to, so that it can be
	 * accessed directly instead of through captured output files.
	 */
	<V extends CaptureBuffer<T>> V getCaptureBuffer();
	void onStateChanged(int state);
}
