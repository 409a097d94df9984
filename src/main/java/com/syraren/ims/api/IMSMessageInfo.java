package com.syraren.ims.api;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.Expose;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Provides meta data about a message which may not necessarily belong to the 
 * list of known message types that can be sent to a user.
 * 
 *
 */
public class IMSMessageInfo implements IMSJsonable
{	
	@Expose public String template = null;

	/** Optional metadata that was specified when the message was created
	 * Defaults to an empty JsonObject instance
	 */
	@Expose public JsonElement metadata = new JsonObject();
	/** messageId assigned by the IMS (or the DIRECT messageId if the IMSMessage object
	 * should not be displayed. Defaults to {@link IMSMessage.DIRECT_MESSAGE_ID} 
	 */
	@Expose public String messageId = IMSMessage.DIRECT_MESSAGE_ID;

	@Expose public String personId = null;

	/** The tenant code provided by user or extracted from the template URL
	 * May be null or empty string if not available 
	 */
	@Expose public String tenantCode = null;
	
	@Expose public String applicationCode = null;
	
	/** The postback URL for message response processing
	 */
	@Expose public String postbackUrl = null;

	/** An array of the capture types that were specified by the original "requested" field of the
	 * message when it was created
	 */
	@Expose public String[] required = new String[0];

	/** An array of the capture types that were specified by the original "requested" field of the 
	 * message when it was created
	 */
	@Expose public String[] optional = new String[0];
		
	public IMSMessageInfo(String templateUri)
	{
		this.template = templateUri;
	}
	
	public IMSMessageInfo(String templateUri, JsonElement messageMetadata)
	{
		this.template = templateUri;
		this.metadata = messageMetadata;
	}

	public IMSMessageInfo(String templateUri, JsonElement messageMetadata, String messageId) {
		
		this.template = templateUri;
		this.metadata = messageMetadata;
		this.messageId = messageId;
		this.personId = null;
	}

	public IMSMessageInfo(String templateUri, JsonElement messageMetadata, String messageId, String personId)
	{
		this.template = templateUri;
		this.metadata = messageMetadata;
		this.messageId = messageId;
		this.personId = personId;
	}
	
