/*
 * Modeling output for one palm: its model id and the model bytes.
 */
package com.lanvinex.palm;

public class PalmModelingResultMessage extends PalmMessage {

	public int palmID;
	public PalmModelID modelID;
	public byte[] data;

	public PalmModelingResultMessage() {
		super (PalmMessageEnum.ModelingResult);
	}
}
