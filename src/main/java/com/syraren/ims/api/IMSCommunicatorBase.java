/*
 * Talks to a JSON web service for the app: it creates and looks up people, registers devices along
 * with a public key, reads and rejects messages, and sends signed biometric enroll and verify
 * requests. Each public operation validates its arguments and then refreshes the OAuth token
 * stored on the IMSServer through checkCredentialExpiration and getToken. It then opens a fresh
 * IMSHttpsResponse, sends the request, and passes the result to checkResponseWithRetry, which
 * retries once with a new token on 401 or 403 before checkResponse turns error codes into
 * exceptions. Bodies are mapped with mSerializer, and most lookups return null or false on 404.
 */
package com.syraren.ims.api;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.syraren.ims.capture.SampleResponse;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * 
 * The base communicator class implements helper functions that can be shared
 * among different communicator versions. This class assumes that the server
 * that the communicator is talking to returns json content.
 * 
 */
class IMSCommunicatorBase implements IMSCommunicator {

	/**
	 * Error format used when an argument is unexpectedly null
	 */
	final static String ARG_MUST_NOT_BE_NULL = "'%s' argument cannot be null";

	/**
	 * Error format used when a field of an object is null, but should not be.
	 * The first argument is the object name and the second is the field name
	 */
	final static String FIELD_CANNOT_BE_NULL = "the %s cannot have a null %s";

	/**
	 * This object is responsible for generating all urls for communicating to
	 * the server
	 */
	final static IMSURIGenerator URLGEN = new IMSURIGenerator();
	/**
	 * The content type used in communicating with the server
	 */
	final static String APPJSON = ContentType.APPLICATION_JSON
			.withCharset(Charset.forName("UTF-16")).toString();

	/**
	 * SSL context used to connect the device to the server securely
	 */
	SSLContext mSSLContext;
	/**
	 * The IMSSerializer object used to serialize objects to json and deserialize
	 * back to Java objects
	 */
	IMSSerializer mSerializer;
	/**
	 * Context used for signing requests
	 */
	final Context mApplicationContext;
	/**
	 * Used for all signing calls
	 */
	final GmiSignature mSignator = new GmiSignature();

	/**
	 * Headers sent with all requests
	 */
	Map<String, String> mDefaultHeaders;

	/**
	 * Normal constructor - you probably will not call this directly, but get
	 * one from calling IMS.getImsCommunicator(). Expects that the server cert
	 * is in the system store. If it is not (like for a self-signed cert, use
	 * IMSCommunicatorBase(SSLContext, IMSSerializer, Context))
	 * 
	 * @param serializer
	 *            the object to serialize/deserialize
	 * @param appContext Android application context, cannot be null
	 * @throws NoSuchAlgorithmException
	 * @throws IllegalArgumentException
	 *             if the provided appContext is null
	 */
	public IMSCommunicatorBase(IMSSerializer serializer,
			final Context appContext) throws NoSuchAlgorithmException {
		mSerializer = serializer;
		// Uses the platform's default SSL context, so the server certificate must chain to a
		// trusted system root; getDefault is the call that can throw NoSuchAlgorithmException.
		mSSLContext = SSLContext.getDefault();
		if (appContext == null)
			throw new IllegalArgumentException("appContext argument cannot be null");
		// Keeps the application-wide context rather than the caller's, so holding it does not keep
		// a shorter-lived component such as an activity alive.
		mApplicationContext = appContext.getApplicationContext();
	}

	/**
	 * If the server cert is not in the system store, use this constructor by
	 * passing in an appropriate SSLContext object.
	 * 
	 * Default headers set to contain {'Accept', APPJSON}
	 * 
	 * @param context
	 * @param serializer
	 * @param appContext Android application context
	 */
	public IMSCommunicatorBase(SSLContext context, IMSSerializer serializer,
							   final Context appContext) {
		// The given SSLContext is used as is for every request, which is how a server whose
		// certificate is not in the system store can be reached.
		mSSLContext = context;
		mSerializer = serializer;
		mDefaultHeaders = new HashMap<String, String>();
		// Only this constructor fills the default headers. With APPJSON the Accept value is
		// application/json with a UTF-16 charset parameter, and these defaults go into each
		// response built by initializeNewResponse.
		mDefaultHeaders.put("Accept", APPJSON);
		if (appContext == null)
			throw new IllegalArgumentException("appContext argument cannot be null");
		mApplicationContext = appContext.getApplicationContext();
	}

	/**
	 * Returns the value that needs to be placed in the HTTP "Authorization"
	 * header field for OAuth2 authentication
	 * 
	 * @param server the server information to auth to
	 * @return the proper value, or null if the credential information does
	 *         not exist
	 */
	String getOauthHeaderValue(IMSServer server) {
		// All three links must be present. For example, an access_token of abc yields Bearer abc,
		// while a server without credentials yields null and no Authorization entry is added.
		if ((null != server) && (null != server.mOauthCredentials)
				&& (null != server.mOauthCredentials.access_token)) {
			return "Bearer " + server.mOauthCredentials.access_token;
		}
		return null;
	}

	/**
	 * Generates the proper headers for communicating with the server including
	 * authentication letting it know we accept json
	 * 
	 * @param server IMSServer that specifies the tenant name and usage server url
	 * @return
	 */
	Map<String, String> generateHeaders(IMSServer server) {
		// Starts from a new map on each call, so callers such as getToken and the biometric
		// methods can add or override entries without affecting other requests.
		Map<String, String> headers = new HashMap<String, String>();
		// Unlike APPJSON in the default headers, this Accept value carries no charset parameter.
		headers.put("Accept", "application/json");
		String oauthToken = getOauthHeaderValue(server);
		// Without a token the request goes out with no Authorization header;
		// checkResponseWithRetry then handles a 401 or 403 by fetching a token.
		if (null != oauthToken) {
			headers.put("Authorization", oauthToken);
		}
		return headers;
	}

	/**
	 * Gets a new response to use for communicating with the server
	 * @return the IMSHttpsResponse object
	 */
	IMSHttpsResponse initializeNewResponse () {
		// Every request method builds one of these per operation and closes it in its finally
		// block. It receives the default headers, the application context and the shared signer.
		return new IMSHttpsResponse(mDefaultHeaders, 0, 0, this.mApplicationContext, this.mSignator);
	}

	/**
	 * Generates the proper headers for communicating with the server including
	 * authentication letting it know we accept json
	 * 
	 * @return
	 */
	Map<String, String> generateHeaders(IMSPerson person) {
		Map<String, String> headers;
		// A null person yields an empty map with neither Accept nor Authorization. Otherwise the
		// server headers get the person's id added under the person-id header.
		if (person != null) {
			headers = generateHeaders(person.getServer());
			headers.put("com-syraren-person-id", person.getId());
		} else {
			headers = new HashMap<String, String>();
		}
		return headers;
	}

	/**
	 * Attempts to authenticate to the provided server with the server's
	 * provided credentials. If successful, it saves information in IMSServer,
	 * otherwise it throws an exception
	 * 
	 * @param server IMSServer that describes how to authenticate. The server must
	 *            have been provided credentials
	 * @throws IOException if there is an IO error while talking with the server
	 * @throws IMSServerException if the server rejects the server's authentication
	 *             information
	 */
	public void getToken(IMSServer server) throws IOException,
			IMSServerException {
		// Validation runs before any state changes, so a bad argument leaves the server's existing
		// credentials untouched.
		IMSUtilities.Validation.checkNull(1, server,
				"server argument cannot be null");
		IMSUtilities.Validation.checkNull(1, server.mUri,
				"server url cannot be null");
		IMSUtilities.Validation.checkNull(1, server.mBase64Credentials,
				"server must have its credentials set");
		// Clearing the old credentials first means a failed token request leaves the server with
		// none, so the next checkCredentialExpiration asks again. It also keeps generateHeaders
		// from adding a stale Bearer value below.
		server.mOauthCredentials = null;
		IMSHttpsResponse response = initializeNewResponse();
		Uri.parse(server.mUri);
		String loginUrl = URLGEN.oauthToken(server).toString();
		try {
			// This is a client-credentials grant sent as a form-encoded body; the client identity
			// travels in the Basic header added below.
			String loginData = "scope=scope&grant_type=client_credentials";
			StringEntity requestString = new StringEntity(loginData);
			requestString.setContentType(ContentType.APPLICATION_FORM_URLENCODED
					.toString());
			HttpEntity requestBody = new IMSCommunicator.RepeatableHttpEntityCopy(
					requestString);
			Map<String, String> headers = generateHeaders(server);
			// Sets Authorization to Basic plus the stored Base64 credentials, replacing any value
			// generateHeaders may have put there.
			headers.put("Authorization", "Basic "
					+ server.mBase64Credentials);

			response.generateResponse(loginUrl, "POST", mSSLContext,
					requestBody, headers, false);
			// Uses checkResponse rather than checkResponseWithRetry, because a 401 here would
			// otherwise call getToken again from inside getToken.
			checkResponse(response);
			server.mOauthCredentials = mSerializer.deserializeJson(
					response.getResponseBody(), IMSOAuthCredentials.class);
			// expires_in is relative, so it is turned into an absolute time in epoch seconds. For
			// example, a token issued at 1,000,000 s with expires_in 3600 gets expireTime
			// 1,003,600.
			server.mOauthCredentials.expireTime = (System.currentTimeMillis() / 1000)
					+ server.mOauthCredentials.expires_in;
		} finally {
			// The response is closed even when the request or the parsing throws.
			response.close();
		}
	}

