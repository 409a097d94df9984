package com.syraren.ims.api;

import java.io.Closeable;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;

/**
 * Wraps one biometric sample as an HTTP entity plus a string metadata map; close() releases the
 * entity and nulls the map, after which metadata access throws IllegalStateException.
 */
public class IMSBiometricData implements Closeable
{
	Map<String, String> mMetadata = new HashMap<String, String>();

	int mBioType = -1;

	HttpEntity mEntity;


	public IMSBiometricData(InputStream inputStream, ContentType contentType, int bioType)
	{
		if (inputStream != null)
		{
			mBioType = bioType;
			// Length -1 (unknown) is passed to InputStreamEntity, so the whole stream is written.
			mEntity = new InputStreamEntity(inputStream, -1);
			if (contentType != null)
			{
				((InputStreamEntity) mEntity).setContentType(contentType.toString());
			}
			else
			{
				// With no content type the object is closed at once, leaving a null entity and
				// null metadata while mBioType keeps the given value.
				close();
			}
		}
		else
		{
			// A null stream closes the object immediately, so mBioType stays -1 and getData()
			// returns null.
			close();
		}
	}


	public IMSBiometricData(HttpEntity entity, int bioType)
	{
		mEntity = entity;
		mBioType = bioType;
		if (mEntity == null)
		{
			// A null entity closes the object at once, though mBioType keeps the value passed in.
			close();
		}
	}


	/**
	 * @return the bioType
	 */
	public int getBioType()
	{
		return mBioType;
	}


	/**
	 * @return the biometric data entity
	 */
	public HttpEntity getData()
	{
		return mEntity;
	}


	/**
	 * @return the metadata
	 */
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
			throw new IllegalStateException("Attempt to set metadata for closed "
					+ IMSBiometricData.class.getName()
					+ " object");
		}
		// Only the old map is cleared, unless it is the one passed back; the caller's map is copied,
		// so later changes to it do not reach this object.
		if (metadata != mMetadata)
		{
			mMetadata.clear();
		}
		if (metadata != null)
		{
			mMetadata = new HashMap<String, String>(metadata);
		}
		else
		{
			mMetadata = new HashMap<String, String>();
		}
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



	/**
	 * 
	 * @see java.io.Closeable#close()
	 */
	@Override
	public void close()
	{
		if (mEntity != null)
		{
			try
			{
				// Failures while consuming the content are swallowed so close() always goes on to
				// null the fields; calling it twice is harmless.
				mEntity.consumeContent();
			}
			catch (Exception ignored)
			{
				;
			}
			mEntity = null;
		}
		if (mMetadata != null)
		{
			mMetadata.clear();
			mMetadata = null;
		}
	}

}
