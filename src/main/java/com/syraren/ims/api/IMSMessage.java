package com.syraren.ims.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syraren.ims.capture.CaptureAlgorithm;
import com.syraren.ims.capture.CaptureTypes;
import com.syraren.ims.listeners.IMSResponseListener;
import com.syraren.ims.response.IMSResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Superclass for all messages sent via the IMS system
 *
 *
 */
public abstract class IMSMessage
{
	public static final String DIRECT_MESSAGE_ID = "DIRECT";

	/**
	 * Maps each listener to the UUID stored in its intent; an entry stays until
	 * sendResponseToListener removes it, so an intent that never reports back keeps its listener
	 * reachable.
	 */
	private static final HashMap<UUID, IMSResponseListener> LISTENER_MAP = new HashMap<UUID, IMSResponseListener>();
	private static final String EXTRA_RESPONSE_LISTENER = IMSMessage.class.getName() + "EXTRA_RESPONSE_LISTENER";

	public static class IMSParseException extends Exception {
		public IMSParseException(String msg) {
			super(msg);
		}
	}

	public static class IllegalCaptureTypeFormatException extends IMSParseException {
		public IllegalCaptureTypeFormatException(String msg) {
			super(msg);
		}
	}

	/** Thrown if a capture type in a message is not supported
	 *
	 *
	 */
	public static class UnsupportedCaptureTypeException extends Exception
	{
		public UnsupportedCaptureTypeException(String captureType)
		{
			super(String.format("Unsupported capture type (%s) in message. Cannot continue.", captureType));
		}

		public UnsupportedCaptureTypeException(String captureType, String id)
		{
			super(String.format("Unsupported capture type (%s) in message %s. Cannot continue.", captureType, id));
		}
	}

	IMSMessageInfo mInfo;
	IMSPerson mPerson;
	JsonObject mTemplate;
	CaptureTypeTranslator mTranslator;

	IMSMessage(IMSMessageInfo info, IMSPerson person, JsonObject template)
	{
		// Round-trips each argument through JSON so this message holds its own copies and later
		// changes by the caller do not reach it.
		mInfo = IMSMessageInfo.fromJson(IMSMessageInfo.toJson(info));
		mPerson = IMSPerson.fromJson(IMSPerson.toJson(person));
		mTemplate = new JsonParser().parse(template.toString()).getAsJsonObject();
		// Built once from the copied info, so later edits to mInfo's metadata are not seen by
		// getUnsupportedTypes, while getCaptureTypeTranslator builds a fresh one each call.
		mTranslator = mInfo.getCaptureTypeTranslator();
	}

	/**
	 * Collects the trimmed string entries of the named template array; a missing field, a
	 * non-array or non-primitive entries add nothing, so the result may be empty but is never
	 * null. The isRequired flag does not change the result.
	 */
	private Set<String> getReqOrOptional(String templateField, boolean isRequired)
	{
		Set<String> ret = new HashSet<String>();
		if(mTemplate != null)
		{
			JsonElement requiredElement = mTemplate.get(templateField);
			if(requiredElement != null && requiredElement.isJsonArray())
			{
				JsonArray reqArray = requiredElement.getAsJsonArray();
				for(int i = 0; i < reqArray.size(); i++)
				{
					JsonElement reqStr = reqArray.get(i);
					if(reqStr == null)
						continue;

					if(reqStr.isJsonPrimitive())
						ret.add(reqStr.getAsJsonPrimitive().getAsString().trim());
				}
			}
		}
		return ret;
	}

	public Set<String> getOptionalTypes()
	{
		return getReqOrOptional("optional", false);
	}

	/**
	 * When includeEnroll is set and this is an enroll message, the enroll capture type is added in
	 * corrected form next to the template's "required" entries.
	 */
	public Set<String> getRequiredTypes(boolean includeEnroll)
	{
		Set<String> ret = getReqOrOptional("required", true);
		if(includeEnroll && mInfo != null && mInfo.isEnrollMessage())
		{
			IMSMessageInfo.EnrollInfo enrollInfo = mInfo.getEnrollInfo();
			if(enrollInfo != null && enrollInfo.captureType != null && !enrollInfo.captureType.trim().isEmpty())
				ret.add(CaptureAlgorithm.getCorrectedCaptureType(enrollInfo.captureType.trim()));
		}
		return ret;
	}

