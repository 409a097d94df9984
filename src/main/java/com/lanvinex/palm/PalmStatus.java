/*
 * Numeric result codes shared with native code, with getInstance mapping a code back to its
 * constant.
 */
package com.lanvinex.palm;

public enum PalmStatus {
	Success(0),
	Timeout(1),
	/**
	 * Every failure code has the 0x8000 bit set, which separates failures from Success and
	 * Timeout.
	 */
	UnknownError(0x8000),
	InvalidHandle(0x8001),
	InvalidArgument(0x8002),
	OutOfMemory(0x8003),
	UnexpectedRequest(0x8004),
	InvalidLicense(0x8005),
	InvalidModel(0x8006),
	ServerConnectionError(0x8007),
	SerializationError(0x8008);

	public int value;

	private PalmStatus(int value) {
		this.value = value;
	}

	/**
	 * Unlisted codes, for example 2 or 0x8009, return null rather than throwing.
	 */
	public static PalmStatus getInstance(int value) {
		switch (value) {
			case 0: return Success;
			case 1: return Timeout;
			case 0x8000: return UnknownError;
			case 0x8001: return InvalidHandle;
			case 0x8002: return InvalidArgument;
			case 0x8003: return OutOfMemory;
			case 0x8004: return UnexpectedRequest;
			case 0x8005: return InvalidLicense;
			case 0x8006: return InvalidModel;
			case 0x8007: return ServerConnectionError;
			case 0x8008: return SerializationError;
			default: return null;
		}
	}
}