	/**
	 * Checks expiration date of credentials, updating them if they are about to
	 * expire
	 * 
	 * @param server the IMSServer to check credentials for
	 * @throws IOException if there is an IO error while talking with the server
	 * @throws IMSServerException if the server rejects the server's authentication
	 *             information
	 */
	protected void checkCredentialExpiration(IMSServer server)
			throws IOException, IMSServerException {
		// A server without Base64 credentials cannot get a token, so nothing is done and requests
		// go out with whatever headers generateHeaders can build.
		if ((server == null) || (null == server.mBase64Credentials)) {
			// no credentials to refresh with
		} else if ((null == server.mOauthCredentials)
				|| (null == server.mOauthCredentials.access_token)) {
			// There is no usable token yet, so one is fetched before the request is sent.
			getToken(server);
		} else {
			// Adds a 180 second margin so a token is renewed before it lapses mid-request. With
			// expireTime 1,003,600, a refresh starts once the clock reaches 1,003,420 s.
			long now = (System.currentTimeMillis() / 1000) + 180;
			if (now >= server.mOauthCredentials.expireTime) {
				getToken(server);
			}
		}
	}

	/**
	 * Creates a person on the server and returns it bound to that server. When a userId is given,
	 * it is sent in a body built from an IMSPerson with a null id; otherwise the POST has no body.
	 */
	public IMSPerson createPerson(IMSServer server, String optionalUserId)
			throws IOException, IMSServerException {
		IMSUtilities.Validation.checkNull(1, server, ARG_MUST_NOT_BE_NULL,
				"server");
		IMSUtilities.Validation.checkNull(1, server.mUri,
				FIELD_CANNOT_BE_NULL, "server", "url");
		checkCredentialExpiration(server);
		IMSHttpsResponse response = initializeNewResponse();
		try {
			HttpEntity requestBody = null;

			if (optionalUserId != null) {
				IMSPerson sendPerson = new IMSPerson(null, server);
				sendPerson.userId = optionalUserId;
				requestBody = mSerializer.serializeJson(sendPerson);
			}
			String url = URLGEN.personBase(server).toString();
			response.generateResponse(url, "POST", mSSLContext, requestBody,
					generateHeaders(server), false);

			checkResponseWithRetry(response, server);
			IMSPerson retPerson = mSerializer.deserializeJson(
					response.getResponseBody(), IMSPerson.class);
			// Attaches the server to the deserialized person so that later calls which read
			// person.mServer can use it.
			retPerson.mServer = server;
			return retPerson;
		} finally {
			response.close();
		}
	}

	/**
	 * Same as createPerson with a null userId, which sends the POST without a body.
	 */
	public IMSPerson createPerson(IMSServer server) throws IOException,
			IMSServerException {
		return this.createPerson(server, null);
	}

	/**
	 * Deletes the person addressed by personById after checking the id, server and url; a
	 * non-error status returns normally and any error is raised.
	 */
	public void deletePerson(IMSPerson person) throws IOException,
			IMSServerException {
		IMSUtilities.Validation.checkNull(1, person,
				"The person argument cannot be null");
		IMSUtilities.Validation.checkNull(1, person.getId(),
				"The person argument must have a non-null id");
		IMSUtilities.Validation.checkTrue(1, !person.getId().isEmpty(),
				"The person argument cannot have an empty string as an id");
		IMSUtilities.Validation.checkNull(1, person.mServer,
				"The person argument must have a non-null server");
		IMSUtilities.Validation.checkNull(1, person.mServer.mUri,
				"The server must have a non-null url");

		checkCredentialExpiration(person.mServer);
		IMSHttpsResponse response = initializeNewResponse();

		try {
			String url = URLGEN.personById(person).toString();
			response.generateResponse(url, "DELETE", mSSLContext, null,
					generateHeaders(person.getServer()), false);
			checkResponseWithRetry(response, person.mServer);
		} finally {
			response.close();
		}
	}

	/**
	 * Returns the people who own the device, each bound to the given server, or null when the
	 * server answers 404.
	 */
	public IMSPerson[] getDeviceOwners(IMSDevice device, IMSServer server)
			throws IOException, IMSServerException {
		IMSUtilities.Validation.checkNull(1, server,
				"The server argument cannot be null");
		IMSUtilities.Validation.checkNull(1, server.mUri,
				"The server must have a non-null url");
		IMSUtilities.Validation.checkNull(1, device,
				"The device argument cannot be null");
		IMSUtilities.Validation.checkNull(1, device.deviceId,
				"The device argument cannot have a null deviceId");

		checkCredentialExpiration(server);
		IMSHttpsResponse response = initializeNewResponse();
		IMSPerson[] people = null;
		try {
			String url = URLGEN.deviceOwnersQuery(server, device).toString();
			response.generateResponse(url, "GET", mSSLContext, null,
					generateHeaders(server));
			// The 404 check comes before checkResponseWithRetry, which would otherwise raise it as
			// an error; people is still null at this point.
			if (response.getResponseCode() == 404) {
				return people;
			}
			checkResponseWithRetry(response, server);

			people = mSerializer.deserializeJson(response.getResponseBody(),
					IMSPerson[].class);
			// Binds each returned person to the server so it can be passed straight into later
			// person calls.
			for (IMSPerson person : people) {
				person.mServer = server;
			}
		} finally {
			response.close();
		}
		return people;
	}

	/**
	 * Adds the device's public key in PEM form under publicKey, changing the given object in
	 * place. The signer fetches or creates the key pair using the application context, and a null
	 * PEM becomes an IOException so no registration is sent without a key.
	 */
	private void createAndAddPublicKey(JsonObject obj) throws IOException {
		String publicKeyPEM = mSignator.getOrGeneratePublicKeyAsPEM(mApplicationContext);
		if (publicKeyPEM == null) {
			throw new IOException("There was an error getting/generating the key pair");
		}
		obj.addProperty("publicKey", publicKeyPEM);
	}

	/**
	 * Sends the device and its public key with a PUT to the application's device address on this
	 * server; the server needs a tenant with an application code.
	 */
	public void updateApplicationForDevice(IMSServer server, IMSDevice device)
			throws IOException, IMSServerException {
		IMSUtilities.Validation.checkNull(1, server,
				"The server argument cannot be null");
		IMSUtilities.Validation.checkNull(1, server.mUri,
				"The server must have a non-null url");
		IMSUtilities.Validation.checkNull(1, server.mTenant,
				"The server must have a non-null tenant field");
		IMSUtilities.Validation.checkNull(1, server.mTenant.mApplicationCode,
				"The tenant must have a non-null application code");
		IMSUtilities.Validation.checkNull(1, device,
				"The device argument cannot be null");
		IMSUtilities.Validation.checkNull(1, device.deviceId,
				"The device argument cannot have a null deviceId");

		checkCredentialExpiration(server);
		String url = URLGEN.appDevice(server, device).toString();

		// The cast requires the device to serialize as a JSON object. The key is added to this
		// tree before the tree is turned into the request entity.
		JsonObject deviceTree = (JsonObject) mSerializer.serializeToJsonTree(device);
		createAndAddPublicKey(deviceTree);

		HttpEntity requestBody = mSerializer.serializeJsonTree(deviceTree);
		IMSHttpsResponse response = initializeNewResponse();
		try {
			response.generateResponse(url, "PUT", mSSLContext, requestBody,
					this.generateHeaders(server), true);
			checkResponseWithRetry(response, server);
		} finally {
			response.close();
		}
	}