	/**
	 * A translator key counts as unsupported as soon as one of its mapped types, once corrected,
	 * is missing from the device list; the break stops at the first such type per key.
	 */
	public Set<String> getUnsupportedTypes(Context ctx)
	{
		final List<String> supported = CaptureTypes.getAvailableCaptureTypes(ctx);
		final Set<String> ret = new HashSet<String>();
		for(Map.Entry<String, List<String>> entry: mTranslator.getEntrySet())
			for(String type: entry.getValue()) 
			{
				type = CaptureAlgorithm.getCorrectedCaptureType(type);
				if(! supported.contains(type))
				{
					ret.add(entry.getKey());
					break;
				}
			}
		return ret;
	}

	@Deprecated
	public Set<String> getUnsupportedTypes()
	{
		return getUnsupportedTypes(null);
	}

	/**
	 * Returns the intersection of the unsupported keys and the required types, enroll type
	 * included.
	 */
	public Set<String> getUnsupportedRequiredTypes(Context ctx)
	{
		Set<String> unsup = getUnsupportedTypes(ctx);
		Set<String> req = getRequiredTypes(true);

		Set<String> unsupportedRequired = new HashSet<String>();
		for(String reqType: req) 
		{
			if(unsup.contains(reqType))
				unsupportedRequired.add(reqType);
		}
		return unsupportedRequired;
	}

	@Deprecated
	public Set<String> getUnsupportedRequiredTypes() 
	{
		return getUnsupportedRequiredTypes(null);
	}

	/**
	 * Returns true when nothing is required; otherwise false as soon as an unsupported type is
	 * also required.
	 */
	public boolean canCaptureAllRequiredTypes(Context ctx)
	{
		boolean result = true;

		Set<String> required = getRequiredTypes(true);
		if(required.size() != 0)
		{
			for(String type: getUnsupportedTypes(ctx))
			{
				if(required.contains(type))
				{
					result = false;
					break;
				}
			}
		}
		return result;
	}

	@Deprecated
	public boolean canCaptureAllRequiredTypes() 
	{
		return canCaptureAllRequiredTypes(null);
	}

	/** Returns the EnrollInfo object that was parsed from the IMSMessageInfo object
	 * that was passed to this IMSMessage object
	 *
	 * @return the EnrollInfo, or null if there is no IMSMessageInfo object
	 */
	public IMSMessageInfo.EnrollInfo getEnrollInfo()
	{
		return mInfo != null ? mInfo.getEnrollInfo() : null;
	}

	/** Returns whether this IMSMessage's IMSMessageInfo object indicates that this is
	 * an enroll message
	 *
	 * @return true if the IMSMessageInfo's metadata contains enroll data
	 */
	public boolean isEnroll()
	{
		return mInfo != null ? mInfo.isEnrollMessage() : false;
	}

	public CaptureTypeTranslator getCaptureTypeTranslator()
	{
		return mInfo != null ? mInfo.getCaptureTypeTranslator() : null;
	}

	/** Returns the IMSMessageInfo object that was passed in to the constructor
	 *
	 * @return the IMSMessageInfo object that was passed in to the constructor
	 */
	public IMSMessageInfo getMessageInfo()
	{
		return mInfo;
	}

	/**
	 * Returns the IMSPerson Object that was passed in to the constructor
	 */
	public IMSPerson getPerson() {
		return mPerson;
	}

	/**
	 * Returns the template JSON Object that was passed in to the constructor
	 */
	public JsonObject getTemplate() {
		return mTemplate;
	}

	/**
	 * convenience method to retrieve the messageId field from the IMSMessageInfo object
	 * passed into the constructor
	 * 
	 * @return the String stored in the IMSMessageInfo's "messageId" field
	 */
	public String getId() {
		return mInfo.messageId;
	}

	/**
	 * Convenience Method to retrieve the id field from the IMSPerson object
	 * that was passed into the constructor
	 * 
	 * @return the String stored in the IMSPerson's "id" field
	 */
	public String getPersonId() {
		return mPerson.id;
	}

	/**
	 * Returns the subject of the IMSMessage, which is the 'name' field of the
	 * JsonObject passed to the constructor.
	 * 
	 * @return the subject of the IMSMessage
	 */
	public String getSubject() {
		// Throws if the template has no "name" field, because get returns null.
		return getTemplate().get("name").getAsString();
	}

