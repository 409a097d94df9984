package com.lanvinex.palm;

/**
 * palms holds one entry per detected palm in the frame.
 */
public class PalmsDetectedMessage extends PalmMessage {

	public PalmDetected[] palms;

	public PalmsDetectedMessage() {
		super(PalmMessageEnum.PalmsDetected);
	}
}
