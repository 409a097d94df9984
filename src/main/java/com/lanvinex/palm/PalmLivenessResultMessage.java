/*
 * Liveness verdict for one palm, tagged LivenessResult.
 */
package com.lanvinex.palm;

public class PalmLivenessResultMessage extends PalmMessage {
	public int palmID;
	public boolean result;

	public PalmLivenessResultMessage() {
		super(PalmMessageEnum.LivenessResult);
	}
}