	/**
	 * Registers the device for the owner with a PUT of the device JSON plus public key, and
	 * reports whether the server registered it outright or left it pending.
	 */
	public int registerApplicationForDevice(IMSPerson owner, IMSDevice device)
			throws IOException, IMSServerException {
		IMSUtilities.Validation.checkNull(1, owner,
				"The person argument cannot be null");
		IMSUtilities.Validation.checkNull(1, owner.getId(),
				"The person argument must have a non-null id");
		IMSUtilities.Validation.checkTrue(1, !owner.getId().isEmpty(),
				"The person argument cannot have an empty string as an id");
		IMSUtilities.Validation.checkNull(1, owner.mServer,
				"The person argument must have a non-null server");
		IMSUtilities.Validation.checkNull(1, owner.mServer.mUri,
				"The server must have a non-null url");
		IMSUtilities.Validation.checkNull(1, owner.mServer.mTenant,
				"The server must have a non-null tenant field");
		IMSUtilities.Validation.checkNull(1,
				owner.mServer.mTenant.mApplicationCode,
				"The tenant must have a non-null application code");
		IMSUtilities.Validation.checkNull(1, device,
				"The device argument cannot be null");
		IMSUtilities.Validation.checkNull(1, device.deviceId,
				"The device argument cannot have a null deviceId");

		checkCredentialExpiration(owner.mServer);
		String url = URLGEN.personAppDevice(owner, device).toString();
		JsonObject deviceTree = (JsonObject) mSerializer.serializeToJsonTree(device);
		createAndAddPublicKey(deviceTree);
		HttpEntity requestBody = mSerializer.serializeJsonTree(deviceTree);
		IMSHttpsResponse response = initializeNewResponse();
		try {
			response.generateResponse(url, "PUT", mSSLContext, requestBody,
					this.generateHeaders(owner.getServer()), false);
			checkResponseWithRetry(response, owner.mServer);

			// Any status that got past checkResponseWithRetry counts as registered except 202,
			// which maps to PENDING. For example, 200 or 201 gives REGISTERED.
			if (response.mResponseCode == 202) {
				return DeviceRegistrationStatus.PENDING;
			} else {
				return DeviceRegistrationStatus.REGISTERED;
			}
		} finally {
			response.close();
		}
	}

	/**
	 * Removes the owner's registration of the device with a DELETE. Unlike the register call, this
	 * one also rejects an empty application code.
	 */
	public void unregisterApplicationForDevice(IMSPerson owner,
			IMSDevice device) throws IOException, IMSServerException {
		IMSUtilities.Validation.checkNull(1, owner,
				"The person argument cannot be null");
		IMSUtilities.Validation.checkNull(1, owner.getId(),
				"The person argument must have a non-null id");
		IMSUtilities.Validation.checkTrue(1, !owner.getId().isEmpty(),
				"The person argument cannot have an empty string as an id");
		IMSUtilities.Validation.checkNull(1, owner.mServer,
				"The person argument must have a non-null server");
		IMSUtilities.Validation.checkNull(1, owner.mServer.mUri,
				"The server must have a non-null url");
		IMSUtilities.Validation.checkNull(1, owner.mServer.mTenant,
				"The server must have a non-null tenant field");
		IMSUtilities.Validation.checkNull(1,
				owner.mServer.mTenant.mApplicationCode,
				"The tenant must have a non-null application code");
		IMSUtilities.Validation.checkTrue(1,
				!owner.mServer.mTenant.mApplicationCode.isEmpty(),
				"The tenant must have a non-empty application code");
		IMSUtilities.Validation.checkNull(1, device,
				"The device argument cannot be null");
		IMSUtilities.Validation.checkNull(1, device.deviceId,
				"The device argument cannot have a null deviceId");

		checkCredentialExpiration(owner.mServer);
		String url = URLGEN.personAppDevice(owner, device).toString();
		IMSHttpsResponse response = initializeNewResponse();
		try {
			response.generateResponse(url, "DELETE", mSSLContext, null,
					this.generateHeaders(owner.getServer()));
			checkResponseWithRetry(response, owner.mServer);
		} finally {
			response.close();
		}
	}

	/**
	 * Enrolls without extra headers by passing null to the overload that takes headers; that
	 * overload also closes the probe.
	 */
	public IMSBiometricResponse enrollPerson(IMSPerson owner,
			IMSBiometricProbe biometricData) throws IOException,
			IMSServerException {
		return enrollPerson(owner, biometricData, null);
	}

	/**
	 * Verifies without extra headers by passing null to the overload that takes headers; that
	 * overload also closes the probe.
	 */
	public IMSBiometricResponse verifyPerson(IMSPerson person,
			IMSBiometricProbe biometricData) throws IOException,
			IMSServerException {
		return verifyPerson(person, biometricData, null);
	}

	/**
	 * Fetches one of the person's devices by id, or returns null on 404.
	 */
	public IMSDevice getDevice(IMSPerson person, String deviceId)
			throws IOException, IMSServerException {
		IMSUtilities.Validation.checkNull(1, person,
				"The person argument cannot be null");
		IMSUtilities.Validation.checkNull(1, person.getId(),
				"The person argument must have a non-null id");
		IMSUtilities.Validation.checkTrue(1, !person.getId().isEmpty(),
				"The person argument cannot have an empty string as an id");
		IMSUtilities.Validation.checkNull(1, person.mServer,
				"The person argument must have a non-null server");
		IMSUtilities.Validation.checkNull(1, person.mServer.mUri,
				"The server must have a non-null url");
		IMSUtilities.Validation.checkNull(1, person.mServer.mTenant,
				"The server must non-null tenant");
		IMSUtilities.Validation.checkNull(1,
				person.mServer.mTenant.mApplicationCode,
				"The tenant must have a non-null application code");
		IMSUtilities.Validation.checkNull(1, deviceId,
				"The deviceId argument cannot be null");

		checkCredentialExpiration(person.mServer);
		IMSHttpsResponse response = initializeNewResponse();

		try {
			// A throwaway IMSDevice carrying only the id is built because personAppDevice takes a
			// device rather than a string.
			String url = URLGEN.personAppDevice(person,
					new IMSDevice(deviceId))
					.toString();
			response.generateResponse(url, "GET", mSSLContext, null,
					generateHeaders(person));
			// A 404 is treated as not found and returns null before any error checking.
			if (response.getResponseCode() == 404) {
				return null;
			}
			checkResponseWithRetry(response, person.mServer);
			return mSerializer.deserializeJson(response.getResponseBody(),
					IMSDevice.class);
		} finally {
			response.close();
		}
	}

	/**
	 * Lists the devices owned by the person. Unlike getDevice, a 404 here goes through
	 * checkResponseWithRetry and is raised as an error.
	 */
	public IMSDevice[] getDevicesOwnedByPerson(IMSPerson person)
			throws IOException, IMSServerException {
		IMSUtilities.Validation.checkNull(1, person,
				"The person argument cannot be null");
		IMSUtilities.Validation.checkNull(1, person.getId(),
				"The person argument must have a non-null id");
		IMSUtilities.Validation.checkTrue(1, !person.getId().isEmpty(),
				"The person argument cannot have an empty string as an id");
		IMSUtilities.Validation.checkNull(1, person.mServer,
				"The person argument must have a non-null server");
		IMSUtilities.Validation.checkNull(1, person.mServer.mUri,
				"The server must have a non-null url");

		checkCredentialExpiration(person.mServer);
		IMSHttpsResponse response = initializeNewResponse();

		try {
			String url = URLGEN.personAppDeviceList(person).toString();

			response.generateResponse(url, "GET", mSSLContext, null,
					generateHeaders(person));
			checkResponseWithRetry(response, person.mServer);
			return mSerializer.deserializeJson(response.getResponseBody(),
					IMSDevice[].class);
		} finally {
			response.close();
		}
	}

