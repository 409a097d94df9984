/*
 * Wraps one native engine instance, held as a long handle, for palm processing, modeling and
 * matching. The constructor creates the instance through PalmBiometricsJNI, and dispose or
 * finalization destroys it once. Each handle-taking method first checks for a nonzero handle,
 * returns InvalidHandle without a native call when it is zero, and stores its outcome in a shared
 * status field that Status reports. Frames go in through ProcessFrame, and results come back as
 * PalmMessage objects from WaitMessage.
 */
package com.lanvinex.palm;

public class PalmBiometrics {
	/**
	 * Zero means the instance was not created or has been destroyed; every handle-taking method
	 * checks it.
	 */
	private long handle;
	/**
	 * Outcome of the last handle-taking call; Now and SetConfig leave it unchanged.
	 */
	private PalmStatus status;

	public PalmBiometrics() {
		status = PalmStatus.Success;
		// Create receives only the enum value, so status still reads Success afterwards; only
		// IsValid shows whether creation worked.
		handle = PalmBiometricsJNI.Create(status);
	}
	public PalmBiometrics(String license_id) {
		// The license id is set before the instance exists, through a SetConfig that takes no
		// handle.
		status = PalmBiometricsJNI.SetConfig("license_id", license_id);
		status = PalmStatus.Success;
		handle = PalmBiometricsJNI.Create(status);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void finalize() {
		dispose();
	}

	/**
	 * Synchronized, and zeroes the handle after Destroy, so a second call, such as the one from
	 * finalize, skips the native release.
	 */
	public synchronized void dispose() {
		if (handle != 0) {
			PalmBiometricsJNI.Destroy(handle);
			handle = 0;
		}
	}

	public boolean IsValid() {
		return (handle != 0);
	}

	public PalmStatus Status() {
		return status;
	}

	public long Now() {
		return PalmBiometricsJNI.Now();
	}

	/**
	 * Goes to native without a handle check.
	 */
	public PalmStatus SetConfig(String name, String value) {
		return PalmBiometricsJNI.SetConfig(name, value);
	}

	public PalmStatus ProcessFrame(PalmFrame frame) {
		if (handle == 0) {
			status = PalmStatus.InvalidHandle;
		} else {
			status = PalmBiometricsJNI.ProcessFrame(handle, frame);
		}
		return status;
	}

	public PalmStatus Model() {
		if (handle == 0) {
			status = PalmStatus.InvalidHandle;
		} else {
			status = PalmBiometricsJNI.Model(handle);
		}
		return status;
	}

	public PalmStatus LoadModel(byte[] model, PalmModelID modelID) {
		if (handle == 0) {
			status = PalmStatus.InvalidHandle;
		} else {
			status = PalmBiometricsJNI.LoadModel(handle, model, modelID);
		}
		return status;
	}

	public PalmStatus UnloadModel(PalmModelID modelID) {
		if (handle == 0) {
			status = PalmStatus.InvalidHandle;
		} else {
			status = PalmBiometricsJNI.UnloadModel(handle, modelID);
		}
		return status;
	}

	public PalmStatus AddModel(PalmModelID modelID) {
		if (handle == 0) {
			status = PalmStatus.InvalidHandle;
		} else {
			status = PalmBiometricsJNI.AddModel(handle, modelID);
		}
		return status;
	}

	public PalmStatus RemoveModel(PalmModelID modelID) {
		if (handle == 0) {
			status = PalmStatus.InvalidHandle;
		} else {
			status = PalmBiometricsJNI.RemoveModel(handle, modelID);
		}
		return status;
	}

	public PalmStatus ExtractModelMask(PalmModelID modelID) {
		if (handle == 0) {
			status = PalmStatus.InvalidHandle;
		} else {
			status = PalmBiometricsJNI.ExtractModelMask(handle, modelID);
		}
		return status;
	}

	public PalmStatus Match(PalmModelID[] models) {
		if (handle == 0) {
			status = PalmStatus.InvalidHandle;
		} else {
			status = PalmBiometricsJNI.Match(handle, models);
		}
		return status;
	}

	public PalmStatus SetCameraOrientation(int rotation){
		if (handle == 0) {
            status = PalmStatus.InvalidHandle;
        } else {
            status = PalmBiometricsJNI.SetCameraOrientation(handle, rotation);
        }
        return status;
	}

	/**
	 * Returns null with status InvalidHandle once disposed. A null from native leaves status
	 * unchanged; otherwise status takes the message's own status.
	 */
	public PalmMessage WaitMessage() {
		PalmMessage message = null;

		if (handle == 0) {
			status = PalmStatus.InvalidHandle;
		} else {
			message = PalmBiometricsJNI.WaitMessage(handle);
			if (message != null) {
				status = message.status;
			}
		}
		return message;
	}
}
