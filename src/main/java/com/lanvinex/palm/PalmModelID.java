/*
 * Identifies a model by int sidedness and valid flags plus raw id bytes.
 */
package com.lanvinex.palm;

public class PalmModelID {
	public int sidedness;
	public int valid;
	public byte[] id;
}