	/**
	 * Lists the person's messages for this application; the server must have a tenant with an
	 * application code.
	 */
	public IMSMessageInfo[] getMessagesForPerson(IMSPerson person)
			throws IOException, IMSServerException {
		IMSUtilities.Validation.checkNull(1, person,
				"The person argument cannot be null");
		IMSUtilities.Validation.checkNull(1, person.getId(),
				"The person argument must have a non-null id");
		IMSUtilities.Validation.checkTrue(1, !person.getId().isEmpty(),
				"The person argument cannot have an empty string as an id");
		IMSUtilities.Validation.checkNull(1, person.mServer,
				"The person argument must have a non-null server");
		IMSUtilities.Validation.checkNull(1, person.mServer.mUri,
				"The server must have a non-null url");
		IMSUtilities.Validation.checkNull(1, person.mServer.mTenant,
				"The server must have a non-null tenant");
		IMSUtilities.Validation.checkNull(1,
				person.mServer.mTenant.mApplicationCode, FIELD_CANNOT_BE_NULL,
				"tenant", "application code");

		checkCredentialExpiration(person.mServer);
		IMSHttpsResponse response = initializeNewResponse();
		try {
			String url = URLGEN.personAppMessageList(person).toString();
			response.generateResponse(url, "GET", mSSLContext, null,
					generateHeaders(person));
			checkResponseWithRetry(response, person.mServer);
			IMSMessageInfo[] messages = mSerializer.deserializeJson(
					response.getResponseBody(), IMSMessageInfo[].class);
			// Each message gets the person's id, which markMessageAsRead and postReject later
			// require to be non-null.
			for (IMSMessageInfo msgInfo : messages) {
				msgInfo.personId = person.id;
			}
			return messages;
		} finally {
			response.close();
		}
	}

	/**
	 * Shape of an OAuth style error body, with the same two keys that checkResponse reads by hand
	 * from 401 and 403 JSON responses.
	 */
	protected class OAuthError {
		@Expose
		String error;
		@Expose
		String error_description;
	}

	/**
	 * Checks if the server responds with an error code, and if it did checks
	 * whether or not there was an IMSServerError json in the response
	 * 
	 * @param response
	 *            Https object with parameters implying an error may have
	 *            occurred
	 * @throws ParseException
	 *             if encoding occurred other than JSON and could not be parsed
	 * @throws IOException
	 *             if an IO error occurred during the communication or response
	 * @throws IMSServerException
	 *             if the server responded with a JSON explaining an IMS error.
	 *             contains the JSON object deserialized into a Java object
	 */
	void checkResponse(IMSHttpsResponse response) throws ParseException,
			IOException, IMSServerException {
		// Any status below 400 is a success and nothing is read from the body, so the caller can
		// still read it.
		if (response.getResponseCode() < 400) {
			return;
		} else {
			System.out.println("" + response.mResponseCode);
			// Only a content type starting with application/json is parsed, so a value such as
			// application/json; charset=UTF-16 still matches.
			String contentType = response.getResponseContentType();
			if ((contentType != null)
					&& contentType.startsWith(ContentType.APPLICATION_JSON
							.getMimeType())) {
				// For 401 and 403 the body may come in either of two formats, so it is read as a
				// tree first to tell them apart.
				if ((response.mResponseCode == 401) || (response.mResponseCode == 403)) {
					JsonObject obj = (JsonObject) mSerializer.deserializeToJsonTree( response.getResponseBody());

					IMSServerError servError = new IMSServerError();
					// OAuth style error bodies carry "error" and "error_description"
					if (obj.has("error_description")) {
						// In the OAuth format, error becomes the code, the id is left empty, and
						// the description becomes the only error message.
						servError.code = obj.get("error").getAsString();
						servError.id = "";
						servError.errors = new String[]{obj.get("error_description").getAsString()};
					} else {
						// Otherwise the body is taken to be an IMSServerError, read with a plain
						// Gson instance instead of mSerializer.
						servError = new Gson().fromJson(obj,IMSServerError.class);
					}
					IMSServerException e = new IMSServerException(servError);
					throw IMSUtilities.Validation.removeStackTraceLevels(e,2);
				}
				// Every other JSON error status, for example 404 or 500, is read as an
				// IMSServerError and raised as IMSServerException.
				IMSServerException e = new IMSServerException(mSerializer
						.deserializeJson(response.getResponseBody(),
								IMSServerError.class));
				throw IMSUtilities.Validation.removeStackTraceLevels(e, 2);
			} else {
				try {
					// Non-JSON errors go to throwGenericHTTPException. An IOException from it has
					// its stack trace refilled at this point and is trimmed before it is rethrown.
					response.throwGenericHTTPException();
				} catch (IOException e) {
					e.fillInStackTrace();
					throw IMSUtilities.Validation
							.removeStackTraceLevels(e, 2);
				}
			}
		}
	}

	/**
	 * Retries at most once. After a 401 or 403, the stored token is dropped, a new one is fetched
	 * with the server's Basic credentials, and the same request is sent again with the new Bearer
	 * value before the result is checked.
	 */
	void checkResponseWithRetry(IMSHttpsResponse response, IMSServer server)
			throws IMSServerException, IOException {
		// if error due to token auth, retry after new auth
		if (response.mResponseCode == 401 || response.mResponseCode == 403) {
			// Dropping the credentials first means that if getToken fails, the server holds none
			// and the next call asks for a token again.
			server.mOauthCredentials = null;
			getToken(server);
			// Reuses the recorded input of the first request, so only the Authorization entry
			// changes for the second attempt.
			IMSHttpsResponse.InputData inp = response.getInputData();
			inp.mHeaders.put("Authorization", getOauthHeaderValue(server));
			response.generateResponse(inp);
		}
		// This also runs on the retried response, so a second 401 or 403 is raised instead of
		// triggering another retry.
		checkResponse(response);
	}

	/**
	 * Fetches the message's template and has the serializer combine the body with the message info
	 * into one JSON object. The server needs a tenant id and an application code.
	 */
	public JsonObject getTemplateContents(IMSServer server, IMSMessageInfo data)
			throws IOException, IMSServerException {
		IMSUtilities.Validation.checkNull(1, server,
				"The server argument cannot be null");
		IMSUtilities.Validation.checkNull(1, server.mUri,
				"The server must have a non-null url");
		IMSUtilities.Validation.checkNull(1, server.mTenant,
				"The server must have a non-null tenant");
		IMSUtilities.Validation.checkNull(1, server.mTenant.mApplicationCode,
				"The tenant must have a non-null application code");
		IMSUtilities.Validation.checkNull(1, server.mTenant.mTenantId,
				"The tenant must have a non null tenant id");
		IMSUtilities.Validation.checkNull(1, data,
				"IMSMessageInfo cannot be null");
		IMSUtilities.Validation.checkNull(1, data.template,
				"IMSMessageInfo must have a non-null template");

		checkCredentialExpiration(server);
		Uri url = URLGEN.template(server, data);
		IMSHttpsResponse response = initializeNewResponse();
		try {
			response.generateResponse(url.toString(), "GET", mSSLContext,
					null, generateHeaders(server));
			checkResponseWithRetry(response, server);
			JsonObject retval = mSerializer.deserializeMessageTemplate(
					response.getResponseBody(), data);
			Log.d("TEMPLATE", retval.toString());
			return retval;
		} finally {
			response.close();
		}
	}

	/**
	 * Marks the message as read by sending a DELETE to its address, so the message needs the
	 * personId stamped by the message lookups.
	 */
	public void markMessageAsRead(IMSServer server, IMSMessageInfo messageInfo)
			throws IOException, IMSServerException {
		IMSUtilities.Validation.checkNull(1, server,
				"The server argument cannot be null");
		IMSUtilities.Validation.checkNull(1, server.mUri,
				"The server must have a non-null url");
		IMSUtilities.Validation.checkNull(1, messageInfo,
				"IMSMessageInfo cannot be null");
		IMSUtilities.Validation.checkNull(1, messageInfo.personId,
				"IMSMessageInfo must have a non-null personId");
		IMSUtilities.Validation.checkNull(1, messageInfo.messageId,
				"IMSMessageInfo must have a non-null messageId");
		IMSUtilities.Validation.checkNull(1, server.getTenant(),
				"The server must have a non-null IMSTenant");
		IMSUtilities.Validation.checkNull(1, server.getTenant()
				.getApplicationCode(),
				"The server's IMSTenant must have a non-null application code");

		checkCredentialExpiration(server);
		IMSHttpsResponse response = initializeNewResponse();
		try {
			Uri url = URLGEN.personMessage(server, messageInfo);
			response.generateResponse(url.toString(), "DELETE", mSSLContext,
					null, generateHeaders(server));
			checkResponseWithRetry(response, server);
		} finally {
			response.close();
		}
	}

