/*
 * Match outcome for one palm: a pass flag, a score and the model id.
 */
package com.lanvinex.palm;

public class PalmMatchingResultMessage extends PalmMessage {

	public int palmID;
	public boolean result;
	public float score;
	public PalmModelID modelID;

	public PalmMatchingResultMessage() {
		super(PalmMessageEnum.MatchingResult);
	}
}
