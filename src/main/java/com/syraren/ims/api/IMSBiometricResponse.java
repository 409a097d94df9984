/*
 * Result of a biometric request: a success flag, a person id and a score.
 */
package com.syraren.ims.api;

public class IMSBiometricResponse implements IMSJsonable {
	public boolean success = false;
	public String personId = null;
	public String score = null;

	public boolean wasSuccessful()
	{
		return success;
	}
}