	/**
	 * Rejects a closed probe, since a size() of -1 marks one. It then turns the probe into capture
	 * content and hands it to the list overload with no extra metadata.
	 */
	public IMSBiometricResponse verifyPerson(IMSPerson person,
			IMSBiometricProbe biometricData, Map<String, String> headers)
			throws IOException, IMSServerException {
		IMSUtilities.Validation.checkNull(1, person,
				"The person argument cannot be null");
		IMSUtilities.Validation.checkNull(1, person.getId(),
				"The person argument must have a non-null id");
		IMSUtilities.Validation.checkTrue(1, !person.getId().isEmpty(),
				"The person argument cannot have an empty string as an id");
		IMSUtilities.Validation.checkNull(1, person.mServer,
				"The person argument must have a non-null server");
		IMSUtilities.Validation.checkNull(1, person.mServer.mUri,
				"The server must have a non-null url");
		IMSUtilities.Validation.checkNull(1, biometricData,
				"IMSBiometricProbe cannot be null");
		IMSUtilities.Validation.checkTrue(1, biometricData.size() != -1,
				"IMSBiometricProbe cannot be closed (size() == -1)");
		IMSUtilities.Validation.checkNull(1, biometricData.getTenantId(),
				"IMSBiometricProbe cannot have a null tenant id");

		// The delegate checks expiration again; right after a refresh, that second check finds the
		// token current and sends nothing.
		checkCredentialExpiration(person.mServer);
		try {
			return verifyPerson(person, mSerializer.probeToCaptureContent(biometricData),
					biometricData.getTenantId(), biometricData.getAppId(), headers,  null);
		} finally {
			// The probe is closed whether the delegated call succeeds or throws, so it cannot be
			// reused after this call.
			if (biometricData != null)
				biometricData.close();
		}
	}

	/**
	 * Follows the same path as verifyPerson with a probe but ends at the enroll endpoint; the
	 * probe is closed afterwards in the same way.
	 */
	public IMSBiometricResponse enrollPerson(IMSPerson person,
			IMSBiometricProbe biometricData, Map<String, String> headers)
			throws IOException, IMSServerException {
		IMSUtilities.Validation.checkNull(1, person,
				"The person argument cannot be null");
		IMSUtilities.Validation.checkNull(1, person.getId(),
				"The person argument must have a non-null id");
		IMSUtilities.Validation.checkTrue(1, !person.getId().isEmpty(),
				"The person argument cannot have an empty string as an id");
		IMSUtilities.Validation.checkNull(1, person.mServer,
				"The person argument must have a non-null server");
		IMSUtilities.Validation.checkNull(1, person.mServer.mUri,
				"The server must have a non-null url");
		IMSUtilities.Validation.checkNull(1, biometricData,
				"IMSBiometricProbe cannot be null");
		IMSUtilities.Validation.checkTrue(1, biometricData.size() != -1,
				"IMSBiometricProbe cannot be closed (size() == -1)");
		IMSUtilities.Validation.checkNull(1, biometricData.getTenantId(),
				"IMSBiometricProbe cannot have a null tenant id");

		checkCredentialExpiration(person.mServer);
		try {
			return enrollPerson(person, mSerializer.probeToCaptureContent(biometricData),
					biometricData.getTenantId(), biometricData.getAppId(), headers,  null);
		} finally {
			if (biometricData != null)
				biometricData.close();
		}
	}

	/**
	 * Looks a person up by userId on the given server. It returns null on 404, and otherwise the
	 * person bound to that server.
	 */
	public IMSPerson getPersonByUserId(String userId, IMSServer server)
			throws IOException, IMSServerException {
		IMSUtilities.Validation.checkNull(1, server,
				"The server argument cannot be null");
		IMSUtilities.Validation.checkNull(1, server.mUri,
				"The server's url cannot be null");
		IMSUtilities.Validation.checkNull(1, userId,
				"userId cannot be null");

		checkCredentialExpiration(server);
		IMSHttpsResponse response = initializeNewResponse();
		try {
			String url = URLGEN.personByUserId(server, userId).toString();
			response.generateResponse(url, "GET", mSSLContext, null,
					generateHeaders(server));

			if (response.getResponseCode() == 404) {
				return null;
			}
			checkResponseWithRetry(response, server);
			IMSPerson person = mSerializer.deserializeJson(
					response.getResponseBody(), IMSPerson.class);
			person.mServer = server;
			return person;
		} finally {
			response.close();
		}
	}
	
	/**
	 * Reads the person's tenant-level record by id, building a temporary IMSPerson only to form
	 * the URL; it returns null on 404.
	 */
	@Override
	public IMSPerson getPersonTenantData(String personId, IMSServer server) throws IMSServerException, IOException {
		IMSUtilities.Validation.checkNull(1, personId,
				"The person id cannot be null");
		IMSUtilities.Validation.checkNull(1, server,
				"The server cannot be null");
		IMSUtilities.Validation.checkNull(1, server.mUri,
				"The server's url cannot be null");
		IMSUtilities.Validation.checkNull(1, server.getTenant(),
				"The tenant data cannot be null");
		IMSUtilities.Validation.checkNull(1, server.getTenant().getTenantId(),
				"The tenant id cannot be null");

		checkCredentialExpiration(server);
		IMSHttpsResponse response = initializeNewResponse();
		try {
			String url = URLGEN.tenantPersonById(new IMSPerson(personId, server)).toString();
			response.generateResponse(url, "GET", mSSLContext, null,
					generateHeaders(server));

			if (response.getResponseCode() == 404) {
				return null;
			}
			checkResponseWithRetry(response, server);
			IMSPerson person = mSerializer.deserializeJson(
					response.getResponseBody(), IMSPerson.class);
			person.mServer = server;
			return person;
		} finally {
			response.close();
		}
	}
	
