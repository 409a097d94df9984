/*
 * Holds an array of per-enrollment metadata records for JSON use, plus two deprecated biometric
 * type codes.
 */
package com.syraren.ims.api;

import com.google.gson.annotations.Expose;

public class IMSBiometricMetadata implements IMSJsonable
{
	@IMSSerializer.ExcludeInHttpEntity(deserialization = false, serialization = true)
	@Expose
	public IMSEnrollmentMetadata[] enrollmentData;

	
	@Deprecated 
	final static int BIO_TYPE_FACE = 40;
	
	@Deprecated 
	final static int BIO_TYPE_VOICE = 60;
}
