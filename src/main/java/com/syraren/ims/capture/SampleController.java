package com.syraren.ims.capture;

import android.util.Log;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Steps through the sample types of one request, skipping types whose biotypes are already
 * covered, and reports one response to its parent when done.
 */
public class SampleController implements CaptureListener {
	/* Current sample index */
	int mSampleIndex = 0;
	/* Required samples (number left to capture), by bio type */
	HashMap<Integer, Integer> mRequiredBiotypes = new HashMap<Integer, Integer>();
	/* Required samples (number left to capture), by sample type */
	HashMap<String, Integer> mRequiredSamples = new HashMap<String, Integer>();
	/**
	 * The controller which we interact with
	 */
	protected final CaptureTypeController mParent;
	/**
	 * The capture request 
	 */
	private final CaptureRequest.SampleRequest mRequest;
	/* The current capture response */
	protected SampleResponse mCurResponse;
	
	public SampleController(CaptureTypeController parent, CaptureRequest.SampleRequest request) {
		mParent = parent;
		mRequest = request;
		// Translate capture type, required for later methods.
		mRequest.setCaptureType( CaptureAlgorithm.getCorrectedCaptureType(mRequest.getCaptureType()) );
		// Create capture response. 
		mCurResponse = new SampleResponse(mRequest.getCaptureId(), mRequest.getCaptureType());
		// Initialize remaining required samples per bioTypes.
		for (String sampleType : mRequest.getSampleTypes()) {
			incRequiredSamples(sampleType);
			List<Integer> bioTypes = CaptureAlgorithm.getBioTypesForCaptureType(sampleType);
			if (bioTypes != null) {
				for (Integer bioType : bioTypes) {
					incRequiredSamples(bioType.intValue());
				}
			}
		}
		// Debugging.
		String smpString = "[";
		for (String s : request.getSampleTypes()) {
			smpString += s + " ";
		}
		smpString += "]";
		String bioString = "{";
		for (Map.Entry<Integer, Integer> entry : mRequiredBiotypes.entrySet()) {
			bioString += String.format("%d:%d ", entry.getKey(), entry.getValue());
		}
		bioString += "}";
		Log.d("SAMPLES", String.format("samples %s, bioTypes %s", smpString, bioString));
	}

	public void start() {
		// Starts at -1 so the first step's getCurrentSampleType gives null and nothing is skipped
		// by the biotype check; the skip loop then advances the index.
		mSampleIndex = -1;
		startNextCapture();
	}
	
    /**
     * Advances past non-capturable types and types where any biotype count has reached zero. Stops
     * at a type still needing all its biotypes, or at the list length.
     */
    protected void skipToNextNeededSample() {
        // Check to see if we've already captured any bioTypes or facevoice & passphrase.  If we have, skip it.
        while (mSampleIndex < mRequest.getSampleTypes().length) {
        		// Check for nonCapturableBioType.
        		if( CaptureAlgorithm.isNonCapturableType( getCurrentSampleType() ) ) {
        			mSampleIndex++;
        			continue;
        		}
        		// Check to see if any of the requiredBioTypes are satisfied.  If so, we are good.
        		List<Integer> bioTypes = CaptureAlgorithm.getBioTypesForCaptureType( getCurrentSampleType() );
        		if (bioTypes != null) {
        			boolean anyFinished = false;
        			for (Integer bioType : bioTypes) {
        				if( getRequiredSamples( bioType.intValue() ) == 0 ) {
        					anyFinished = true;
        					break;
        				}
        			}
        			if( !anyFinished ) {
        				break; // Out of the loop.
            		}
        		}
            mSampleIndex++;
        }
    }

	protected void startNextCapture() {
		skipToNextNeededSample();
		
		if (mSampleIndex == mRequest.getSampleTypes().length) {
			// An empty response is not reported, though the parent is still told the controller
			// finished.
			if( mCurResponse != null && mCurResponse.getSamples()!= null && mCurResponse.getSamples().size() != 0 ) {
				mParent.addSampleResponse( mCurResponse, this );
			}
			mParent.onSampleControllerFinished( this );
		} else {
			JsonObject meta = new JsonObject();
			meta.addProperty("required_samples",
					getRequiredSamples(getCurrentSampleType()));
			mParent.startRequest(this, getCurrentSampleType(), meta);
		}
	}

	/** Get the current required sampleType. */
	protected String getCurrentSampleType() {
		return (mSampleIndex >= 0 && mSampleIndex < mRequest.getSampleTypes().length) ? 
				mRequest.getSampleTypes()[mSampleIndex] : null;
	}

