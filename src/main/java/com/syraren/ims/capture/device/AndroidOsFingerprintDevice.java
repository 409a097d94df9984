/*
 * Reports whether the Android OS fingerprint API can be used and keeps a light device record for
 * it. A process-wide support flag is computed from BiometricUtils by init, or lazily by
 * checkStaticInit the first time a non-null Context arrives. Per-instance capability and parameter
 * JSON objects are built lazily by checkInit when startPreview is called. Most CaptureDevice
 * lifecycle methods do nothing here, and the capture-stream methods throw
 * UnsupportedOperationException.
 */
package com.syraren.ims.capture.device;

import android.content.Context;
import android.view.SurfaceHolder;

import com.google.gson.JsonObject;
import com.syraren.ims.api.androidbiometric.BiometricUtils;
import com.syraren.ims.capture.CaptureSample;
import com.syraren.ims.capture.preview.CapturePreview;

import java.util.List;

/**
 * Implementation of FingerprintDevice that uses Android OS APIs to access
 * the supported Fingerprint hardware.
 */
public class AndroidOsFingerprintDevice extends FingerprintDevice {
	public static final String ID = "AndroidOsFingerprintDeviceID";
	/**
	 * Stays false until init runs, so support queries made only with a null Context report false.
	 */
	private static boolean IS_SUPPORTED = false;
	private static boolean STATIC_INIT = false;
	private boolean mInit = false;
	private JsonObject mCapabilities = null;
	private JsonObject mParameters = null;
	private CapturePreview mPreview;
	private int mBioType;
	
	public static void init(Context ctx) {
		synchronized (AndroidOsFingerprintDevice.class) {
			// Support needs both checks to pass: a supported SDK version and fingerprint hardware
			// present.
			IS_SUPPORTED = (BiometricUtils.isSdkVersionSupported() && 
					BiometricUtils.isHardwareSupported(ctx));
			// Once set, checkStaticInit skips later recomputation, but calling init directly
			// always recomputes the flag.
			STATIC_INIT = true;
		}
	}
	
	public void initialize() {
		synchronized(AndroidOsFingerprintDevice.this) {
			mCapabilities = new JsonObject();
			// Records 1 or 0 from the flag as it is at this moment, so it records 0 if the static
			// init has not run yet.
			mCapabilities.addProperty("available", IS_SUPPORTED ? 1 : 0);
			mParameters = new JsonObject();
			mInit = true;
		}
	}
	
	private void checkInit() {
		synchronized(this) {
			if(!mInit) {
				// initialize locks the same monitor again, which Java's reentrant monitors allow.
				initialize();
			}
		}
	}
	
	private static void checkStaticInit(Context ctx) {
		synchronized(AndroidOsFingerprintDevice.class) {
			if(ctx != null && !STATIC_INIT ) {
				init(ctx);
			}
		}
	}
	
	public void uninitialize() {
		// Only clears the flag, so the next checkInit builds fresh capability and parameter
		// objects.
		mInit = false;
	}

	@Override
	public boolean initialize(Context appContext, String imsConfig) {
		// NOP
		return false;
	}

	@Override
	public void addObserver(CaptureObserver observer)
			throws InvalidDeviceBufferException {
		// NOP
	}

	@Override
	public void destroy() {
		// NOP
	}

	@Override
	public void startPreview() {
		// NOP
	}

	@Override
	public void startCapture() {
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public String getType() {
		return CaptureDevice.CAPTURE_DEVICE_FINGERPRINT;
	}

	@Override
	public String getVersion() {
		return "1";
	}

	@Override
	public String getName() {
		return ID;
	}

	@Override
	public String getVendor() {
		return "N/A";
	}

	public void stopPreview() {
	}

	/**
	 * Only ensures instance init and stores the preview and bioType; no preview is started.
	 */
	public void startPreview(int bioType, CapturePreview preview, SurfaceHolder holder) {
		checkInit();
		mPreview = preview;
		mBioType = bioType;
	}

	public void startCaptureStream() {
		throw new UnsupportedOperationException();
	}

	public List<CaptureSample> stopCaptureStream() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean isLocalAuth(Context ctx) {
		return true;
	}
	
	@Override
	public boolean isHWSupported(Context ctx) {
		checkStaticInit(ctx);
		return IS_SUPPORTED;
	}
	
	@Override
	public boolean hasRegisteredFingerprints(Context ctx) {
		checkStaticInit(ctx);
		// && binds tighter than ?:, so the fingerprint lookup runs only when hardware is supported
		// and ctx is non-null; otherwise the result is false.
		return isHWSupported(ctx) && ctx != null ? 
				BiometricUtils.isFingerprintAvailable(ctx) : 
				false;
	}
}
