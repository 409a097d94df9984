/*
 * Maps capture types such as "face", "passphrase" or "fingerprint" to algorithm descriptors that
 * carry an algorithm code, an integer bio type, a sample type and guardian and capturable flags. A
 * static registry starts with seven entries and can be replaced entry by entry through set(),
 * which also raises the initialized flag. Lookups and updates by capture type go through
 * getCorrectedCaptureType, so "voice" resolves to "passphrase" and "liveface" to "face". The
 * nested enum ties each algorithm code to a preview class, and a second static map turns capture
 * or sample types into device types.
 */
package com.syraren.ims.capture;

import android.annotation.SuppressLint;

import com.syraren.ims.capture.preview.AndroidOsFingerprintPreview;
import com.syraren.ims.capture.preview.CapturePreview;
import com.syraren.ims.capture.preview.FaceCaptureFragment;
import com.syraren.ims.capture.preview.FaceVoiceFragment;
import com.syraren.ims.capture.preview.MicrophoneFragment;
import com.syraren.ims.capture.preview.PinPreview;
import com.syraren.ims.capture.preview.palm.PalmPreview;
import com.syraren.ims.capture.preview.palm.rrpalm.PalmRRPreview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CaptureAlgorithm {

	public static final int BIOTYPE_DEFAULT_FACE = 40;
	public static final int BIOTYPE_DEFAULT_VOICE = 60;

	/**
	 * Stays false until the first call to set(); writing through the map returned by
	 * getCaptureTypeAlgorithms does not change it.
	 */
	private static boolean initialized = false;

	/**
	 * Each constant's name is the algorithm code itself, paired with its capture type and preview
	 * class; yesno has a null preview class, so getCapturePreviewClass returns null for it.
	 */
	public enum AlgCodeFragment {
		cogface("face", FaceCaptureFragment.class),
		rankoneface("face", FaceCaptureFragment.class),
		spropass("passphrase", MicrophoneFragment.class),
		validsoftpass("passphrase", MicrophoneFragment.class),
		htpalm("palm", PalmPreview.class),
		htpalml("palm", PalmPreview.class),
		htpalmr("palm", PalmPreview.class),
		rrpalm("palm", PalmRRPreview.class),
		palmrr("palm", PalmRRPreview.class),
		palmid("palm", PalmRRPreview.class),
		palmrrr("palm", PalmRRPreview.class),
		palmidr("palm", PalmRRPreview.class),
		pin("pin", PinPreview.class),
		facevoice("facevoice", FaceVoiceFragment.class),
		liveface("liveface", FaceCaptureFragment.class),
		livevoice("livevoice", MicrophoneFragment.class),
		fingerprint("fingerprint", AndroidOsFingerprintPreview.class),
		yesno("yesno", null);

		private final Class<? extends CapturePreview> capturePreviewClass;
		private final String captureType;

		private AlgCodeFragment(String captureType, Class<? extends CapturePreview> capturePreviewClass) {
			this.capturePreviewClass = capturePreviewClass;
			this.captureType = captureType;
		}

		public Class<? extends CapturePreview> getCapturePreviewClass() {
			return capturePreviewClass;
		}

		/**
		 * Scans values() for an exact, case-sensitive name match and returns null for an unknown
		 * or null code instead of throwing as valueOf would.
		 */
		public static AlgCodeFragment get(String value) {
			AlgCodeFragment result = null;
			for (AlgCodeFragment algCodeFragment : values()) {
				if (algCodeFragment.name().equals(value)) {
					result = algCodeFragment;
					break;
				}
			}
			return result;
		}

		public String getCaptureType() {
			return captureType;
		}
	}

	/**
	 * Holds the five codes that the enum routes to PalmRRPreview; membership is an exact string
	 * test.
	 */
	public static final Set<String> palmRrCaptureAlgCodes = new HashSet<String>() {
		{
			add(AlgCodeFragment.palmrr.name());
			add(AlgCodeFragment.palmid.name());
			add(AlgCodeFragment.palmrrr.name());
			add(AlgCodeFragment.palmidr.name());
			add(AlgCodeFragment.rrpalm.name());
		}
	};

	public static boolean isAlgCodePalmRedRocks(String algCode) {
		return palmRrCaptureAlgCodes.contains(algCode);
	}

	/**
	 * The starting registry has no "palm" entry, so this returns false until set("palm", ...)
	 * registers one.
	 */
	public static boolean isPalmRedRocks() {
		boolean result = false;
		final CaptureAlgorithm captureAlgorithm = CaptureAlgorithm.get("palm");
		if (captureAlgorithm != null) {
			result = isAlgCodePalmRedRocks(captureAlgorithm.algCode);
		}
		return result;
	}

	public static final String ALG_CODE_DEFAULT_FACE = AlgCodeFragment.cogface.name();
	public static final String ALG_CODE_DEFAULT_PASSPHRASE = AlgCodeFragment.spropass.name();

	/**
	 * The four-argument constructor leaves guardian false and capturable true for both defaults.
	 */
	public static final CaptureAlgorithm CAPTURE_ALGORITHM_DEFAULT_FACE = new CaptureAlgorithm(ALG_CODE_DEFAULT_FACE,
			BIOTYPE_DEFAULT_FACE, "face", "face");
	public static final CaptureAlgorithm CAPTURE_ALGORITHM_DEFAULT_PASSPHRASE = new CaptureAlgorithm(ALG_CODE_DEFAULT_PASSPHRASE, BIOTYPE_DEFAULT_VOICE,
			"passphrase", "passphrase");
	/**
	 * The three-argument form derives the sample type by correcting "palm", which stays "palm".
	 */
	public static final CaptureAlgorithm CAPTURE_ALGORITHM_DEFAULT_PALM = new CaptureAlgorithm(AlgCodeFragment.htpalm.name(), 150, "palm");
	public static final CaptureAlgorithm CAPTURE_ALGORITHM_FINGERPRINT = new CaptureAlgorithm(
			AlgCodeFragment.fingerprint.name(), CaptureTypes.BIOTYPE_FINGERPRINT, "fingerprint", "fingerprint", true);
	/**
	 * The only starting entry built as non-capturable, which is what isBioTypeNonCapturable
	 * reports for its bio type.
	 */
	public static final CaptureAlgorithm CAPTURE_ALGORITHM_YESNO = new CaptureAlgorithm(AlgCodeFragment.yesno.name(), CaptureTypes.BIOTYPE_YESNO,
			"yesno", "yesno", true, false);

	/**
	 * The constructor corrects the capture type "liveface" to "face", so getCaptureType returns
	 * "face" while the sample type stays "liveface"; it shares code and bio type 40 with the
	 * default face entry.
	 */
	public static final CaptureAlgorithm CAPTURE_ALGORITHM_LIVEFACE = new CaptureAlgorithm(ALG_CODE_DEFAULT_FACE, BIOTYPE_DEFAULT_FACE,
			"liveface", "liveface", true);
	public static final CaptureAlgorithm CAPTURE_ALGORITHM_LIVEVOICE = new CaptureAlgorithm(ALG_CODE_DEFAULT_PASSPHRASE, BIOTYPE_DEFAULT_VOICE,
			"livevoice", "livevoice", true);
	public static final CaptureAlgorithm CAPTURE_ALGORITHM_FACEVOICE = new CaptureAlgorithm(AlgCodeFragment.facevoice.name(), CaptureTypes.BIOTYPE_MULTI,
			"facevoice", "facevoice", false);

	/**
	 * Keys are used as written here, but get(String) corrects its argument, so get("liveface")
	 * returns whatever is stored under "face".
	 */
	@SuppressLint("UseSparseArrays")
	private static Map<String, CaptureAlgorithm> captureTypeAlgorithms = new HashMap<String, CaptureAlgorithm>() {
		{
			put("fingerprint", CAPTURE_ALGORITHM_FINGERPRINT);
			put("yesno", CAPTURE_ALGORITHM_YESNO);
			put("facevoice", CAPTURE_ALGORITHM_FACEVOICE);
			put("liveface", CAPTURE_ALGORITHM_LIVEFACE);
			put("livevoice", CAPTURE_ALGORITHM_LIVEVOICE);
			put("face", CAPTURE_ALGORITHM_DEFAULT_FACE);
			put("passphrase", CAPTURE_ALGORITHM_DEFAULT_PASSPHRASE);
		}
	};

	/**
	 * Keys are not corrected, so "voice" or "liveface" yields null here.
	 */
	@SuppressLint("UseSparseArrays")
	private final static HashMap<String, String> DEVICE_TYPE_FOR_CAPTURE_TYPE = new HashMap<String, String>() {
		{
			put("face", "CAMERA");
			put("passphrase", "MICROPHONE");
			put("livevoice", "MICROPHONE");
			put("fingerprint", "FINGERPRINT");
			put("palm", "CAMERA");
		}
	};

	public static String getDeviceTypeForCaptureType(String captureType) {
		return DEVICE_TYPE_FOR_CAPTURE_TYPE.get(captureType);
	}

	/**
	 * Returns the device type of the first registry entry with a matching bio type. For 60,
	 * passphrase and livevoice both give "MICROPHONE". For 40, face gives "CAMERA" but liveface
	 * gives null, because its sample type has no device entry, so the result depends on HashMap
	 * iteration order.
	 */
	public static String getDeviceTypeAbleToCaptureBioType(int bioType) {
		String result = null;

		for (final CaptureAlgorithm algorithm : captureTypeAlgorithms.values()) {
			if (algorithm.bioType == bioType) {
				result = CaptureAlgorithm.getDeviceTypeForCaptureType(algorithm.sampleType);
				break;
			}
		}

		return result;
	}

	private final String algCode;
	private final int bioType;
	private final String captureType;
	private final String sampleType;
	private final boolean guardian;
	private final boolean capturable;
	/**
	 * The only mutable instance field; it is null until setLicenseData is called.
	 */
	private String licenseData;

	/**
	 * The sample type is the corrected capture type, so "voice" yields "passphrase" for both.
	 */
	public CaptureAlgorithm(String algCode, int bioType, String captureType) {
		this(algCode, bioType, captureType, getCorrectedCaptureType(captureType));
	}

	public CaptureAlgorithm(String algCode, int bioType, String captureType, String sampleType) {
		this(algCode, bioType, captureType, sampleType, false, true);
	}

	public CaptureAlgorithm(String algCode, int bioType, String captureType, String sampleType, boolean guardian) {
		this(algCode, bioType, captureType, sampleType, guardian, true);
	}

	/**
	 * The capture type is always stored corrected, while the sample type is kept exactly as
	 * passed.
	 */
	public CaptureAlgorithm(String algCode, int bioType, String captureType, String sampleType, boolean guardian, boolean capturable) {
		this.algCode = algCode;
		this.bioType = bioType;
		this.captureType = getCorrectedCaptureType(captureType);
		this.sampleType = sampleType;
		this.guardian = guardian;
		this.capturable = capturable;
	}

	/**
	 * Both bounds are inclusive: 9000 and 9999 return true, 8999 and 10000 do not.
	 */
	public static boolean isLocalVerifyBioType(int bioType) {
		return bioType <= 9999 && bioType >= 9000;
	}

	/**
	 * Only the first entry with a matching bio type decides; an unknown bio type returns false.
	 */
	public static boolean isBioTypeNonCapturable(int bioType) {
		boolean result = false;
		for (final CaptureAlgorithm captureAlgorithm : captureTypeAlgorithms.values()) {
			if (captureAlgorithm.bioType == bioType) {
				if (!captureAlgorithm.capturable) {
					result = true;
				}
				break;
			}
		}
		return result;
	}

	/**
	 * Non-null input is trimmed and lower-cased before the lookup, so " Yesno " and "yesno" are
	 * treated alike.
	 */
	public static boolean isNonCapturableType(String captureType) {
		if (captureType != null) {
			captureType = captureType.trim().toLowerCase();
		}
		return CaptureTypes.uncapturableCaptureTypes.contains(captureType);
	}

	/**
	 * Returns null when the type has no registry entry. "facevoice" expands to the face and
	 * passphrase bio types, [40, 60] with the defaults; any other type gives a one-element list.
	 */
	public static List<Integer> getBioTypesForCaptureType(String captureType) {
		List<Integer> imsBioTypes = null;
		final String correctedCaptureType = getCorrectedCaptureType(captureType);
		if ((correctedCaptureType != null) && (get(correctedCaptureType) != null)) {
			if ("facevoice".equals(correctedCaptureType)) {
				imsBioTypes = new ArrayList<Integer>() {
					{
						add(CaptureAlgorithm.get("face").bioType);
						add(CaptureAlgorithm.get("passphrase").bioType);
					}
				};
			} else {
				final CaptureAlgorithm captureAlgorithm = get(correctedCaptureType);
				imsBioTypes = new ArrayList<Integer>() {
					{
						add(captureAlgorithm.bioType);
					}
				};
			}
		}
		return imsBioTypes;
	}

	/**
	 * Only the exact lower-case strings are remapped; any other value, null included, is returned
	 * unchanged.
	 */
	public static String getCorrectedCaptureType(final String captureType) {
		String result = captureType;
		if ("voice".equals(result)) {
			result = "passphrase";
		} else if ("liveface".equals(captureType)) {
			result = "face";
		}
		return result;
	}

	public String getCaptureType() {
		return captureType;
	}

	public int getBioType() {
		return bioType;
	}

	public String getSampleType() {
		return sampleType;
	}

	public String getAlgCode() {
		return algCode;
	}

	/**
	 * Alias of getBioType used by get(int).
	 */
	public int getValue() {
		return getBioType();
	}

	public boolean isGuardian() {
		return guardian;
	}

	public boolean isCaptureAlgorithm(String algCode) {
		return this.algCode.equals(algCode);
	}

	public boolean isCaptureType(String captureType) {
		return getCaptureType().equals(captureType);
	}

	public boolean isSampleType(String sampleType) {
		return getSampleType().equals(sampleType);
	}

	public boolean isBioType(int bioType) {
		return (getBioType() == bioType);
	}

	public boolean isCapturable() {
		return this.capturable;
	}

	/**
	 * The licence the tenant's algorithm carries for its engine, or null.
	 */
	public String getLicenseData() {
		return licenseData;
	}

	public void setLicenseData(String licenseData) {
		this.licenseData = licenseData;
	}

	/**
	 * Corrects the key first, so get("voice") returns the passphrase entry.
	 */
	public static CaptureAlgorithm get(String captureType) {
		return captureTypeAlgorithms.get(getCorrectedCaptureType(captureType));
	}

	/**
	 * Replaces the entry under the corrected key, so set("voice", a) overwrites "passphrase", and
	 * marks the registry initialized.
	 */
	public static void set(String captureType, CaptureAlgorithm algorithm) {
		captureTypeAlgorithms.put(getCorrectedCaptureType(captureType), algorithm);
		initialized = true;
	}

	/**
	 * Returns the first entry in iteration order whose bio type matches, or null when none does.
	 */
	public static CaptureAlgorithm get(int bioType) {
		CaptureAlgorithm result = null;
		for (final CaptureAlgorithm captureAlgorithm : captureTypeAlgorithms.values()) {
			if (captureAlgorithm.getValue() == bioType) {
				result = captureAlgorithm;
				break;
			}
		}
		return result;
	}

	/**
	 * The argument is not corrected but is compared with stored capture types, which are; an
	 * argument matching no entry returns false.
	 */
	public static boolean isGuardian(String captureType) {
		for (final CaptureAlgorithm captureAlgorithm : captureTypeAlgorithms.values()) {
			if (captureAlgorithm.getCaptureType().equals(captureType)) {
				return captureAlgorithm.isGuardian();
			}
		}
		return false;
	}

	public static Collection<CaptureAlgorithm> getCaptureAlgorithms() {
		return captureTypeAlgorithms.values();
	}

	/**
	 * Returns the registry map itself, so changes made through it bypass set() and
	 * getCorrectedCaptureType.
	 */
	public static Map<String, CaptureAlgorithm> getCaptureTypeAlgorithms() {
		return captureTypeAlgorithms;
	}

	public static boolean isInitialized() {
		return initialized;
	}
}
