package com.syraren.ims.capture;

import java.util.List;

/**
 * The callback interface for the DRA layer to receive information from IMS, contains callbacks for the outcomes of the CaptureRequest 
 */
public interface CaptureRequestListener {

	/**
	 * Callback that indicates that the CaptureRequest was successfully completed.
	 * 
	 * @param data - the collected samples
	 */
	public void onCaptureComplete(List<SampleResponse> data);

	/**
	 * Callback that indicates that the CaptureRequest was cancelled.
	 * 
	 * @param error
	 */
	public void onCaptureCancelled(Throwable error);
}
