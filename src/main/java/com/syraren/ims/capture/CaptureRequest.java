/*
 * Builds a biometric capture request from a list of modalities, shared metadata and a listener. It
 * sends the request to the capture activity inside an Intent and routes the result back to that
 * listener. build() stores the listener in a static map under a random UUID, and only that id
 * travels in the Intent; captureCompleted or captureCancelled look it up again and remove it. Each
 * modality becomes a SampleRequest. Its sample types come from a CaptureTypeTranslator, and its
 * parameters carry the shared metadata, the verify flag and any voice digits split into
 * characters. startCapture checks fingerprint hardware first, then launches the activity only if
 * some request needs capturing; otherwise it completes at once with responses made up for the
 * non-capturable types.
 */
package com.syraren.ims.capture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.syraren.ims.api.CaptureTypeTranslator;
import com.syraren.ims.api.SDKErrorCodeException;
import com.syraren.ims.capture.device.FingerprintDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CaptureRequest {
	// Example:
	// CaptureRequest request = new CaptureRequest.Builder()
	// .addModality("face", null)
	// .setListener(new CaptureRequestListener() {...})
	// .build();
	public static class Builder {
		/**
		 * May stay null; build still registers it, and the later lookups skip a null listener
		 * without calling anything.
		 */
		private CaptureRequestListener mListener;
		/**
		 * Kept in the order added, and build turns each entry into exactly one SampleRequest, so
		 * adding the same modality twice yields two requests.
		 */
		private ArrayList<IntermediateSampleRequest> mRequests = new ArrayList<Builder.IntermediateSampleRequest>();
		/**
		 * Attached to every built SampleRequest under "request_parameters" and also searched by
		 * getVoiceDigits for voice digits.
		 */
		private JsonObject mMetadata = new JsonObject();
		/**
		 * Defaults to true, so a builder that never calls isVerify produces a verify request.
		 */
		private boolean mIsVerify = true;
		/**
		 * Null means getGlobalModality derives the overall type from the sample requests.
		 */
		private String mCaptureType = null;

		/**
		 * Holds a modality and its parameters until build. Sample types are resolved only then, so
		 * a setTranslator call made after addModality still takes effect.
		 */
		private class IntermediateSampleRequest {
			public JsonObject mMetadata;
			public String mCaptureType;

			public IntermediateSampleRequest(String type, JsonObject meta) {
				mMetadata = meta;
				mCaptureType = type;

				// A null parameter object is replaced here so build can always add keys to it.
				if (mMetadata == null) {
					mMetadata = new JsonObject();
				}
			}

			public SampleRequest createSampleRequest(CaptureTypeTranslator trans) {
				// Falls back to a default translator when given null; build always passes
				// mTranslator, which is non-null by then.
				List<String> sampleTypes = (trans != null ? trans : new CaptureTypeTranslator()).getSamples(mCaptureType);
				String[] types = new String[0];

				// A null or empty list from the translator leaves a zero-length array, so sample
				// types are never null on this path.
				if (sampleTypes != null && sampleTypes.size() != 0) {
					types = sampleTypes.toArray(types);
				}
				return new SampleRequest(mCaptureType, mMetadata, types);
			}
		}

		/**
		 * Replaced only by a non-null setTranslator argument; build restores a default if it is
		 * null.
		 */
		private CaptureTypeTranslator mTranslator = new CaptureTypeTranslator();
		
		/**
		 * Looks for enrollData.voiceDigits first and falls back to a top-level voiceDigits key
		 * when the nested lookup gives null.
		 */
		protected JsonElement getVoiceDigits() {
			JsonElement ret = GsonUtil.getFromHeirarchy(mMetadata, "enrollData", "voiceDigits");
			if (ret == null) {
				ret = GsonUtil.getFromHeirarchy(mMetadata, "voiceDigits");
			}
			
			return ret;
		}
		
		/**
		 * Splits a string into an array of one-character primitives, e.g. "407" gives
		 * ["4","0","7"]; null or empty input returns null rather than an empty array.
		 */
		private JsonArray explodeString(String str) {
			JsonArray ret = null;
			
			if (str != null && !str.isEmpty()) {
				CharSequence seq = str.subSequence(0, str.length());
				ret = new JsonArray();
						
				for (int i = 0 ; i < seq.length() ; i += 1) {
					JsonPrimitive val = new JsonPrimitive(seq.charAt(i));
					ret.add(val);
				}
			}
			
			return ret;
		}
		
		/**
		 * Normalises voiceDigits into an array of arrays. Each string element is split into
		 * characters, e.g. ["12","34"] becomes [["1","2"],["3","4"]]. An inner array is kept whole
		 * and unsplit only if all its entries are primitives. Empty strings and other elements are
		 * dropped. A voiceDigits value that is not an array gives null, and the result can be an
		 * empty array.
		 */
		protected JsonArray getExplodedVoiceDigits() {
			JsonElement digits = getVoiceDigits();
			JsonArray arr = null;
			
			if (digits != null && digits.isJsonArray()) {
				arr = new JsonArray();
				for (JsonElement digitsElem : digits.getAsJsonArray()) {
					if (digitsElem != null) {
						if (digitsElem.isJsonPrimitive()) {
							String str = digitsElem.getAsJsonPrimitive().getAsString();
							JsonArray explodedSub = explodeString(str);
							if (explodedSub != null && explodedSub.size() > 0) {
								arr.add(explodedSub);
							}
						} else if (digitsElem.isJsonArray()) {
							// An empty inner array passes this check because the loop never runs,
							// so it is kept.
							boolean isArrOfStrings = true;
							for (JsonElement sub : digitsElem.getAsJsonArray()) {
								if (sub == null || !sub.isJsonPrimitive()) {
									isArrOfStrings = false;
									break;
								}
							}
							if (isArrOfStrings) {
								arr.add(digitsElem);
							}
						}
					}
				}
			}
			
			return arr;
		}

		/**
		 * Every call registers a new UUID entry for the current listener, so building twice from
		 * one builder registers it twice under different ids; each entry leaves the map only when
		 * its request completes or is cancelled.
		 */
		public CaptureRequest build() {
			String listenerId = java.util.UUID.randomUUID().toString();
			CaptureRequest.LISTENERS.put(listenerId, mListener);
			
			if (mTranslator == null) {
				mTranslator = new CaptureTypeTranslator();
			}
			
			JsonArray exploded = getExplodedVoiceDigits();
			List<SampleRequest> requests = new ArrayList<SampleRequest>(mRequests.size());
			for (IntermediateSampleRequest req : mRequests) {
				SampleRequest sample = req.createSampleRequest(mTranslator);
				// Every sample gets the same builder metadata under this key, replacing any
				// "request_parameters" the modality's own parameters had.
				sample.getParameters().add("request_parameters", mMetadata);
				sample.getParameters().addProperty("isVerify", mIsVerify);
				// With no usable voice digits the key is left untouched, so a voiceDigits value
				// from the modality parameters survives.
				if (exploded != null && exploded.size() != 0) {
					sample.getParameters().add("voiceDigits", exploded);
				}
				requests.add(sample);
			}
			return new CaptureRequest(listenerId, requests, mMetadata, mIsVerify, mCaptureType);
		}

		public Builder setTranslator(CaptureTypeTranslator translator) {
			// A null argument leaves the current translator in place.
			if (translator != null) {
				mTranslator = new CaptureTypeTranslator(translator);
			}
			return this;
		}

		public Builder setCaptureType(String type) {
			mCaptureType = type;
			return this;
		}

		public Builder setListener(CaptureRequestListener listener) {
			mListener = listener;
			return this;
		}

		public Builder addModality(String modality) {
			// Same effect as passing null, since IntermediateSampleRequest replaces null with an
			// empty object.
			return addModality(modality, new JsonObject());
		}

		public Builder addModality(String modality, JsonObject parameters) {
			mRequests.add(new IntermediateSampleRequest(modality, parameters));
			return this;
		}

		public Builder setMetadata(JsonObject metadata) {
			// Making a copy of the metadata locally
			if (metadata != null) {
				// The copy is made by serialising to JSON text and parsing it back, so later edits
				// to the caller's object do not reach the builder; null resets metadata to an
				// empty object.
				mMetadata = new JsonParser().parse(metadata.toString()).getAsJsonObject();
			} else {
				mMetadata = new JsonObject();
			}

			return this;
		}

		public Builder isVerify(boolean isVerify) {
			mIsVerify = isVerify;
			return this;
		}
	}


	/**
	 * A class that outlines the modality that should be requested
	 */
	public static class SampleRequest {
		/**
		 * Package-private fields that Gson serialises by name in putIntoIntent and restores in
		 * getFromIntent, so renaming one changes the JSON on both sides.
		 */
		String mCaptureType;
		JsonObject mParameters;
		String mCaptureId;
		String[] mSampleTypes;

		/**
		 * A null id gets a random UUID and null parameters get an empty object; sampleTypes is
		 * stored as given and may be null.
		 */
		public SampleRequest(String modality, JsonObject parameters, String[] sampleTypes, String id) {
			mCaptureType = modality;
			mParameters = parameters;

			if (mParameters == null) {
				mParameters = new JsonObject();
			}

			mCaptureId = id;
			if (mCaptureId == null) {
				mCaptureId = java.util.UUID.randomUUID().toString();
			}

			mSampleTypes = sampleTypes;

		}

		public SampleRequest(String modality, JsonObject parameters, String[] sampleTypes) {
			// Always supplies a random id, so the null-id branch is reached only through the
			// four-argument constructor.
			this(modality, parameters, sampleTypes, java.util.UUID.randomUUID().toString());
		}

		public String getCaptureId() {
			return mCaptureId;
		}

		public String getCaptureType() {
			return mCaptureType;
		}

		public String[] getSampleTypes() {
			return mSampleTypes;
		}

		public JsonObject getParameters() {
			return mParameters;
		}

		/**
		 * Reads the liveness_checks array and lowercases each entry, e.g. ["Blink","SMILE"] gives
		 * ["blink","smile"]; a missing or non-array value gives an empty array. Entries are read
		 * with getAsString, so they must be primitives.
		 */
		public String[] getLivenessChecks() {
			String[] ret;

			if (mParameters.has("liveness_checks")
					&& mParameters.get("liveness_checks").isJsonArray()) {
				JsonArray arr = mParameters.get("liveness_checks").getAsJsonArray();
				ret = new String[arr.size()];

				for (int i = 0; i < ret.length; i += 1) {
					ret[i] = arr.get(i).getAsString().toLowerCase();
				}
			} else {
				ret = new String[0];
			}
			return ret;
		}

		public boolean isModalityNonCapturable() {
			return CaptureAlgorithm.isNonCapturableType(getCaptureType());
		}

		public void setCaptureType(String captureType) {
			mCaptureType = captureType;
		}
	}


	/**
	 * Keys inside the nested bundle shared by putIntoIntent and getFromIntent; both sides must use
	 * the same strings.
	 */
	private static final String REQUEST_BUNDLE_KEY = "REQUEST_BUNDLE_KEY";
	private static final String LISTENER_ID_KEY = "LISTENER_ID_KEY";
	private static final String REQUESTS_KEY = "REQUESTS_KEY";
	private static final String METADATA_KEY = "METADATA_KEY";
	private static final String TRANSLATOR_KEY = "TRANSLATOR_KEY";
	private static final String IS_VERIFY_KEY = "IS_VERIFY_KEY";
	private static final String CAPTURE_TYPE_KEY = "CAPTURE_TYPE_KEY";

	private String mListenerId = null;
	private JsonObject mMetadata;
	private String mCaptureType;
	private boolean mIsVerify;
	private List<SampleRequest> mSampleRequests;

	/**
	 * Process-wide map from listener id to listener. Removing on first completion or cancellation
	 * makes each registered listener fire at most once.
	 */
	private static HashMap<String, CaptureRequestListener> LISTENERS = new HashMap<String, CaptureRequestListener>();

	/**
	 * Private, so instances come only from Builder.build and getFromIntent; null metadata and a
	 * null list become empty values.
	 */
	private CaptureRequest(String listenerId, List<SampleRequest> requests, JsonObject metadata, boolean isVerify, String captureType) {
		mListenerId = listenerId;
		mMetadata = metadata;
		if (mMetadata == null) {
			mMetadata = new JsonObject();
		}
		mCaptureType = captureType;
		mIsVerify = isVerify;
		mSampleRequests = requests;
		if (mSampleRequests == null) {
			mSampleRequests = new ArrayList<SampleRequest>();
		}
	}
	
	/**
	 * An explicit capture type wins. Otherwise one request gives its own type, several give
	 * MULTI_TYPE_BIOMETRIC, and none gives null; e.g. face plus passphrase requests with no
	 * explicit type yield "multi-type biometric".
	 */
	public String getGlobalModality() {
		String ret = mCaptureType;
		
		if (ret == null) {
			if (mSampleRequests != null && mSampleRequests.size() > 0) {
				if (mSampleRequests.size() == 1) {
					ret = mSampleRequests.get(0).getCaptureType();
				} else {
					ret = CaptureTypes.MULTI_TYPE_BIOMETRIC;
				}
			}
		}
		
		return ret;
	}

	public JsonObject getMetadata() {
		return mMetadata;
	}

	public List<SampleRequest> getSampleRequests() {
		return mSampleRequests;
	}

	public boolean isVerify() {
		return mIsVerify;
	}

	public String getCaptureType() {
		return mCaptureType;
	}

	/**
	 * Only the listener id goes into the Intent, not the listener, and each SampleRequest is
	 * written as a separate Gson JSON string.
	 */
	public void putIntoIntent(Intent intent) {
		Bundle bundle = new Bundle();
		bundle.putString(LISTENER_ID_KEY, mListenerId);
		ArrayList<String> arr = new ArrayList<String>(mSampleRequests.size());
		Gson gson = new Gson();
		for (SampleRequest req : mSampleRequests) {
			arr.add(gson.toJson(req));
		}
		bundle.putStringArrayList(REQUESTS_KEY, arr);
		bundle.putString(METADATA_KEY, gson.toJson(mMetadata));
		bundle.putBoolean(IS_VERIFY_KEY, mIsVerify);
		bundle.putString(CAPTURE_TYPE_KEY, mCaptureType);

		intent.putExtra(REQUEST_BUNDLE_KEY, bundle);
	}

	/**
	 * Expects the bundle written by putIntoIntent. Metadata that is absent or fails to parse stays
	 * null, which the constructor turns into an empty object. A missing verify flag reads as
	 * false, the Bundle default.
	 */
	public static CaptureRequest getFromIntent(Intent intent) {
		Bundle bundle = intent.getBundleExtra(REQUEST_BUNDLE_KEY);
		String id = bundle.getString(LISTENER_ID_KEY);
		ArrayList<String> arr = bundle.getStringArrayList(REQUESTS_KEY);
		ArrayList<SampleRequest> reqs = new ArrayList<CaptureRequest.SampleRequest>(arr.size());
		Gson gson = new Gson();
		for (String data : arr) {
			reqs.add(gson.fromJson(data, SampleRequest.class));
		}

		String metaString = bundle.getString(METADATA_KEY);
		JsonObject meta = null;
		if (metaString != null) {
			try {
				meta = new JsonParser().parse(metaString).getAsJsonObject();
			} catch (Throwable t) {

			}
		}
		boolean isVerify = bundle.getBoolean(IS_VERIFY_KEY);
		String captureType = bundle.getString(CAPTURE_TYPE_KEY);

		return new CaptureRequest(id, reqs, meta, isVerify, captureType);
	}
	
	/**
	 * Reports liveface results under the face type, so the listener sees "face" for both.
	 */
	private void handleCaptureTypeSanitization(List<SampleResponse> data) {
		for (SampleResponse response : data) {
			if (response != null) {
				if (CaptureTypes.CAPTURE_TYPE_LIVEFACE.equals(response.getCaptureType())) {
					response.setCaptureType(CaptureTypes.CAPTURE_TYPE_FACE);
				}
			}
		}
	}

	/**
	 * Appends one response per non-capturable request to the caller's list in place, each holding
	 * the shared default yes/no sample, so the list passed in must be mutable. The first loop only
	 * logs existing yesno responses.
	 */
	private void handleNonCapturables(List<SampleResponse> data) {
		for (SampleResponse response : data) {
			if (response.getCaptureType().equals(CaptureTypes.CAPTURE_TYPE_YESNO)) {
				Log.d("YY_A", new Gson().toJson(response));
			}
		}
		for (SampleRequest req : mSampleRequests) {
			if (CaptureAlgorithm.isNonCapturableType(req.getCaptureType())) {
				SampleResponse resp = new SampleResponse(null, req.getCaptureType());
				resp.addSample(CaptureTypes.getDefaultYesNo());
				data.add(resp);
			}
		}
	}
	
	public static void addToExtra(JsonObject meta, String field, JsonElement addition) {
		if (meta != null) {
			if (!meta.has("__extra__") || meta.get("__extra__") == null || !meta.get("__extra__").isJsonObject()) {
				meta.add("__extra__", new JsonObject());
			}

			meta.get("__extra__").getAsJsonObject().add(field, addition);
		}
	}

	/**
	 * Invokes onCaptureComplete on the listener
	 * 
	 * @param data
	 */
	public void captureCompleted(List<SampleResponse> data) {
		// Non-capturable responses are added before the type rewrite, and both run before the
		// listener is looked up, so the listener receives the final list.
		handleNonCapturables(data);
		handleCaptureTypeSanitization(data);
		if (mListenerId != null && data != null) {
			// Removal makes delivery one-shot: a later completion or cancellation with the same id
			// finds nothing and calls no one.
			CaptureRequestListener listener = LISTENERS.remove(mListenerId);
			if (listener != null) {
				listener.onCaptureComplete(data);
			}
		}
	}

	/**
	 * Invokes onCaptureCancelled on the listener
	 * 
	 * @param error
	 */
	public void captureCancelled(Throwable error) {
		if (mListenerId != null) {
			CaptureRequestListener listener = LISTENERS.remove(mListenerId);
			if (listener != null) {
				listener.onCaptureCancelled(error);
			}
		}
	}

	/**
	 * Returns false for an empty request list, which makes startCapture complete immediately
	 * instead of launching the activity.
	 */
	public boolean containsCapturable() {
		for (SampleRequest req : mSampleRequests) {
			if (!req.isModalityNonCapturable()) {
				return true;
			}
		}
		return false;
	}

	public boolean containsNonCapturable() {
		for (SampleRequest req : mSampleRequests) {
			if (req.isModalityNonCapturable()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean containsCaptureType(String type) {
		boolean ret = false;
		
		if (type != null) {
			for (SampleRequest req : mSampleRequests) {
				if (type.equals(req.getCaptureType())) {
					ret = true;
					break;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * A null type counts as zero.
	 */
	public int getNumberOfCaptureType(String type) {
		int ret = 0;
		
		if (type != null) {
			for (SampleRequest req : mSampleRequests) {
				if (type.equals(req.getCaptureType())) {
					ret += 1;
				}
			}
		}
		
		return ret;
	}

	/**
	 * Starts the capture process. The results will be given to the listener that was set when the CaptureRequest was built.
	 * 
	 * @param activity
	 */
	public void startCapture(Activity activity) {
		if (activity == null) {
			throw new IllegalArgumentException("activity is null!");
		}

		// Only the first fingerprint request is checked, because of the break below. Missing
		// hardware support or no enrolled fingerprints cancels the whole request with an
		// SDKErrorCodeException and returns before any activity starts.
		for (SampleRequest request : mSampleRequests) {
			if (CaptureTypes.CAPTURE_TYPE_FINGERPRINT.equals(request.getCaptureType())) {
				FingerprintDevice device = FingerprintDevice.getFirstSupportedDevice(activity);

				if (device != null && device.isHWSupported(activity)) {
					if (!device.hasRegisteredFingerprints(activity)) {
						captureCancelled( new SDKErrorCodeException("sdk.no_registered_fingerprints",
										"gmi.client.cancelled",
										"sdk.no_registered_fingerprints"));
						return;
					}
				} else {
					captureCancelled( new SDKErrorCodeException("sdk.no_fingerprint_support",
									"gmi.client.cancelled",
									"sdk.no_fingerprint_support"));
					return;
				}
				break;
			}
		}

		// When every request is non-capturable, or there are none, no activity starts, and the
		// listener gets only the yes/no responses made in handleNonCapturables.
		if (containsCapturable()) {
			Intent intent = new Intent(activity, IMSCaptureActivity.class);
			putIntoIntent(intent);

			activity.startActivity(intent);
		} else {
			captureCompleted(new ArrayList<SampleResponse>());
		}
	}
}
