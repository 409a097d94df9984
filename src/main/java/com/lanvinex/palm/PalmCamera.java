/*
 * Owns a native camera handle, created on construction and released once by dispose or finalize.
 */
package com.lanvinex.palm;

public class PalmCamera {
	private long handle;

	public PalmCamera() {
		handle = PalmCameraJNI.Create();
	}

	@Override
	public void finalize() {
		dispose();
	}

	public synchronized void dispose() {
		if (handle != 0) {
			PalmCameraJNI.Destroy(handle);
		}
		handle = 0;
	}

	public long Now() {
		return PalmCameraJNI.Now();
	}
}
