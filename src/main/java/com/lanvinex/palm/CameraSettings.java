/*
 * Plain holder for four integer camera parameters carried with each frame.
 */
package com.lanvinex.palm;

public class CameraSettings {
	public int brightness;
	public int focus;
	public int gain;
	public int shutter;

	/**
	 * Arguments come as gain, shutter, brightness, focus, which is not the order of the fields.
	 */
	public CameraSettings(int g
						, int s
						, int b
						, int f
						) {
		brightness	= b;
		focus		= f;
		gain		= g;
		shutter		= s;
	}
}
