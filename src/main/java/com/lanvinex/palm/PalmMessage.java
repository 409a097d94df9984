/*
 * Base of messages from WaitMessage: type tags the kind and status carries its outcome.
 */
package com.lanvinex.palm;

public class PalmMessage {
	public PalmMessageEnum type;
	public PalmStatus status;

	public PalmMessage(PalmMessageEnum type) {
		this.type = type;
	}
}