	/**
	 * Convenience Method to check to see if the id field of the
	 * IMSMessageInfo object passed into the constructor the Direct Message id
	 * ({@link DIRECT_MESSAGE_ID}), which would mean there was no message id
	 * field set in the IMSMessageInfo Object
	 * 
	 * @return boolean
	 */
	public boolean getIsDirect() {
		// True only while messageId still holds the DIRECT value, which is also the default for a
		// new IMSMessageInfo.
		return DIRECT_MESSAGE_ID.equals(mInfo.messageId);
	}

	/**
	 * Returns A description of the Message
	 */
	public String getDescription() {
		return getSubject();
	}

	@SuppressWarnings("incomplete-switch")
	static public IMSMessage constructMessage(IMSMessageInfo info, IMSPerson person, JsonObject template) throws IMSParseException
	{
		IMSMessage message = null;

		try
		{
			IMSUtilities.Validation.checkNull(1, info, "IMSMessageInfo argument cannot be null");
			IMSUtilities.Validation.checkNull(1, person, "IMSPerson argument cannot be null");
			IMSUtilities.Validation.checkNull(1, person.mServer, "IMSPerson argument cannot have a null server field");
			IMSUtilities.Validation.checkNull(1, person.mServer.mUri, "IMSPerson argument's sever field cannot have a null uri field");
			IMSUtilities.Validation.checkNull(1, template, "JsonObject (template) cannot be null");
			IMSUtilities.Validation.checkNull(1, template.get("type"), "template argument must have a \"type\" field");
			IMSUtilities.Validation.checkTrue(1, template.get("type").isJsonPrimitive() && template.get("type").getAsJsonPrimitive().isString(),
					"template argument's 'type' field must be a string");
			IMSUtilities.Validation.checkNull(1, template.get("body"), "template argument must have a \"body\" field");
			IMSUtilities.Validation.checkTrue(1, template.get("body").isJsonPrimitive() && template.get("body").getAsJsonPrimitive().isString(),
					"template argument's 'body' field must be a string");
			// Lowercased and trimmed, so " HTML " still reaches the html case.
			final String type = template.get("type").getAsString().trim().toLowerCase();

			// slightly slower but will prevent outside references
			info = IMSMessageInfo.fromJson(IMSMessageInfo.toJson(info));
			person = IMSPerson.fromJson(IMSPerson.toJson(person));
			template = new JsonParser().parse(template.toString()).getAsJsonObject();

			// The tenant is taken from the text between "tenant/" and "/app/" in the template URI,
			// e.g. ".../tenant/abc/app/x" gives "abc". Both markers must be found; if "/app/"
			// comes before "tenant/", substring throws.
			String tenantParseStartMarker = "tenant/";
			String tenantParseEndMarker = "/app/";
			int tenantParseStartIndex = info.template.indexOf(tenantParseStartMarker);
			int tenantParseEndIndex = info.template.indexOf(tenantParseEndMarker);
			if (tenantParseStartIndex >= 0 && tenantParseEndIndex > 0) {
				String messageTenant = info.template.substring(tenantParseStartIndex + tenantParseStartMarker.length(), tenantParseEndIndex);
				System.out.println(".constructMessage(): Checking if tenant / captureAlgorithm code update is needed - messageTenant is " + messageTenant + ", cached tenant is " + IMS.getTenantId());
				IMS.setTenantId(messageTenant);
				System.out.println(".constructMessage(): Need to update personTenantData and captureAlgorithms...");
				// A failed tenant data refresh is only logged, so message construction goes on.
				try {
					IMS.getPersonTenantData(person.id, IMS.getServer());
				} catch (IMSServerException | IOException e) {
					Log.e(IMSMessage.class.getSimpleName(), ".constructMessage(): Exception attempting to update personTenantData and captureAlgorithms..." + e.getMessage(), e);
				}
			}

			// Verify capture list types
			for (JsonElement elem : info.getCaptureTypeList()) {
				if (elem != null && elem.isJsonObject()) {
					JsonElement arrElem = elem.getAsJsonObject().get("captureSequence");
					String id = "";
					String typeStr = "";
					// The message id goes into the error text only for non-enroll, non-direct
					// messages.
					if (!info.isEnrollMessage() && !DIRECT_MESSAGE_ID.equals(info.getMessageId())) {
						id = info.messageId;
					}
					if (elem.getAsJsonObject().has("captureType") && elem.getAsJsonObject().get("captureType") != null) {
						typeStr = elem.getAsJsonObject().get("captureType").toString();
					}
					if (arrElem == null || (!arrElem.isJsonArray()) || arrElem.getAsJsonArray().size() == 0) {
						throw new IllegalCaptureTypeFormatException(String.format("Empty capture type %s not allowed in message %s",
								typeStr, id));
					}
					for (JsonElement seqType : arrElem.getAsJsonArray()) {
						String seqTypeName = "";
						if (seqType != null && seqType.isJsonPrimitive()) {
							seqTypeName = seqType.getAsJsonPrimitive().getAsString();
						}
						// A non-string entry is checked as an empty name, so it fails the base
						// type check unless the empty name counts as one.
						if (seqType != null && (! CaptureTypeTranslator.isBaseType(seqTypeName))) {
							throw new IllegalCaptureTypeFormatException(String.format("Unsupported capture type (%s) in message %s. Cannot continue.",
									seqType.toString(), id));
						}
					}
				}
			}

			// Whichever of the two person ids is set fills in the other; if both are set they must
			// match, and if neither is set construction fails.
			if (info.personId == null || info.personId.trim().isEmpty()) {
				if (person.id == null || person.id.trim().isEmpty()) {
					throw IMSUtilities.Validation
							.removeStackTraceLevels(new IllegalArgumentException(
									"At least one of the IMSMessageInfo and IMSPerson arguments"
											+ " must have a non-null and non-empty personId"),
											1);
				} else { info.personId = person.id; }
			} else {
				if (person.id == null || person.id.trim().isEmpty()) {
					person.id = info.personId;
				} else {
					IMSUtilities.Validation
					.checkTrue(
							1,
							person.id.equals(info.personId),
							"The person's id (%s) and the info's personId (%s) fields must " +
									"be equal", person.id, info.personId);
				}
			}

			// Later code reads metadata as an object, so anything else is replaced by an empty
			// one.
			if (info.metadata == null || (!info.metadata.isJsonObject())) 	info.metadata = new JsonObject();
			
			switch (type) {
			case "url":
			case "html":
				message = new IMSHtmlMessage(info, person, template);
				break;
			default:
				IllegalArgumentException e = new IllegalArgumentException(
						String.format("'%s' is not a valid template 'type' field. Valid values are 'url' and 'html'", type));
				throw IMSUtilities.Validation.removeStackTraceLevels(e, 1);
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace(System.err);
		}

		return message;
	}

	/**
	 * Places a unique identifier for the given IMSResponseListener instance in
	 * the given "intent" object so that the listener can later be looked up
	 * from that intent.
	 * 
	 * @param intent
	 * @param listener
	 */
	final static void addResponseListenerToIntent(Intent intent, IMSResponseListener listener) {
		// The intent carries only the UUID string, since a listener cannot be put in an extra.
		UUID uuid = UUID.randomUUID();
		intent.putExtra(EXTRA_RESPONSE_LISTENER, uuid.toString());
		LISTENER_MAP.put(uuid, listener);
	}

	/**
	 * Sends the given response to the IMSResponseListener that was registered
	 * for the given intent, and removes that listener
	 * 
	 * @param intent
	 * @param response
	 */
	final static void sendResponseToListener(Intent intent, IMSResponse response)
	{
		// Intents without the extra are ignored. An extra that is not a valid UUID makes
		// UUID.fromString throw.
		if(intent == null || intent.getStringExtra(EXTRA_RESPONSE_LISTENER) == null)
			return;

		UUID uuid = UUID.fromString(intent.getExtras().getString(EXTRA_RESPONSE_LISTENER));
		// Removing the entry ensures each listener gets at most one response.
		IMSResponseListener listener = LISTENER_MAP.remove(uuid);

		if(listener != null) listener.onResponse(response);
	}

	/**
	 * Renders the Message directly to the given Activity and returns the
	 * {@link IMSResponse} via an ActivityResult.
	 * 
	 * @param activity
	 * @param requestCode
	 * @throws UnsupportedCaptureTypeException
	 */
	abstract void render(Activity activity, int requestCode) throws UnsupportedCaptureTypeException;
	/**
	 * Implementors of this method should render an interface to the user that
	 * will fetch the response to the message and finally pass the final
	 * response object to the {@link IMSResponseListener} object that is given
	 * as an argument
	 * 
	 * @param context
	 * @param listener
	 * @throws UnsupportedCaptureTypeException
	 */
	abstract void render(Context context, IMSResponseListener listener) throws UnsupportedCaptureTypeException;
}
