package com.syraren.ims.api;

import com.google.gson.JsonObject;
import com.syraren.ims.capture.SampleResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Client-side operations against the IMS server; the methods report transport failures as
 * IOException and server errors as IMSServerException.
 */
public interface IMSCommunicator
{


	/**
	 * Verifies user
	 */
	IMSBiometricResponse verifyPerson (IMSPerson person, IMSBiometricProbe body)
			throws IOException, IMSServerException;


	/**
	 * Verifies user
	 */
	IMSBiometricResponse verifyPerson (IMSPerson person, IMSBiometricProbe body, Map<String, String> headers)
			throws IOException, IMSServerException;


	/**
	 * Enrolls user
	 */
	IMSBiometricResponse enrollPerson (IMSPerson person, IMSBiometricProbe body)
			throws IOException, IMSServerException;


	/**
	 * Enrolls user
	 */
	IMSBiometricResponse enrollPerson (IMSPerson person, IMSBiometricProbe body, Map<String, String> headers)
			throws IOException, IMSServerException;


	/**
	 * Retrieves template contents from server
	 */
	JsonObject getTemplateContents (IMSServer server, IMSMessageInfo messageInfo )
			throws IOException, IMSServerException;


	/**
	 * Get an auth token for this communicator
	 * 
	 * @throws IMSServerException
	 */
	void getToken (IMSServer server)
			throws IOException, IMSServerException;


	/**
	 * Get a person object for the user id
	 * 
	 * @throws IMSServerException
	 */
	IMSPerson getPersonTenantData (String userId, IMSServer server)
			throws IMSServerException, IOException;


	/**
	 * @throws IOException
	 * @throws IMSServerException
	 */
	IMSMessageInfo getFirstMessageForPerson (IMSPerson person)
			throws IOException, IMSServerException;


	/**
	 * Get a list of all active user messages for a given user
	 * 
	 * @throws IOException
	 * @throws IMSServerException
	 */
	IMSMessageInfo[] getMessagesForPerson (IMSPerson user)
			throws IOException, IMSServerException;

	/**
	 * Get a single message for a given user
	 * 
	 * @throws IOException
	 * @throws IMSServerException
	 */
	IMSMessageInfo getMessageInfo(IMSPerson user, String messageId)
			throws IOException, IMSServerException;


	/**
	 * @param user
	 * @param device
	 * @throws IOException
	 * @throws IMSServerException
	 */
	int registerApplicationForDevice (IMSPerson user, IMSDevice device)
			throws IOException, IMSServerException;


	/**
	 * Register the OS with the ImageWare server
	 * 
	 * @param username User id to register the device for
	 * @param server Server to register with
	 * @param device Device object to register
	 * @throws IOException
	 * @throws IMSServerException
	 */
	int registerDeviceWithUserId (String username, IMSServer server, IMSDevice device)
			throws IOException, IMSServerException;


	/**
	 * Updates application information with the server
	 * 
	 * @param server
	 * @param device
	 * @throws IOException
	 * @throws IMSServerException
	 */
	void updateApplicationForDevice (IMSServer server, IMSDevice device)
			throws IOException, IMSServerException;

	/*
	 * Delete an user from ImageWare
	 */
	void deletePerson(IMSPerson user) 
			throws IOException, IMSServerException;


	/**
	 * Unregisters application with the server
	 *
	 * @param user
	 * @param device
	 */
	void unregisterApplicationForDevice (IMSPerson user, IMSDevice device)
			throws IOException, IMSServerException;


	/**
	 * Check if person exists
	 */
	boolean getPerson(IMSPerson person)
			throws IOException, IMSServerException;


	/**
	 * Retrieves a list of devices owned by user
	 * 
	 * @throws IMSServerException
	 */
	IMSDevice[] getDevicesOwnedByPerson (IMSPerson user)
			throws IOException, IMSServerException;


	/**
	 * Retrieves the user (if one exists) associated with the given user id
	 * 
	 * @param userId
	 * @param server
	 * @throws IOException
	 * @throws IMSServerException
	 */
	IMSPerson getPersonByUserId (String userId, IMSServer server)
			throws IOException, IMSServerException;


	/**
	 * Retrieves the owners of the given device
	 * 
	 * @param device
	 * @param server
	 * @throws IOException
	 * @throws IMSServerException
	 */
	IMSPerson[] getDeviceOwners (IMSDevice device, IMSServer server)
			throws IOException, IMSServerException;


	/**
	 * Get a list of all pending enrollment messages for a given user
	 * 
	 * @throws IOException
	 * @throws IMSServerException
	 */
	IMSMessageInfo[] getPendingEnrollments (IMSPerson user)
			throws IOException, IMSServerException;


	/**
	 * Retrieve specific device
	 * 
	 * @param activeUser
	 * @param deviceId
	 * @throws IMSServerException
	 */
	IMSDevice getDevice (IMSPerson activeUser, String deviceId)
			throws IOException, IMSServerException;


	/**
	 * Marks a message from a given user as read
	 * 
	 * @param server
	 * @param message
	 * @throws IOException
	 * @throws IMSServerException
	 */
	void markMessageAsRead (IMSServer server, IMSMessageInfo message)
			throws IOException, IMSServerException;


	/**
	 * Post a rejection status.
	 * 
	 * @param msg
	 * @param server
	 * @param reason
	 * @throws IMSServerException
	 */
	void postReject (IMSMessageInfo msg, IMSServer server, String reason)
			throws IOException, IMSServerException;


