/*
 * Runs one capture request as a chain of per-request sample controllers, hiding the screen behind
 * a wait fragment while it starts. onCreate reads the request and annotates every sample request's
 * parameters, then starts a SampleController for index 0. Each controller calls back through
 * CaptureTypeController: startRequest shows a preview fragment, addSampleResponse collects results
 * and onSampleControllerFinished advances to the next request. After the last request the
 * collected responses go back to the request and the activity finishes. The current preview is
 * swapped and driven under the activity's lock, and the pause and resume callbacks stop and start
 * it.
 */
package com.syraren.ims.capture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.syraren.ims.IMSR;
import com.syraren.ims.capture.preview.CapturePreview;
import com.syraren.ims.capture.preview.CapturePreviewFactory;
import com.syraren.ims.capture.preview.IMSWaitFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IMSCaptureActivity extends Activity implements
		ActivityCompat.OnRequestPermissionsResultCallback,
		CaptureTypeController {
	CapturePreview mPreview;
	/**
	 * The Capture request we were sent
	 */
	CaptureRequest mCaptureRequest = null;
	/**
	 * Cached state representing if we're resumed or not
	 */
	boolean mIsResumed = false;
	/**
	 * The sampled requests we have
	 */
	List<CaptureSample> mContent = new ArrayList<CaptureSample>();
	/**
	 * List of responses we'll send back in a CaptureRequest
	 */
	private List<SampleResponse> mResponses = new ArrayList<SampleResponse>();
	/**
	 * The current index for the sample type we're getting
	 */
	int mSampleIndex = 0;
	/**
	 * The IMS Wait fragment used to hide UI while processing/starting
	 * the capture preview
	 */
	IMSWaitFragment mWaitFragment;
	/**
	 * Container holding the current fragment
	 */
	FrameLayout mFrame;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Locks the screen to portrait for the whole capture.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(IMSR.getRID(this, "layout", "activity_capture"));

		mFrame = (FrameLayout) findViewById(IMSR.getRID(this,
				"fragment_container"));

		mWaitFragment = new IMSWaitFragment();
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		trans.replace(mFrame.getId(), mWaitFragment);
		trans.commit();
		// Runs the commit at once so the wait fragment is attached before request processing
		// starts.
		getFragmentManager().executePendingTransactions();

		// Get the request info
		mCaptureRequest = CaptureRequest.getFromIntent(getIntent());
		mContent = new ArrayList<CaptureSample>(mCaptureRequest
				.getSampleRequests().size());

		// Request errors come back as a value rather than being thrown; null means every sample
		// request was annotated and capture can begin.
		Throwable t = processCaptureRequest();
		if (t == null) {
			startNextCapture();
		} else {
			cancel(t);
		}

	}

	/**
	 * Makes two passes over the sample requests. The first adds isVerify to each and counts
	 * requests per modality. The second numbers repeated modalities and hands each livevoice
	 * request its own sequence. Example: captureSequence "a,b" with two livevoice requests gives
	 * the first "a" and the second "b"; three livevoice requests return an error instead.
	 */
	private Throwable processCaptureRequest() {
		JsonObject meta = mCaptureRequest.getMetadata();
		List<CaptureRequest.SampleRequest> samples = mCaptureRequest
				.getSampleRequests();
		HashMap<String, Integer> modalityCounts = new HashMap<String, Integer>();
		String promptTemplate = IMSR.getRString(this,
				"capture_step_x_of_n_template");
		{
			JsonElement seq = meta.get("captureSequence");
			String[] seqs = new String[] {};
			// An absent or non-primitive captureSequence leaves zero sequences, so any livevoice
			// request fails the check below.
			if (seq != null && seq.isJsonPrimitive()) {
				seqs = seq.getAsString().split(",");
			}

			// As new metadata is discovered at this point, can be added here
			JsonPrimitive isVerifyElem = new JsonPrimitive(
					mCaptureRequest.isVerify());
			for (CaptureRequest.SampleRequest req : samples) {
				req.getParameters().add("isVerify", isVerifyElem);

				int count = 0;
				String modality = req.getCaptureType();
				if (modalityCounts.containsKey(modality)) {
					count = modalityCounts.get(modality);
				}

				modalityCounts.put(modality, count + 1);
			}

			// This guard keeps seqs[liveVoiceCount] in range in the second pass.
			if (modalityCounts.containsKey("livevoice")
					&& modalityCounts.get("livevoice") > seqs.length) {
				String err = String
						.format("There were more livevoice modalities (%d) requested than there were livevoice sequences provided (%d)",
								modalityCounts.get("livevoice"), seqs.length);
				// The caller cancels with the returned error
				return new IllegalArgumentException(err);
			} else {
				// counts holds each modality's running position, starting at 0.
				HashMap<String, Integer> counts = new HashMap<String, Integer>(
						modalityCounts.size());

				for (Map.Entry<String, Integer> entry : modalityCounts
						.entrySet()) {
					counts.put(entry.getKey(), 0);
				}

				int liveVoiceCount = 0;
				for (CaptureRequest.SampleRequest req : samples) {
					String modality = req.getCaptureType();
					int count = counts.get(modality) + 1;
					int totalCount = modalityCounts.get(modality);

					// Only repeated modalities get a prompt. Example: three face requests get the
					// template filled with 1 and 3, then 2 and 3, then 3 and 3.
					if (totalCount > 1) // push a prompt to them
					{
						req.getParameters()
								.addProperty(
										"promptString",
										String.format(promptTemplate, count,
												totalCount));
					}

					counts.put(modality, count);

					if ("livevoice".equals(modality)) {
						req.getParameters().addProperty("captureSequence",
								seqs[liveVoiceCount]);
						liveVoiceCount++;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Reports the failure to the request before closing, so the caller learns of it on any error
	 * path.
	 */
	public void cancel(Throwable t) {
		mCaptureRequest.captureCancelled(t);
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		finishPreview();
	}

	/**
	 * The field is set to null under the lock before onFinished runs. Pause, resume and
	 * startCapture then never act on a preview that is being finished.
	 */
	private void finishPreview() {
		synchronized (this) {
			CapturePreview preview = mPreview;
			mPreview = null;

			// Finish when our view is being closed.
			if (preview != null) {
				preview.onFinished();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// startCapture reads this flag to decide whether a new preview may start at once.
		mIsResumed = false;

		synchronized (this) {
			if (mPreview != null) {
				mPreview.stopPreview();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mIsResumed = true;

		synchronized (this) {
			if (mPreview != null) {
				mPreview.startPreview();
			}
		}
	}

	/**
	 * Expects mSampleIndex to be a valid position in the sample requests;
	 * onSampleControllerFinished checks this before calling.
	 */
	void startNextCapture() {
		CaptureRequest.SampleRequest req = mCaptureRequest.getSampleRequests()
				.get(mSampleIndex);
		new SampleController(this, req).start();
	}

	void startCapture(final String modality,
			final CaptureRequest.SampleRequest req, final CaptureListener listener,
			final JsonObject meta) {
		// Preview work is posted to the UI thread because fragment transactions run there. Any
		// failure cancels the whole request.
		runOnUiThread(new Runnable() {
			public void run() {
				synchronized (IMSCaptureActivity.this) {
					try {
						// Note: Capture type should be already translated to
						// correctCaptureType.
						if (CaptureAlgorithm.isNonCapturableType(modality)) {
							listener.onCaptureComplete(null);
						} else {
							// Merges into a copy so the per-step meta, such as required_samples,
							// overrides request parameters without being stored in them.
							JsonObject mergedParams = GsonUtil.shallowMerge(
									req.getParameters(), meta, false);

							// The old preview is finished before the new one replaces it.
							finishPreview();

							mPreview = CapturePreviewFactory.getInstance(IMSCaptureActivity.this).getCapturePreview(modality, mergedParams, req);

							if (mPreview != null) {
								mPreview.setCaptureListener(listener);

								FragmentTransaction newTransaction = getFragmentManager()
										.beginTransaction();
								newTransaction.replace(mFrame.getId(),
										mPreview);
								newTransaction.commit();

								// While paused, the fragment is only committed; onResume starts
								// the preview later.
								if (mIsResumed) {
									getFragmentManager()
											.executePendingTransactions();
									mPreview.startPreview();
								}
							} else {
								// No preview exists for this modality, so the step completes
								// empty.
								listener.onCaptureComplete(null);
							}
						}
					} catch (Throwable t) {
						cancel(t);
					}
				}
			}
		});
	}

	static boolean didLocalVerifyFail(CaptureSample sample) {
		boolean result = true;
		if (sample != null) {
			if (sample.mContent != null && sample.mContent.length == 1
					&& Byte.valueOf(sample.mContent[0]).intValue() != CaptureTypes.LOCAL_VERIFY_STATUS_AUTHENTICATED) {
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}

	@Override
	public void onSampleCancelled(Throwable error, SampleController controller) {
		cancel(error);
	}

	@Override
	public void addSampleResponse(SampleResponse resp, SampleController controller) {
		mResponses.add(resp);
	}

	@Override
	public void onSampleControllerFinished(SampleController controller) {
		// Advances to the next sample request, or hands every collected response to the request
		// once the last one has finished.
		mSampleIndex++;

		if (mSampleIndex != mCaptureRequest.getSampleRequests().size()) {
			startNextCapture();
		} else {
			mCaptureRequest.captureCompleted(mResponses);
			finish();
		}
	}
	
	@Override
	public void startRequest(SampleController controller, String sampleType, JsonObject meta) {
		startCapture(sampleType, controller.getRequest(), controller, meta);
	}
	
	@Override
	public void onRequestedRestart() {
		// Every request runs again, so the responses, the index and the sample list are reset.
		mContent = new ArrayList<CaptureSample>(mCaptureRequest
				.getSampleRequests().size());
		mResponses = new ArrayList<SampleResponse>();
		mSampleIndex = 0;
		
		if(mPreview != null) {
			// Stops the running preview; the next startCapture finishes it when replacing it.
			mPreview.stopPreview();
		}
		
		startNextCapture();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Permission results go to the current preview; with none showing they are dropped.
		if (mPreview != null) {
			mPreview.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	@SuppressLint("NewApi")
	private void __requestPermissions(String[] permissions, int requestCode) {
		ActivityCompat.requestPermissions(this, permissions, requestCode);
	}

	@Override
	public void requestPermissions(String[] permissions,
			String[] requestStrings, int requestCode) {
		__requestPermissions(permissions, requestCode);
	}

	@Override
	public void onBackPressed() {
		// Do not go back
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key events go to the preview first when one is showing, otherwise to the default
		// handling; the three handlers below work the same way.
		return (mPreview != null) ? mPreview.onKeyDown(keyCode, event)
				: super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return (mPreview != null) ? mPreview.onKeyLongPress(keyCode, event)
				: super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return (mPreview != null) ? mPreview.onKeyUp(keyCode, event) : super
				.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return (mPreview != null) ? mPreview.onKeyMultiple(keyCode, repeatCount, event) : super.onKeyMultiple(keyCode, repeatCount, event);
	}
}