	/**
	 * Fills in the given person from the server and returns whether it exists; at least one of id
	 * and userId must be set.
	 */
	public boolean getPerson(IMSPerson person) throws IOException,
			IMSServerException {
		IMSUtilities.Validation.checkNull(1, person,
				"The person argument cannot be null");
		IMSUtilities.Validation.checkNull(1, person.getServer(),
				"The person's server cannot be null");
		IMSUtilities.Validation.checkNull(1, person.getServer().mUri,
				"The server's url cannot be null");
		IMSUtilities.Validation.checkTrue(1,
				person.id != null || person.userId != null,
				"The person must have a non-null person id and/or userId");

		checkCredentialExpiration(person.mServer);
		// With an id, the person is fetched by id, and the userId and data are copied into the
		// argument. Without an id, the lookup is by userId, and the id and data are copied
		// instead.
		if (person.getId() != null) {
			IMSHttpsResponse response = initializeNewResponse();
			try {
				String url = URLGEN.personById(person).toString();
				response.generateResponse(url, "GET", mSSLContext, null,
						generateHeaders(person));
				// Not found yields false and leaves the person unchanged.
				if (response.getResponseCode() == 404) {
					return false;
				}
				checkResponseWithRetry(response, person.mServer);
				IMSPerson ret = mSerializer.deserializeJson(
						response.getResponseBody(), IMSPerson.class);
				person.userId = ret.userId;
				person.data = ret.data;
				return true;
			} finally {
				response.close();
			}
		} else {
			IMSPerson ret = getPersonByUserId(person.userId, person.getServer());
			if (ret != null) {
				person.id = ret.id;
				person.data = ret.data;
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Fetches one message by id and stamps the person's id on it; it returns null on 404.
	 */
	public IMSMessageInfo getMessageInfo(IMSPerson person, String msgId)
			throws IOException, IMSServerException {
		IMSUtilities.Validation.checkNull(1, person,
				"The person argument cannot be null");
		IMSUtilities.Validation.checkNull(1, person.getId(),
				"The person argument must have a non-null id");
		IMSUtilities.Validation.checkTrue(1, !person.getId().isEmpty(),
				"The person argument cannot have an empty string as an id");
		IMSUtilities.Validation.checkNull(1, person.mServer,
				"The person argument must have a non-null server");
		IMSUtilities.Validation.checkNull(1, person.mServer.mUri,
				"The server must have a non-null url");
		IMSUtilities.Validation.checkNull(1, msgId,
				"msgId cannot be null");

		checkCredentialExpiration(person.mServer);
		IMSHttpsResponse response = initializeNewResponse();
		try {
			String url = URLGEN.personMessage(person, msgId).toString();
			// Headers come from the server alone, so unlike getFirstMessageForPerson, no person-id
			// header is sent.
			response.generateResponse(url, "GET", mSSLContext, null,
					generateHeaders(person.mServer));
			if (response.getResponseCode() == 404) {
				return null;
			}
			checkResponseWithRetry(response, person.mServer);
			IMSMessageInfo info = mSerializer.deserializeJson(
					response.getResponseBody(), IMSMessageInfo.class);
			info.personId = person.getId();
			return info;
		} finally {
			response.close();
		}
	}

	/**
	 * Fetches the person's first message for this application, or returns null on 404.
	 */
	public IMSMessageInfo getFirstMessageForPerson(IMSPerson person)
			throws IOException, IMSServerException {
		IMSUtilities.Validation.checkNull(1, person,
				"The person argument cannot be null");
		IMSUtilities.Validation.checkNull(1, person.getId(),
				"The person argument must have a non-null id");
		IMSUtilities.Validation.checkTrue(1, !person.getId().isEmpty(),
				"The person argument cannot have an empty string as an id");
		IMSUtilities.Validation.checkNull(1, person.mServer,
				"The person argument must have a non-null server");
		IMSUtilities.Validation.checkNull(1, person.mServer.mUri,
				"The server must have a non-null url");
		IMSUtilities.Validation.checkNull(1, person.mServer.mTenant,
				"The server must have a non-null tenant");
		IMSUtilities.Validation.checkNull(1,
				person.mServer.mTenant.mApplicationCode, FIELD_CANNOT_BE_NULL,
				"tenant", "application code");

		checkCredentialExpiration(person.mServer);
		IMSHttpsResponse response = initializeNewResponse();
		try {
			String url = URLGEN.personFirstMessage(person).toString();

			response.generateResponse(url, "GET", mSSLContext, null,
					generateHeaders(person));
			if (response.getResponseCode() == 404) {
				return null;
			}
			checkResponseWithRetry(response, person.mServer);
			IMSMessageInfo ret = mSerializer.deserializeJson(
					response.getResponseBody(), IMSMessageInfo.class);
			ret.personId = person.getId();
			return ret;
		} finally {
			response.close();
		}
	}

	/**
	 * Registers the device and links it to the userId in one POST. The body is the device JSON
	 * plus publicKey, userId, tenantCode (taken from the tenant id) and applicationCode. The call
	 * returns PENDING on 202 and REGISTERED otherwise.
	 */
	public int registerDeviceWithUserId(String userId, IMSServer server,
			IMSDevice device) throws IOException, IMSServerException {
		// Unlike the person-based calls, this one also rejects empty strings for the userId,
		// device id, server uri, tenant id and application code.
		IMSUtilities.Validation.checkTrue(1, userId != null && !userId.isEmpty(),
				"userId cannot be null or empty");
		IMSUtilities.Validation.checkNull(1, server,
				"The server cannot be null");
		IMSUtilities.Validation.checkNull(1, device,
				"The device cannot be null");
		IMSUtilities.Validation.checkTrue(1,
				device.deviceId != null && !device.deviceId.isEmpty(),
				"The device id cannot be null or empty");
		IMSUtilities.Validation.checkTrue(1, server.mUri != null
				&& !server.mUri.isEmpty(),
				"The server's uri cannot be null or empty");
		IMSUtilities.Validation.checkNull(1, server.mTenant,
				"The server's tenant cannot be null");
		IMSUtilities.Validation.checkTrue(
				1,
				server.mTenant.mTenantId != null
						&& !server.mTenant.mTenantId.isEmpty(),
				"The tenant's id cannot be null or empty");
		IMSUtilities.Validation.checkTrue(
				1,
				server.mTenant.mApplicationCode != null
						&& !server.mTenant.mApplicationCode.isEmpty(),
				"The tenant's application code cannot be null or empty");

		checkCredentialExpiration(server);
		String url = URLGEN.registerDeviceWithUserId(server).toString();

		JsonObject requestObj = (JsonObject) mSerializer.serializeToJsonTree(device);
		createAndAddPublicKey(requestObj);
		requestObj.addProperty("userId", userId);
		requestObj.addProperty("tenantCode", server.getTenant().getTenantId());
		requestObj.addProperty("applicationCode", server.getTenant()
				.mApplicationCode);
		mSerializer.serializeJsonTree(requestObj);
		IMSHttpsResponse response = initializeNewResponse();
		try {
			response.generateResponse(url, "POST", mSSLContext,
					mSerializer.serializeJsonTree(requestObj),
					this.generateHeaders(server));
			checkResponseWithRetry(response, server);
			if (response.mResponseCode == 202) {
				return DeviceRegistrationStatus.PENDING;
			} else {
				return DeviceRegistrationStatus.REGISTERED;
			}
		} finally {
			response.close();
		}
	}

	/**
	 * Rejects a message by posting the reason; the message must carry a tenant code, a person id
	 * and a message id.
	 */
	public void postReject(IMSMessageInfo info, IMSServer server,
			String rejectionReason) throws IOException, IMSServerException {
		// checks
		IMSUtilities.Validation.checkNull(1, info,
				"IMSMessageInfo cannot be null");
		IMSUtilities.Validation.checkNull(1, server,
				"IMSServer object cannot be null");
		IMSUtilities.Validation.checkNull(1, info.getTenantCode(),
				"IMSMessageInfo cannot have a null tenant code");
		IMSUtilities.Validation.checkNull(1, info.getPersonId(),
				"IMSMessageInfo cannot have a null personId");
		IMSUtilities.Validation.checkNull(1, info.getMessageId(),
				"IMSMessageInfo cannot have a null message id");
		IMSUtilities.Validation.checkNull(1, server.getTenant(),
				"IMSServer cannot have a null tenant");
		IMSUtilities.Validation.checkNull(1, server.getTenant()
				.getApplicationCode(),
				"IMSServer cannot have a null application code");

		// create uri
		checkCredentialExpiration(server);
		String url = URLGEN.reject(info, server).toString();

		// create json body
		String rejectionInfo;
		// A missing reason is sent as an empty string, so the body always has the rejectionInfo
		// key. For example, null gives {"rejectionInfo":""}.
		if (rejectionReason == null) {
			rejectionInfo = "";
		} else {
			rejectionInfo = rejectionReason;
		}
		JsonObject requestTree = new JsonObject();
		requestTree.addProperty("rejectionInfo", rejectionInfo);

		IMSHttpsResponse response = initializeNewResponse();
		try {
			// A temporary person made from the message's personId lets generateHeaders add the
			// person-id header alongside the server token.
			response.generateResponse(url, "POST", mSSLContext,
					mSerializer.serializeJsonTree(requestTree),
					generateHeaders(new IMSPerson(info.getPersonId(), server)));
			checkResponseWithRetry(response, server);
		} finally {
			response.close();
		}
	}

	/**
	 * Lists the tenant's algorithms for this app and person; tenantId and appId must be non-blank
	 * after trimming. It returns null on 404.
	 */
	@Override
	public List<IMSTenantAlgorithmResponse> getTenantAlgorithms(IMSPerson person, List<SampleResponse> content, String tenantId, String appId, Map<String, String> headers, JsonObject additionalMetadata) throws IOException, IMSServerException {
		IMSUtilities.Validation.checkNull(1, person,
				"The person argument cannot be null");
		IMSUtilities.Validation.checkNull(1, person.getId(),
				"The person argument must have a non-null id");
		IMSUtilities.Validation.checkTrue(1, !person.getId().isEmpty(),
				"The person argument cannot have an empty string as an id");
		IMSUtilities.Validation.checkNull(1, person.mServer,
				"The person argument must have a non-null server");
		IMSUtilities.Validation.checkNull(1, person.mServer.mUri,
				"The server must have a non-null url");
		IMSUtilities.Validation.checkNull(1, tenantId, "The tenant id cannot be null");
		IMSUtilities.Validation.checkTrue(1, !tenantId.trim().isEmpty(), "The tenant id cannot be null or empty");
		IMSUtilities.Validation.checkNull(1, appId, "The application id cannot be null");
		IMSUtilities.Validation.checkTrue(1, !appId.trim().isEmpty(), "The application id cannot be null or empty");

		checkCredentialExpiration(person.mServer);

		IMSHttpsResponse response = initializeNewResponse();
		try {
			String urlStr = URLGEN.tenantAlgorithms(person, tenantId, appId).toString();
			response.generateResponse(urlStr, "GET", mSSLContext, null, generateHeaders(person.mServer));
			if (response.getResponseCode() == 404) {
				return null;
			}
			checkResponseWithRetry(response, person.mServer);
			IMSTenantAlgorithmResponse[] resp = mSerializer.deserializeJson(response.getResponseBody(), IMSTenantAlgorithmResponse[].class);
			Log.d(getClass().getSimpleName() , ".getTenantAlgorithms() retrieved: " + Arrays.toString(resp));
			// Arrays.asList returns a fixed-size list backed by the array, so callers cannot add
			// or remove elements.
			return Arrays.asList(resp);
		} finally {
			response.close();
		}
	}

	/**
	 * Fetches a single algorithm by name for the tenant and app, or returns null on 404; the
	 * algorithm name must be non-blank after trimming.
	 */
	@Override
	public IMSTenantAlgorithmResponse getTenantAlgorithm(IMSPerson person, List<SampleResponse> content, String tenantId, String appId, Map<String, String> headers, JsonObject additionalMetadata, String algorithm) throws IOException, IMSServerException {
		IMSUtilities.Validation.checkNull(1, person,
				"The person argument cannot be null");
		IMSUtilities.Validation.checkNull(1, person.getId(),
				"The person argument must have a non-null id");
		IMSUtilities.Validation.checkTrue(1, !person.getId().isEmpty(),
				"The person argument cannot have an empty string as an id");
		IMSUtilities.Validation.checkNull(1, person.mServer,
				"The person argument must have a non-null server");
		IMSUtilities.Validation.checkNull(1, person.mServer.mUri,
				"The server must have a non-null url");
		IMSUtilities.Validation.checkNull(1, tenantId, "The tenant id cannot be null");
		IMSUtilities.Validation.checkTrue(1, !tenantId.trim().isEmpty(), "The tenant id cannot be null or empty");
		IMSUtilities.Validation.checkNull(1, appId, "The application id cannot be null");
		IMSUtilities.Validation.checkTrue(1, !appId.trim().isEmpty(), "The application id cannot be null or empty");
		IMSUtilities.Validation.checkNull(1, algorithm, "The captureType cannot be null");
		IMSUtilities.Validation.checkTrue(1, !algorithm.trim().isEmpty(), "The captureType cannot be null or empty");

		checkCredentialExpiration(person.mServer);

		IMSHttpsResponse response = initializeNewResponse();
		IMSTenantAlgorithmResponse resp = null;
		try {
			String urlStr = URLGEN.tenantAlgorithm(person, tenantId, appId, algorithm).toString();
			response.generateResponse(urlStr, "GET", mSSLContext, null, generateHeaders(person.mServer));
			if (response.getResponseCode() == 404) {
				return resp;
			}
			checkResponseWithRetry(response, person.mServer);
			resp = mSerializer.deserializeJson(response.getResponseBody(), IMSTenantAlgorithmResponse.class);
			Log.d(getClass().getSimpleName() , ".getTenantAlgorithm() retrieved: " + resp);
			return resp;
		} finally {
			response.close();
		}
	}

	/**
	 * Sends biometric content for verification. It builds the body from the content and metadata,
	 * merges in the caller's headers, signs the request, POSTs it to the verify address and reads
	 * back an IMSBiometricResponse.
	 */
	@Override
	public IMSBiometricResponse verifyPerson(IMSPerson person, List<SampleResponse> content, String tenantId, String appId, Map<String, String> headers, JsonObject additionalMetadata) throws IOException, IMSServerException {
		IMSUtilities.Validation.checkNull(1, person,
				"The person argument cannot be null");
		IMSUtilities.Validation.checkNull(1, person.getId(),
				"The person argument must have a non-null id");
		IMSUtilities.Validation.checkTrue(1, !person.getId().isEmpty(),
				"The person argument cannot have an empty string as an id");
		IMSUtilities.Validation.checkNull(1, person.mServer,
				"The person argument must have a non-null server");
		IMSUtilities.Validation.checkNull(1, person.mServer.mUri,
				"The server must have a non-null url");
		IMSUtilities.Validation.checkNull(1, content, "The content object cannot be null");
		IMSUtilities.Validation.checkNull(1, tenantId, "The tenant id cannot be null");
		IMSUtilities.Validation.checkTrue(1, !tenantId.trim().isEmpty(), "The tenant id cannot be null or empty");
		IMSUtilities.Validation.checkNull(1, appId, "The application id cannot be null");
		IMSUtilities.Validation.checkTrue(1, !appId.trim().isEmpty(), "The application id cannot be null or empty");

		checkCredentialExpiration(person.mServer);

		IMSHttpsResponse response = initializeNewResponse();
		try {
			HttpEntity requestData = mSerializer.serializeCaptureContent(content, additionalMetadata);
			Map<String, String> headerMap = generateHeaders(person);
			// Caller headers are added after the generated ones, so a caller key with the same
			// name replaces the generated value.
			if (headers != null) {
				headerMap.putAll(headers);
			}
			String urlStr = URLGEN.verify(person, tenantId, appId).toString();
			// The signature covers the URL and the serialized metadata rather than the whole
			// entity. It is set after the caller headers are merged, so a caller cannot override
			// GMI-SIGN.
			String signature = mSignator.signRequest(mApplicationContext, urlStr,
					mSerializer.serializeMetadata(content, additionalMetadata));
			headerMap.put("GMI-SIGN", signature);
			response.generateResponse(urlStr, "POST", mSSLContext, requestData, headerMap, false);
			checkResponseWithRetry(response, person.mServer);
			return mSerializer.deserializeJson(
					response.getResponseBody(), IMSBiometricResponse.class);
		} finally {
			response.close();
		}
	}

	/**
	 * Mirrors the verify path and posts to the enroll address. Here the URL is built before the
	 * body, which has no effect because neither step depends on the other.
	 */
	@Override
	public IMSBiometricResponse enrollPerson(IMSPerson person, List<SampleResponse> content, String tenantId, String appId, Map<String, String> headers, JsonObject additionalMetadata) throws IOException, IMSServerException {
		IMSUtilities.Validation.checkNull(1, person,
				"The person argument cannot be null");
		IMSUtilities.Validation.checkNull(1, person.getId(),
				"The person argument must have a non-null id");
		IMSUtilities.Validation.checkTrue(1, !person.getId().isEmpty(),
				"The person argument cannot have an empty string as an id");
		IMSUtilities.Validation.checkNull(1, person.mServer,
				"The person argument must have a non-null server");
		IMSUtilities.Validation.checkNull(1, person.mServer.mUri,
				"The server must have a non-null url");
		IMSUtilities.Validation.checkNull(1, content, "The content object cannot be null");
		IMSUtilities.Validation.checkNull(1, tenantId, "The tenant id cannot be null");
		IMSUtilities.Validation.checkTrue(1, !tenantId.trim().isEmpty(), "The tenant id cannot be null or empty");
		IMSUtilities.Validation.checkNull(1, appId, "The application id cannot be null");
		IMSUtilities.Validation.checkTrue(1, !appId.trim().isEmpty(), "The application id cannot be null or empty");

		checkCredentialExpiration(person.mServer);

		IMSHttpsResponse response = initializeNewResponse();
		try {
			String urlStr = URLGEN.enroll(person, tenantId, appId).toString();
			Map<String, String> headerMap = generateHeaders(person);
			HttpEntity requestData = mSerializer.serializeCaptureContent(content, additionalMetadata);
			if (headers != null) {
				headerMap.putAll(headers);
			}
			String signature = mSignator.signRequest(mApplicationContext, urlStr,
					mSerializer.serializeMetadata(content, additionalMetadata));
			headerMap.put("GMI-SIGN", signature);
			response.generateResponse(urlStr, "POST", mSSLContext, requestData, headerMap, false);
			checkResponseWithRetry(response, person.mServer);
			return mSerializer.deserializeJson(
					response.getResponseBody(), IMSBiometricResponse.class);
		} finally {
			response.close();
		}
	}

	/**
	 * Looks up the algorithm for one capture type. It expects a JSON object whose algorithm field
	 * is itself an object; any other shape logs a warning and returns null.
	 */
	@Override
	public AlgInfo getAlgInfoForCaptureType(IMSPerson person, String tenantCode, String appCode, String captureType)
			throws IOException, IMSServerException {
		IMSUtilities.Validation.checkNull(1, person,
				"The person argument cannot be null");
		IMSUtilities.Validation.checkNull(1, person.getId(),
				"The person argument must have a non-null id");
		IMSUtilities.Validation.checkTrue(1, !person.getId().isEmpty(),
				"The person argument cannot have an empty string as an id");
		IMSUtilities.Validation.checkNull(1, person.mServer,
				"The person argument must have a non-null server");
		IMSUtilities.Validation.checkNull(1, person.mServer.mUri,
				"The server must have a non-null url");
		IMSUtilities.Validation.checkNull(1, tenantCode, "Cannot have a null tenant code");
		IMSUtilities.Validation.checkNull(1, appCode, "Cannot have a null application code");
		IMSUtilities.Validation.checkNull(1, captureType, "Cannot have a null captureType");

		checkCredentialExpiration(person.mServer);

		IMSHttpsResponse response = initializeNewResponse();
		try {
			String urlStr = URLGEN.tenantAppPersonCaptureType(person, tenantCode, appCode, captureType).toString();
			response.generateResponse(urlStr, "GET", mSSLContext, null, generateHeaders(person));
			checkResponseWithRetry(response, person.mServer);
			JsonElement resp = mSerializer.deserializeToJsonTree(response.getResponseBody());
			// A null tree is reported as no result rather than as an error.
			if (resp == null) {
				Log.w("IMSComm", "getAlgInfoForCaptureType returned null JsonElement");
				return null;
			}
			if (!resp.isJsonObject()) {
				Log.w("IMSComm", "getAlgInfoForCaptureType expected a JSON object but didn't receive one");
				return null;
			}
			JsonObject respObj = resp.getAsJsonObject();
			// For example, a body of {"algorithm":{...}} yields an AlgInfo, while
			// {"algorithm":"x"} or a top-level array returns null.
			if (!respObj.has("algorithm") || !respObj.get("algorithm").isJsonObject()) {
				Log.w("IMSComm", "getAlgInfoForCaptureType: the 'algorithm' field did not exist or was not a JSON object");
				return null;
			}
			return mSerializer.deserializeJson(respObj.get("algorithm"), AlgInfo.class);
		} finally {
			response.close();
		}
	}

	/**
	 * Lists algorithms for the tenant, app and person. The body must be a JSON array of
	 * containers, each holding an algorithm object.
	 */
	@Override
	public AlgInfo[] getAlgInfosForTenantAppPerson(IMSPerson person, String tenantCode, String appCode)
			throws IOException, IMSServerException {
		IMSUtilities.Validation.checkNull(1, person,
				"The person argument cannot be null");
		IMSUtilities.Validation.checkNull(1, person.getId(),
				"The person argument must have a non-null id");
		IMSUtilities.Validation.checkTrue(1, !person.getId().isEmpty(),
				"The person argument cannot have an empty string as an id");
		IMSUtilities.Validation.checkNull(1, person.mServer,
				"The person argument must have a non-null server");
		IMSUtilities.Validation.checkNull(1, person.mServer.mUri,
				"The server must have a non-null url");
		IMSUtilities.Validation.checkNull(1, tenantCode, "Cannot have a null tenant code");
		IMSUtilities.Validation.checkNull(1, appCode, "Cannot have a null application code");

		checkCredentialExpiration(person.mServer);

		IMSHttpsResponse response = initializeNewResponse();
		try {
			String urlStr = URLGEN.tenantAppPersonAlgs(person, tenantCode, appCode).toString();
			response.generateResponse(urlStr, "GET", mSSLContext, null, generateHeaders(person));
			checkResponseWithRetry(response, person.mServer);
			JsonElement resp = mSerializer.deserializeToJsonTree(response.getResponseBody());
			if (resp == null) {
				Log.w("IMSComm", "getAlgInfosForTenantAppPerson returned null JsonElement");
				return null;
			}
			if (!resp.isJsonArray()) {
				Log.w("IMSComm", "getAlgInfosForTenantAppPerson expected a JSON array but didn't receive one");
				return null;
			}
			JsonArray jsonArray = resp.getAsJsonArray();
			ArrayList<AlgInfo> algList = new ArrayList<AlgInfo> (jsonArray.size());
			// Malformed entries are skipped rather than failing the call. For example,
			// [{"algorithm":{...}}, 5, {"other":1}] gives an array of one AlgInfo.
			for (JsonElement algContainer : jsonArray) {
				if ((algContainer == null) || !algContainer.isJsonObject() || !algContainer.getAsJsonObject().has("algorithm")) {
					continue;
				}
				JsonElement algElem = algContainer.getAsJsonObject().get("algorithm");
				if (algElem == null || !algElem.isJsonObject()) {
					continue;
				}
				AlgInfo algInfo = mSerializer.deserializeJson(algElem, AlgInfo.class);
				if (algInfo != null) {
					algList.add(algInfo);
				}
			}
			// If no entries are usable, the result is an empty array, not null.
			return algList.toArray(new AlgInfo[0]);
		} finally {
			response.close();
		}
	}
	
	/**
	 * Fetches the enrollment messages pending for the person. As a side effect, it moves the
	 * global IMS tenant id to the tenant named in those messages.
	 */
	@Override
	public IMSMessageInfo[] getPendingEnrollments(IMSPerson person) throws IOException, IMSServerException {
		IMSUtilities.Validation.checkNull(1, person,
				"The person argument cannot be null");
		IMSUtilities.Validation.checkNull(1, person.getId(),
				"The person argument must have a non-null id");
		IMSUtilities.Validation.checkTrue(1, !person.getId().isEmpty(),
				"The person argument cannot have an empty string as an id");
		IMSUtilities.Validation.checkNull(1, person.mServer,
				"The person argument must have a non-null server");
		IMSUtilities.Validation.checkNull(1, person.mServer.mUri,
				"The server must have a non-null url");
		IMSUtilities.Validation.checkNull(1, person.mServer.mTenant,
				"The server must have a non-null tenant");
		IMSUtilities.Validation.checkNull(1,
				person.mServer.mTenant.mApplicationCode, FIELD_CANNOT_BE_NULL,
				"tenant", "application code");

		checkCredentialExpiration(person.mServer);
		IMSHttpsResponse response = initializeNewResponse();
		try {
			String url = URLGEN.appPersonEnrollMessages(person).toString();
			response.generateResponse(url, "GET", mSSLContext, null, generateHeaders(person));
			checkResponseWithRetry(response, person.mServer);
			HttpEntity inputObject = response.getResponseBody();
			IMSMessageInfo[] messages = mSerializer.deserializeJson(
					inputObject, IMSMessageInfo[].class);

			// Read once here, then kept in step with each change made in the loop below.
			String retrievedTenantId = IMS.getTenantId();
			for (IMSMessageInfo message: messages) {
				String messageTenantId = message.getTenantCode();
				// Logs each message's capture type, biometric type and tenant next to the current
				// tenant id.
				System.out.println(String.format(
						".getPendingEnrollments(%s): CaptureType %s, BioType %d, from tenantId %s.  Current tenant is set to %s\n", 
						person.userId, message.getEnrollInfo().captureType, message.getEnrollInfo().bioType, 
						messageTenantId, retrievedTenantId));
				// Only a non-empty tenant code that differs from the current one causes an update,
				// and the current value is re-read after each change. For example, with current A
				// and messages from B, B and an empty code, the tenant id is set to B once.
				if ((messageTenantId != null) && !messageTenantId.isEmpty() && !messageTenantId.equals(retrievedTenantId)) {
					System.out.println(".getPendingEnrollments(): tenantID needs to be updated, updating to " + messageTenantId);
					IMS.setTenantId(messageTenantId);
					retrievedTenantId = IMS.getTenantId();
				}
			}
			
			// After the tenant pass, each message gets the person's id, as in
			// getMessagesForPerson.
			for (IMSMessageInfo msgInfo : messages) {
				msgInfo.personId = person.id;
			}
			return messages;
		} finally {
			response.close();
		}	
	}
}
