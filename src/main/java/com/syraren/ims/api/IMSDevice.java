/*
 * Describes a device for JSON exchange through Gson, holding its id, push token, platform name,
 * platform version and client API version. The single-argument constructor keeps the defaults
 * taken from the running OS build and the API release info. Equality and hashing use only
 * deviceId, ignoring case.
 */
package com.syraren.ims.api;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.syraren.ims.APIVersionInfo;

import java.io.Reader;
import java.util.Locale;

public class IMSDevice implements IMSJsonable
{
	@Expose public String deviceId = null;
	@Expose public String pushToken = null;
	@Expose public String platform = "ANDROID";  //OS
	@Expose public String platformVersion = Build.VERSION.RELEASE; // OS Version
	@Expose public String clientVersion = APIVersionInfo.getRelease(); // client API version


	public IMSDevice(String id)
	{
		this.deviceId = id;
	}


	/**
	 * Every argument replaces its default, so a null platform, version or app version stays null.
	 */
	public IMSDevice(String id, String token, String platform, String version, String appVersion)
	{
		this.deviceId = id;
		this.pushToken = token;
		this.platform = platform;
		if (this.platform != null)
		{
			// Upper-cased to match the default "ANDROID" form, whatever the default locale.
			this.platform = this.platform.toUpperCase(Locale.ROOT);
		}
		this.platformVersion = version;
		this.clientVersion = appVersion;
	}


	public static String toJson(IMSDevice dev)
	{
		return new Gson().toJson(dev);
	}


	public static IMSDevice fromJson(String json)
	{
		return new Gson().fromJson(json, IMSDevice.class);
	}


	public static IMSDevice fromJson(Reader json)
	{
		IMSDevice retVal = null;
		// A null reader gives null without calling Gson.
		if (json != null)
		{
			retVal = new Gson().fromJson(json, IMSDevice.class);
		}
		return retVal;
	}


	/**
	 * @return the deviceId
	 */
	public String getDeviceId()
	{
		return deviceId;
	}


	/**
	 * @return the token
	 */
	public String getPushToken()
	{
		return pushToken;
	}


	/**
	 * @return the platform
	 */
	public String getPlatform()
	{
		return platform;
	}


	/**
	 * @return the version
	 */
	public String getPlatformVersion()
	{
		return platformVersion;
	}


	/**
	 * @return the appVersion
	 */
	public String getClientVersion()
	{
		return clientVersion;
	}


	/**
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Like equals, the hash covers only deviceId, ignoring case.
		return (deviceId != null ? deviceId.toLowerCase(Locale.ROOT).hashCode() : 0);
	}


	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean retValue = false;
		// For example, ids "ABC" and "abc" are equal, two null ids are equal, and a null id never
		// equals a non-null one.
		if (o != null && (o instanceof IMSDevice))
		{
			if (deviceId == null)
			{
				retValue = ((IMSDevice) o).deviceId == null;
			}
			else
			{
				retValue = deviceId.equalsIgnoreCase(((IMSDevice) o).deviceId);
			}
		}
		return retValue;
	}

}