	/**
	 * @param person
	 * @param samples
	 * @param tenantId
	 * @param appId
	 * @param headers
	 * @param jsonObject
	 * @throws IOException
	 * @throws IMSServerException
	 */
	 IMSBiometricResponse enrollPerson(IMSPerson person, List<SampleResponse> samples, String tenantId, String appId, Map<String, String> headers, JsonObject jsonObject ) throws IOException, IMSServerException;


	/**
	 * @param person
	 * @param samples
	 * @param tenantId
	 * @param appId
	 * @param headers
	 * @param jsonObject
	 * @throws IOException
	 * @throws IMSServerException
	 */
	IMSBiometricResponse verifyPerson(IMSPerson person, List<SampleResponse> samples, String tenantId, String appId, Map<String, String> headers, JsonObject jsonObject ) throws IOException, IMSServerException;

	/**
	 * @param person
	 * @param tenantId
	 * @param appId
	 * @throws IOException
	 * @throws IMSServerException
	 */
	 AlgInfo[] getAlgInfosForTenantAppPerson(IMSPerson person, String tenantId, String appId) throws IOException, IMSServerException;

	/**
	 * @param person
	 * @param tenantId
	 * @param appId
	 * @param captureType
	 * @throws IOException
	 * @throws IMSServerException
	 */
	 AlgInfo getAlgInfoForCaptureType(IMSPerson person, String tenantId, String appId, String captureType) throws IOException, IMSServerException;

	/**
	 * @param person
	 * @param samples
	 * @param tenantId
	 * @param appId
	 * @param headers
	 * @param reqJson
	 * @throws IOException
	 * @throws IMSServerException
	 */
	List<IMSTenantAlgorithmResponse> getTenantAlgorithms(IMSPerson person, List<SampleResponse> samples, String tenantId, String appId, Map<String, String> headers, JsonObject reqJson) throws IOException, IMSServerException;

	/**
	 * @param person
	 * @param samples
	 * @param tenantId
	 * @param appId
	 * @param headers
	 * @param reqJson
	 * @param captureType
	 * @throws IOException
	 * @throws IMSServerException
	 */
	IMSTenantAlgorithmResponse getTenantAlgorithm(IMSPerson person, List<SampleResponse> samples, String tenantId, String appId, Map<String, String> headers, JsonObject reqJson, String captureType) throws IOException, IMSServerException ;


	/*
	 * Create a person on the given server
	 */
	IMSPerson createPerson(IMSServer imsServer) throws IOException, IMSServerException;

	/*
	 * Create a person with the given user id on the given server
	 */
	IMSPerson createPerson(IMSServer imsServer, String userId) throws IOException, IMSServerException;


	/**
	 * Buffers a whole entity in memory so it can be written more than once, for example when a
	 * request is retried.
	 */
	class RepeatableHttpEntityCopy implements HttpEntity
	{

		private byte[] mData = new byte[0];

		private Header mContentEncoding = null;

		private Header mContentType = null;


		public RepeatableHttpEntityCopy(HttpEntity entity) throws IOException
		{
			super();
			if (entity == null)
			{
				throw new IllegalArgumentException("entity cannot be null");
			}
			mContentEncoding = entity.getContentEncoding();
			mContentType = entity.getContentType();

			ByteArrayOutputStream buff = new ByteArrayOutputStream();
			try
			{
				// Reads the source entity fully; a streaming source is consumed by this read and
				// cannot be read again.
				entity.writeTo(buff);
				mData = buff.toByteArray();
			}
			finally
			{
				buff.close();
			}
		}


		/**
		 * @see org.apache.http.HttpEntity#consumeContent()
		 */
		@Override
		public void consumeContent() throws IOException
		{
			// After this, getContent() throws IOException, and getContentLength() and writeTo()
			// throw NullPointerException.
			mData = null;
		}


		/**
		 * @see org.apache.http.HttpEntity#getContent()
		 */
		@Override
		public InputStream getContent() throws IOException, IllegalStateException
		{
			if (mData == null)
			{
				throw new IOException("Cannot get the content of a consumed entity");
			}
			return new ByteArrayInputStream(mData);
		}


		/**
		 * @see org.apache.http.HttpEntity#getContentEncoding()
		 */
		@Override
		public Header getContentEncoding()
		{
			return mContentEncoding;
		}


		/**
		 * @see org.apache.http.HttpEntity#getContentLength()
		 */
		@Override
		public long getContentLength()
		{
			// Gives the exact buffered byte count, unlike an entity whose length is unknown.
			return mData.length;
		}


		/**
		 * @see org.apache.http.HttpEntity#getContentType()
		 */
		@Override
		public Header getContentType()
		{
			return mContentType;
		}


		/**
		 * @see org.apache.http.HttpEntity#isChunked()
		 */
		@Override
		public boolean isChunked()
		{
			return false;
		}


		/**
		 * @see org.apache.http.HttpEntity#isRepeatable()
		 */
		@Override
		public boolean isRepeatable()
		{
			return true;
		}


		/**
		 * @see org.apache.http.HttpEntity#isStreaming()
		 */
		@Override
		public boolean isStreaming()
		{
			return false;
		}


		public byte[] getData()
		{
			// Returns the internal array itself, not a copy, so changes to it change what is sent.
			return mData;
		}


		/**
		 * @see org.apache.http.HttpEntity#writeTo(java.io.OutputStream)
		 */
		@Override
		public void writeTo(OutputStream outstream) throws IOException
		{
			outstream.write(mData);
		}

	}

}
