/*
 * Bundles a frame id and timestamp with the camera settings and the image to process.
 */
package com.lanvinex.palm;

public class PalmFrame {
	public long id;
	public long timestamp;

	public CameraSettings cameraSettings;
	public PalmImage image;

	public PalmFrame(long i
					, long t
					, CameraSettings cs
					, PalmImage img
					) {
		id				= i;
		timestamp		= t;

		cameraSettings	= cs;
		image			= img;
	}

	// cameraSettings constructed with brightness only
	public PalmFrame(	  long i
						, long t
						, int b
						, int w
						, int h
						, int d
						, byte[] data
						) {
		id 				= i;
		timestamp 		= t;
		// b goes third because CameraSettings takes gain, shutter, brightness, focus; the other
		// three are zero.
		cameraSettings 	= new CameraSettings(0, 0, b, 0);
		// PalmImage copies data to w*h*d/8 bytes.
		image 			= new PalmImage(w, h, d, data);
	}
}
