/*
 * One detected palm: frame and palm ids, a timestamp, a corner quad and five float scores.
 */
package com.lanvinex.palm;

public class PalmDetected {
	public int frameID;
	public int palmID;
	public long timestamp;

	public PalmQuad quad;

	public float quality;
	public float readiness;
	public float brightness;
	public float sidedness;
	public float centerness;
}
