/*
 * Declares six methods: four take a SampleController (starting a request, adding a SampleResponse,
 * finishing, and cancelling with a reason), plus a permission request with explanations and
 * request code, and a restart notice.
 */
package com.syraren.ims.capture;

import com.google.gson.JsonObject;

public interface CaptureTypeController {

	public void startRequest(SampleController requester, String captureType, JsonObject parameters);
	public void addSampleResponse(SampleResponse response, SampleController requester);
	public void onSampleControllerFinished(SampleController finishedController);
	public void onSampleCancelled(Throwable reason, SampleController cancelledController);
    public void requestPermissions(String[] permissions, String[] explanations, int requestCode);
    public void onRequestedRestart();

}
