/*
 * Carries a mask image for one model id, tagged ModelMask.
 */
package com.lanvinex.palm;

public class PalmModelMaskMessage extends PalmMessage {
	public PalmModelID modelID;
	public PalmImage image;

	public PalmModelMaskMessage() {
		super(PalmMessageEnum.ModelMask);
	}
}
