/*
 * Specializes CaptureBuffer to ShortBuffer contents; both constructors just delegate to the
 * matching CaptureBuffer constructors.
 */
package com.syraren.ims.capture.device;

import java.nio.ShortBuffer;

public class AudioBuffer extends CaptureBuffer<ShortBuffer> {
	public AudioBuffer() {
		super();
	}
	
	public AudioBuffer(int capacity) {
		super(capacity);
	}
}
