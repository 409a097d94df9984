/*
 * Collects the biometric data items and a string metadata map for one request, along with tenant,
 * application and enrollment ids. setIds resolves the application id and then the tenant id from
 * the message info, falling back to the person's server tenant settings. Items are added through
 * add, which returns the new index, and each item is closed as it is removed. After close, the
 * list and metadata are null: add returns -1, size returns -1, getData returns null, and put, get
 * and setMetadata throw IllegalStateException.
 */
package com.syraren.ims.api;

import android.net.Uri;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;

public class IMSBiometricProbe implements Closeable
{
	private ArrayList<IMSBiometricData> entities = new ArrayList<IMSBiometricData>();

	private Map<String, String> mMetadata = new HashMap<String, String>();

	String mTenantId	= "ImageWare";
	String mAppId		= null;

	long mEnrollId = -1;

	public String getTenantId()
	{
		return mTenantId;
	}

	public void setTenantId(String tenantId) {
		mTenantId=tenantId;
	}

	/**
	 * A non-blank application code in the message takes precedence; otherwise the application code
	 * of the person's server tenant is used.
	 */
	void setAppId(IMSPerson user, IMSMessageInfo messageInfo)
	{
		if (messageInfo != null
				&& messageInfo.applicationCode!=null &&
				!(messageInfo.applicationCode.trim().isEmpty()))
		{
			mAppId = messageInfo.applicationCode;
		}
		else if (user != null
				&& user.mServer != null
				&& user.mServer.mTenant != null
				&& user.mServer.mTenant.mApplicationCode != null)
		{
			mAppId = user.mServer.mTenant.mApplicationCode;
		}
		else
		{
			mTenantId = null;
		}
	}


	/**
	 * Order of preference is a non-blank tenant code from the message, then the path segment after
	 * "tenant" in the template, then the person's server tenant id, then the built-in default.
	 */
	void setTenantId(IMSPerson user, IMSMessageInfo messageInfo)
	{
		if(messageInfo!=null) {
			if(messageInfo.getTenantCode()!=null && !(messageInfo.getTenantCode().trim().isEmpty()))
			{
				mTenantId = messageInfo.getTenantCode();
				return;
			}

			// fall back to the segment following "tenant" in the template path
			if(messageInfo.template!=null && messageInfo.template.contains("tenant/")) {
				Uri templateUri = Uri.parse(messageInfo.template);
				List<String> pathSegments = templateUri.getPathSegments();
				// Stopping one short of the last segment keeps i+1 in range; for a path such as
				// /x/tenant/acme the segments are x, tenant and acme, so the result is "acme",
				// while a trailing "tenant" segment never matches.
				int pathLength=pathSegments.size()-1;
				for(int i=0;i<pathLength;i++) {
					if("tenant".equals(pathSegments.get(i))) {
						mTenantId = pathSegments.get(i+1);
						return;
					}
				}
			}
		}

		if (user != null
				&& user.mServer != null
				&& user.mServer.mTenant != null
				&& user.mServer.mTenant.mTenantId != null)
		{
			mTenantId = user.mServer.mTenant.mTenantId;
		}
		else
		{
			mTenantId = "ImageWare";//DEFAULT_TENANT
		}
	}


	/**
	 * @param user
	 * @param messageInfo
	 */
	void setIds(IMSPerson user, IMSMessageInfo messageInfo)
	{
		this.setAppId(user,messageInfo);
		// The tenant id is set second because setTenantId assigns mTenantId on every path,
		// overwriting anything setAppId left there.
		this.setTenantId(user,messageInfo);
	}


	public IMSBiometricData[] getData()
	{
		// A new array is built on each call, so changing it does not change the probe's list.
		return (entities != null? entities.toArray(new IMSBiometricData[entities.size()]) : null);
	}


	public Map<String, String> getMetadata()
	{
		return mMetadata;
	}


	/**
	 * @param metadata the metadata to set
	 */
	public void setMetadata(Map<String, String> metadata)
	{
		if (mMetadata == null)
		{
			throw new IllegalStateException("Attempt to set metadata for a closed "
					+ IMSBiometricProbe.class.getName()
					+ " object");
		}
		if (metadata != mMetadata)
		{
			mMetadata.clear();
		}
		// The caller's map is copied, so later changes to it do not reach the probe.
		mMetadata = new HashMap<String, String>(metadata);
	}

	public void setEnrollId(long enrollId)
	{
		this.mEnrollId = enrollId;
	}

	public String put(String key, String value)
	{
		if (mMetadata == null)
		{
			throw new IllegalStateException("Attempt to add metadata to closed "
					+ IMSBiometricData.class.getName()
					+ " object");
		}
		return mMetadata.put(key,value);
	}
	
	public String get(String key)
	{
		if (mMetadata == null)
		{
			throw new IllegalStateException("Attempt to get metadata from a closed "
					+ IMSBiometricData.class.getName()
					+ " object");
		}
		return mMetadata.get(key);
	}


	public int add(IMSBiometricData entity)
	{
		// Returns the new item's position, which is the list size minus one after the add, or -1
		// for a null item or a closed probe.
		return ((entities != null &&  entity != null)?((entities.add(entity))?(entities.size()-1):-1):-1);
	}


	public int add(HttpEntity data, int biometricType)
	{
		return ((entities != null &&  data != null)?add(new IMSBiometricData(data, biometricType)):-1);
	}


	public int size()
	{
		return ((entities != null)?entities.size():-1);
	}


	public boolean remove(int index)
	{
		boolean retVal = false;
		// Because size() returns -1 after close, no index passes this check once the probe is
		// closed.
		if (index >= 0 && index < size())
		{
			IMSBiometricData entry = entities.remove(index);
			if (entry != null)
			{
				entry.close();
			}
			retVal = true;
		}
		return retVal;
	}


	/**
	 * 
	 * @see java.io.Closeable#close()
	 */
	@Override
	public void close()
	{
		if (entities != null)
		{
			// Repeatedly removing index 0 closes each item through remove until the list is empty.
			for (; entities.isEmpty() == false;)
			{
				this.remove(0);
			}
			entities.clear();
			entities = null;
			mMetadata = null;
		}
	}


	public String getAppId()
	{
		return mAppId;
	}

}
