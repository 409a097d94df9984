/*
 * Record of one enrollment for JSON exchange: its capture type, its timestamp, and a deprecated
 * biometric type.
 */
package com.syraren.ims.api;

import com.google.gson.annotations.Expose;

public class IMSEnrollmentMetadata implements IMSJsonable
{
	@Expose public String captureType = "";
	@Expose public long  enrollTimestamp;

	@Expose @Deprecated public int bioType;

}