	/** Check against local verify failure. */
	static boolean didLocalVerifyFail(CaptureSample sample) {
		boolean result = true;
		if (sample != null && CaptureAlgorithm.isLocalVerifyBioType(sample.mBioType) ) {
			if (sample.mContent != null && sample.mContent.length == 1
					&& Byte.valueOf(sample.mContent[0]).intValue() == CaptureTypes.LOCAL_VERIFY_STATUS_AUTHENTICATED) {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	/** Get number of required samples of specific sampleType. */
	private int getRequiredSamples(String sampleType) {
		// Ensure that it exists.
		if (!mRequiredSamples.containsKey(sampleType)) {
			// Missing entries are created at zero, so counts read as zero until first incremented
			// and may go negative on decrement.
			mRequiredSamples.put(sampleType, 0);
		}
		return mRequiredSamples.get(sampleType);
	}

	/** Increment number of required samples of specific sampleType. */
	private void incRequiredSamples(String sampleType) {
		mRequiredSamples.put(sampleType, getRequiredSamples(sampleType) + 1);
	}

	/** Decrement number of required samples of specific sampleType. */
	private void decRequiredSamples(String sampleType) {
		mRequiredSamples.put(sampleType, getRequiredSamples(sampleType) - 1);
	}

	/** Get number of required samples of specific bioType. */
	private int getRequiredSamples(int bioType) {
		// Ensure that it exists.
		if (!mRequiredBiotypes.containsKey(bioType)) {
			mRequiredBiotypes.put(bioType, 0);
		}
		return mRequiredBiotypes.get(bioType);
	}

	/** Increment number of required samples of specific biotype. */
	private void incRequiredSamples(int bioType) {
		mRequiredBiotypes.put(bioType, getRequiredSamples(bioType) + 1);
	}

	/** Decrement number of required samples of specific bioType. */
	private void decRequiredSamples(int bioType) {
		mRequiredBiotypes.put(bioType, getRequiredSamples(bioType) - 1);
	}

	/** Add sample to mCurResponse and internal collections. */
	private void addSample(CaptureSample sample) {
		if (sample != null) {
			decRequiredSamples(sample.mBioType);
			mCurResponse.addSample(sample);
		}
	}
	
	// ------------------------------------
	// Interface: CaptureListener
	// ------------------------------------
	@Override
	public void onCaptureComplete(List<CaptureSample> data) {
		// Iterative collection of new bioSamples.
		if (data != null && data.size() > 0) {
			String current = getCurrentSampleType();
			// For facevoice, only the first face and first passphrase sample each become a
			// separate response; remaining samples are dropped and nothing is added to
			// mCurResponse.
			if (CaptureAlgorithm.AlgCodeFragment.facevoice.getCaptureType().equals(current)) {
				// Add the first face sample and the first voice sample as their own responses.
				boolean foundFace = false;
				boolean foundVoice = false;
				for (CaptureSample sample : data) {
					if (CaptureAlgorithm.get("face").getBioType() == sample.mBioType && !foundFace) {
						foundFace = true;
						SampleResponse resp = new SampleResponse(null, "face");
						resp.addSample(sample);
						mParent.addSampleResponse(resp, this);
						// Decrement already here, so startNextCapture() can determine if capture is needed further.
						decRequiredSamples(sample.mBioType);
					} else if (CaptureAlgorithm.get("passphrase").getBioType() == sample.mBioType && !foundVoice) {
						foundVoice = true;
						SampleResponse resp = new SampleResponse(null, "passphrase");
						resp.addSample(sample);
						mParent.addSampleResponse(resp, this);
						// Decrement already here, so startNextCapture() can determine if capture is needed further.
						decRequiredSamples(sample.mBioType);
					}
					if (foundFace && foundVoice) break;
				}
				startNextCapture();
				return;
			} else {
				// Add samples to curResponse (except for facevoice).
				for (CaptureSample sample : data) {
					Log.d("SAMPLE", sample.toString());
					// One failed local verify cancels the whole request; samples already added
					// stay in mCurResponse.
					if (didLocalVerifyFail(sample)) {
						mParent.onSampleCancelled(null, this);
						return;
					} else {
						addSample(sample);
					}
				}
			}
		}
		// Null or empty data still advances to the next needed sample.
		startNextCapture();
	}

	@Override
	public void onCaptureCancelled(Throwable error) {
		mParent.onSampleCancelled(error, this);
	}

	@Override
	public void onRequestedRestart() {
		mParent.onRequestedRestart();
	}

	@Override
	public void requestPermissions(String[] permissions,
			String[] requestStrings, int requestCode) {
		mParent.requestPermissions(permissions, requestStrings, requestCode);
	}
	
	public CaptureRequest.SampleRequest getRequest() {
		return mRequest;
	}
}
