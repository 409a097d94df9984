/*
 * Raw image buffer with its width, height and bit depth.
 */
package com.lanvinex.palm;

import java.util.Arrays;

public class PalmImage {
public int width;
public int height;
public int depth;
public byte[] data;

// depth is in bits per pixel
public PalmImage(int w, int h, int d, byte[] data) {
	width = w;
	height = h;
	depth = d;
	// Copies to exactly w*h*d/8 bytes, truncating or zero-padding; for example 640x480 at 8 bits
	// gives 307200 bytes. Null data throws.
	this.data = Arrays.copyOf(data, w * h * d / 8);
}

public PalmImage() {
	this.width = 0;
	this.height = 0;
	this.depth = 0;
	this.data = null;
}
}
