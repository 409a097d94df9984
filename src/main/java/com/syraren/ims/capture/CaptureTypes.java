/*
 * Collects constants and lookups for capture types: modality names, numeric bio types,
 * local-verify status codes, and sets named server, local, uncapturable and all. It keeps one
 * shared default yes/no sample and checks whether a local-verify sample reports success. It maps
 * capture types to JSON device-requirement lists. It also lists the capture types available on the
 * device, built from preview support, fingerprint and the non-capturable algorithms. The
 * non-capturable check and the bio-type lookup delegate to CaptureAlgorithm.
 */
package com.syraren.ims.capture;

import android.content.Context;
import android.hardware.Camera;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syraren.ims.capture.preview.CapturePreviewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CaptureTypes {

	/**
	 * One shared instance is returned by every getDefaultYesNo call and added to responses by
	 * CaptureRequest, so any change to it affects all later uses.
	 */
	private static final CaptureSample DEFAULT_YESNO = new CaptureSample();
	
	static {
		DEFAULT_YESNO.mBioType = CaptureTypes.BIOTYPE_YESNO;
		// The single content byte is 0, the same value as LOCAL_VERIFY_STATUS_AUTHENTICATED.
		DEFAULT_YESNO.mContent = new byte[]{0};
	}
	
	public static CaptureSample getDefaultYesNo() {
		return DEFAULT_YESNO;
	}
	
	/**
	 * True only for a sample whose bio type CaptureAlgorithm accepts as local-verify and whose
	 * content is exactly one byte equal to LOCAL_VERIFY_STATUS_AUTHENTICATED. A null sample,
	 * content {1}, or two bytes all give false.
	 */
	public static boolean localVerifyAuthenticated(CaptureSample sample) {
		boolean ret = true;

		if (sample == null || !CaptureAlgorithm.isLocalVerifyBioType(sample.mBioType) || sample.mContent == null || sample.mContent.length != 1) {
			ret = false;
		} else if (Byte.valueOf(sample.mContent[0]).intValue() != LOCAL_VERIFY_STATUS_AUTHENTICATED) {
			ret = false;
		}

		return ret;
	}

	/**
	 * Returned by CaptureRequest.getGlobalModality for requests that hold several samples and no
	 * explicit type.
	 */
	public static final String MULTI_TYPE_BIOMETRIC = "multi-type biometric";

	public static final int LOCAL_VERIFY_STATUS_AUTHENTICATED = 0;

	public static final int LOCAL_VERIFY_STATUS_UNAUTHENTICATED = 1;

	public static final int LOCAL_VERIFY_STATUS_DEVICE_ERROR = 2;

	public static final String CAPTURE_TYPE_FACE = "face";

	public static final String CAPTURE_TYPE_FINGERPRINT = "fingerprint";

	public static final String CAPTURE_TYPE_LIVEFACE = "liveface";

	/**
	 * Of the two voice names, only "passphrase" belongs to serverCaptureTypes and has a
	 * device-requirement entry.
	 */
	public static final String CAPTURE_TYPE_VOICE = "passphrase";
	public static final String CAPTURE_TYPE_VOICE_ALT = "voice";

	public static final String CAPTURE_TYPE_FACEVOICE = "facevoice";

	public static final String CAPTURE_TYPE_YESNO = "yesno";

	public static final String CAPTURE_TYPE_LIVEVOICE = "livevoice";

	public static final String CAPTURE_TYPE_PIN = "pin";
	
	public static final String CAPTURE_TYPE_PALM = "palm";
	
	@Deprecated
	public static final int BIOTYPE_FACE = 40;
	@Deprecated
	public static final int BIOTYPE_VOICE = 60;

	@Deprecated
	public static final int BIOTYPE_PIN = 141;
	@Deprecated
	public static final int BIOTYPE_PALM_LEFT = 151;
	@Deprecated
	public static final int BIOTYPE_PALM_RIGHT = 150;

	@Deprecated
	public static final int BIOTYPE_LIVEVOICE = 65;

	public static final int BIOTYPE_MULTI = 0x1F40;

	public static final int BIOTYPE_FINGERPRINT = 0x2329;

	public static final int BIOTYPE_YESNO = 0x232B;

	public static final Set<String> serverCaptureTypes = new HashSet<String>() {
        {
            add(CAPTURE_TYPE_FACE);
            add(CAPTURE_TYPE_VOICE);
            add(CAPTURE_TYPE_PIN);
            add(CAPTURE_TYPE_PALM);
        }
    };

    public static final Set<String> localCaptureTypes = new HashSet<String>() {
        {
            add(CAPTURE_TYPE_FACEVOICE);
            add(CAPTURE_TYPE_FINGERPRINT);
            add(CAPTURE_TYPE_YESNO);
            add(CAPTURE_TYPE_LIVEFACE);
        }
    };

    /**
     * isNonCapturableType below asks CaptureAlgorithm and does not read this set.
     */
    public static final Set<String> uncapturableCaptureTypes = new HashSet<String>() {
        {
            add(CAPTURE_TYPE_YESNO);
        }
    };

    /**
     * Copies the server set at class initialisation and adds the local set; later changes to
     * either source set do not reach it.
     */
    public static final Set<String> allCaptureTypes = new HashSet<String>(serverCaptureTypes) {
        {
            addAll(localCaptureTypes);
        }
    };

	public static boolean isNonCapturableType(String captureType) {
		return CaptureAlgorithm.isNonCapturableType(captureType);
	}

	public static List<Integer> getBioTypesForCaptureType(String captureType) {
		return CaptureAlgorithm.getBioTypesForCaptureType(captureType);
	}
	
	/**
	 * Maps a capture type to a JSON array of requirement objects, each with a "type" and
	 * optionally a "capabilities" object; filled once in the static block below.
	 */
	private static final HashMap<String, JsonArray> CAPTURE_TYPE_DEVICE_REQUIREMENTS;
	
	static {
		CAPTURE_TYPE_DEVICE_REQUIREMENTS = new HashMap<String, JsonArray>();
		
		{
			// Face needs one CAMERA entry with no capability constraints.
			JsonArray req = new JsonArray();
			JsonObject camera = new JsonObject();
			camera.addProperty("type", "CAMERA");
			req.add(camera);
			
			CAPTURE_TYPE_DEVICE_REQUIREMENTS.put(CAPTURE_TYPE_FACE, req);
		}
		
		{
			JsonArray req = new JsonArray();
			JsonObject microphone = new JsonObject();
			microphone.addProperty("type", "MICROPHONE");
			
			CAPTURE_TYPE_DEVICE_REQUIREMENTS.put(CAPTURE_TYPE_VOICE, req);
		}
		
		{
			JsonArray req = null;
			// Facevoice needs a camera whose facing list holds the Android front-facing constant,
			// written as an integer by %d, plus a microphone.
			String reqString = String.format("[{\"type\":\"%s\", \"capabilities\":{\"facing\":[%d]}},{\"type\":\"%s\"}]", "CAMERA", Camera.CameraInfo.CAMERA_FACING_FRONT, "MICROPHONE");
			req = new JsonParser().parse(reqString).getAsJsonArray();
			
			CAPTURE_TYPE_DEVICE_REQUIREMENTS.put(CAPTURE_TYPE_FACEVOICE, req);
		}
		
		{
			JsonArray req = null;
			// Fingerprint needs a FINGERPRINT device whose "available" capability lists the values
			// 1, true and "true".
			String reqString = String.format("[{\"type\":\"%s\", \"capabilities\":{\"available\":[1,true,\"true\"]}}]", "FINGERPRINT");
			req = new JsonParser().parse(reqString).getAsJsonArray();
			
			
			CAPTURE_TYPE_DEVICE_REQUIREMENTS.put(CAPTURE_TYPE_FINGERPRINT, req);
		}
		
		{
			// Yesno maps to an empty array, so it lists no device requirements.
			JsonArray req = new JsonArray();
			
			CAPTURE_TYPE_DEVICE_REQUIREMENTS.put(CAPTURE_TYPE_YESNO, req);
		}
	}

	/**
	 * Starts from the types the preview factory supports, ignoring a null list. It adds
	 * fingerprint if absent, without checking hardware, then appends the sample type of each
	 * algorithm that reports itself as not capturable.
	 */
	public static List<String> getAvailableCaptureTypes(Context ctx) {
        
	    List<String> ret = new ArrayList<String>();

        List<String> capturePreviews = CapturePreviewFactory.getInstance(ctx).getSupportedCaptureTypes();
        if (capturePreviews != null) {
            ret.addAll(capturePreviews);
        }

        if (!ret.contains(CAPTURE_TYPE_FINGERPRINT)) {
            ret.add(CAPTURE_TYPE_FINGERPRINT);
        }

		for (CaptureAlgorithm captureAlgorithm : CaptureAlgorithm.getCaptureAlgorithms()) {
			if (!captureAlgorithm.isCapturable()) {
				ret.add(captureAlgorithm.getSampleType());
			}
		}

        return ret;
	}

    @Deprecated
    public static List<String> getAvailableCaptureTypes() {
        return getAvailableCaptureTypes(null);
    }
}