	/**
	 * Returns the path segment right after the first "tenant" segment, e.g. "/x/tenant/abc/app"
	 * gives "abc"; null when there is no template or "tenant" is the last segment.
	 */
	private String extractTenantCode (String template) {
		String ret = null;
		if (template != null) {
			Uri uri = Uri.parse(template);
			if (uri != null) {
				List<String> parts = uri.getPathSegments();
				for (int i = 0; i < parts.size() - 1; i++) {
					if ("tenant".equals(parts.get(i))) {
						ret = parts.get(i + 1);
						break;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * @return the templateUri
	 */
	public String getTemplate() {
		return template;
	}

	/**
	 * @param templateUri the templateUri to set
	 */
	public void setTemplate(String templateUri) {
		this.template = templateUri;
	}

	/**
	 * @return the metadata
	 */
	public JsonElement getMetadata() {
		return metadata;
	}

	/**
	 * @param metadata the metadata to set
	 */
	public void setMetadata(JsonElement metadata) {
		this.metadata = metadata;
	}

	/**
	 * @return the messageId
	 */
	public String getMessageId() {
		return messageId;
	}

	/**
	 * @param messageId the messageId to set
	 */
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	/**
	 * @return the personId
	 */
	public String getPersonId() {
		return personId;
	}

	/**
	 * @param personId the personId to set
	 */
	public void setPersonId(String personId) {
		this.personId = personId;
	}

	/**
	 * @return the tenantCode
	 */
	public String getTenantCode() {
		// A null or blank code is filled from the template on first read and then kept in the
		// field.
		if (tenantCode == null || tenantCode.trim().isEmpty()) {
			tenantCode = extractTenantCode( getTemplate() );
		}
		return tenantCode;
	}

	/**
	 * @param tenantCode the tenantCode to set
	 */
	public void setTenantCode(String tenantCode) {
		this.tenantCode = tenantCode;
	}

	/**
	 * @return the applicationCode
	 */
	public String getApplicationCode() {
		return applicationCode;
	}

	/**
	 * @param applicationCode the applicationCode to set
	 */
	public void setApplicationCode(String applicationCode) {
		this.applicationCode = applicationCode;
	}

	public boolean isEnrollMessage() {
		return metadata != null && metadata.isJsonObject()
				&& metadata.getAsJsonObject().has("enrollData");
	}

	/**
	 * Never returns null: a missing or unparseable "enrollData" gives a default EnrollInfo with no
	 * capture type and enrollId of -1.
	 */
	public EnrollInfo getEnrollInfo() {
		EnrollInfo info;
		if (isEnrollMessage()) {
			try {
				final Gson gson = new Gson();
				JsonElement element = getMetadata().getAsJsonObject().get("enrollData");
				info = gson.fromJson(element, EnrollInfo.class);
				if (info == null)
					info = new EnrollInfo();
			} catch (Throwable t) {
				info = new EnrollInfo();
			}
		} else
			info = new EnrollInfo();

		return info;
	}

	/**
	 * Never returns null; a missing or non-array "captureTypeList" gives an empty array.
	 */
	public JsonArray getCaptureTypeList()
	{
		JsonArray ret = null;
		if(metadata != null && metadata.isJsonObject())
		{
			final JsonElement elem = metadata.getAsJsonObject().get("captureTypeList");
			if(elem != null && elem.isJsonArray())
				ret = elem.getAsJsonArray();
		}

		if(ret == null)
			ret = new JsonArray();

		return ret;
	}

	/**
	 * A new translator is built on each call from the current metadata; enroll messages also map
	 * their capture type to the enroll samples.
	 */
	public CaptureTypeTranslator getCaptureTypeTranslator()
	{
		final CaptureTypeTranslator ret = new CaptureTypeTranslator(getCaptureTypeList());
		if(isEnrollMessage())
		{
			final IMSMessageInfo.EnrollInfo enrollInfo = getEnrollInfo();
			if(enrollInfo.enrollSamples != null)
				ret.addCaptureType(enrollInfo.captureType, enrollInfo.enrollSamples);
		}
		return ret;
	}

	/**
	 * Converts the given IMSMessageInfo object to a JSON string. Null fields and transient fields are 
	 * not represented in the JSON string
	 * @return JSON representation of the data contained by the object
	 */
	public static String toJson(IMSMessageInfo data)
	{
		return new Gson().toJson(data);
	}

	/**
	 * May add a null enroll capture type, because getEnrollInfo returns a default with no type
	 * when enrollData fails to parse.
	 */
	public Set<String> getRequiredTypes(boolean includeEnroll)
	{
		Set<String> ret = new HashSet<String>();
		if(includeEnroll && isEnrollMessage())
		{
			final EnrollInfo enrollInfo = getEnrollInfo();
			if(enrollInfo != null)
				ret.add(enrollInfo.captureType);
		}

		if(required != null) for(String req: required)
			if(req != null)
				ret.add(req);

		return ret;
	}

	/**
	 * Constructs a new IMSMessageInfo object by parsing a JSON string.
	 * 
	 * @param json The JSON String to be parsed into an IMSMessageInfo object
	 * @return A new IMSMessageInfo object parsed from the given JSON String
	 */
	public static IMSMessageInfo fromJson(String json)
	{
		IMSMessageInfo data = new Gson().fromJson(json, IMSMessageInfo.class);
		// When metadata arrives as a string, one pair of surrounding quotes is removed and escaped
		// quotes are unescaped before parsing. On failure the string metadata is kept and the
		// error is only printed.
		if(data != null && data.getMetadata() != null && (!data.getMetadata().isJsonObject())) 
		{
			try {
				// metadata may arrive as a JSON string holding an escaped JSON object
				String metaString = data.getMetadata().getAsString().trim();
				if(metaString.startsWith("\"") && metaString.endsWith("\""))
					metaString = metaString.substring(1, metaString.length() - 1).replaceAll("\\\\\"", "\"");

				final JsonElement metadata = new JsonParser().parse(metaString);
				data.setMetadata(metadata);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	@Override
	public int hashCode()
	{
		// Based on the full JSON text, so any field change alters the hash.
		return toJson(this).hashCode();
	}

	@Override
	public boolean equals(Object o)
	{
		if(o == null || (!(o instanceof IMSMessageInfo)))
			return false;
		// Equality compares the full JSON text, as hashCode does.
		return toJson(this).equals(toJson((IMSMessageInfo) o));
	}

	/**
	 * Data object containing information needed by the application to handle
	 * an enroll message
	 */
	public static class EnrollInfo implements IMSJsonable
	{
		@Expose public String captureType = null;
		@Expose public long enrollId = -1;
		@Expose public String[] enrollSamples = null;
		@Expose public String[] voiceDigits = null;
		@Expose public int bioType = -1;
		
		public EnrollInfo() {
			super();
		}
		
		public EnrollInfo (String captureType, long enrollId, String[] enrollSamples) {
			super();
			this.captureType = captureType;
			this.enrollId = enrollId;
			this.enrollSamples = enrollSamples;
		}

		@Override
		public String toString() {
			JsonObject obj = new JsonObject();
			obj.addProperty("captureType", captureType);
			obj.addProperty("enrollId", enrollId);
			// Writes an explicit null first, so the key is set even when there are no samples.
			obj.add("enrollSamples", null);
			if (enrollSamples != null) {
				JsonArray arr = new JsonArray();
				for (String sampleName: enrollSamples) {
					arr.add(new JsonPrimitive(sampleName));
				}
				obj.add("enrollSamples", arr);
			}
			if (voiceDigits != null) {
				JsonArray arr = new JsonArray();
				for (String digitName: voiceDigits) {
					arr.add(new JsonPrimitive(digitName));
				}
				obj.add("voiceDigits", arr);
			}
			return obj.toString();
		}
		
		
	}

}
