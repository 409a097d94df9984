package com.syraren.ims.capture;

import java.util.List;

/**
 * A complete set of callbacks for a capture fragment.
 */
public interface CaptureListener {
	/**
	 * The capture was complete and generated the included samples.
	 * 
	 * @param samples
	 *            A collection of capture samples.
	 */
	void onCaptureComplete(List<CaptureSample> samples);

	/**
	 * The capture was out of the user's control and was forced to stop or fail.
	 * 
	 * @param exception
	 *            The cause of the cancellation.
	 */
	void onCaptureCancelled(Throwable exception);

	/**
	 * A request to have the included permissions granted.
	 * 
	 * @param permissions
	 *            Permissions being requested.
	 * @param rational
	 *            The rational for each permission.
	 * @param requestCode
	 *            The code identifying this request.
	 */
	void requestPermissions(String[] permissions, String[] rational, int requestCode);

	/**
	 * Called when the capture has requested we restart
	 */
	void onRequestedRestart();
}
