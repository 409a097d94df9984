package com.syraren.ims.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * This class is used to hold the information returned to JavaScript.
 * 
 */
public class IMSJSResponse
{

    /**
     * Default constructor
     */
    public IMSJSResponse()
    {
    }

    /**
     * Create the JSResponse with a message, this assumes the status and code are cancelled and
     * success false
     * 
     * @param aMessage
     */
    public IMSJSResponse(String aMessage)
    {
        // The success flag and code are set together with the status here, so the message is the
        // only value the caller chooses.
        this.status = Status.CANCELLED;
        this.success = false;
        this.code = Code.CANCELLED;
        this.message = aMessage;
    }

    /**
     * Create the JSResponse with a status, code and message
     * 
     * @param aStatus
     * @param aCode
     * @param aMessage
     */
    public IMSJSResponse(String aStatus, String aCode, String aMessage)
    {
        // success keeps its field default of false, so a three-argument response still reports
        // failure unless the caller changes it.
        this.status = aStatus;
        this.code = aCode;
        this.message = aMessage;
    }

    /**
     * Add the class information to the {@link JsonObject}
     * 
     * @param aJsonObject
     */
    public void addToObject(JsonObject aJsonObject)
    {
        // A null target does nothing. Null status, code, message or success values are left out of
        // the JSON instead of being written as JSON null.
        if (aJsonObject != null) {
            addIfNotNull("status", this.status, aJsonObject);
            addIfNotNull("code", this.code, aJsonObject);
            addIfNotNull("message", this.message, aJsonObject);
            addIfNotNull("success", this.success, aJsonObject);
            if (this.additionalInformation != null) {
                // Extra entries are added after the standard fields, so a key such as "message" in
                // this map replaces the value written above.
                for (Entry<String, JsonElement> aPair : this.additionalInformation.entrySet()) {
                    if (aPair.getValue() != null) {
                        aJsonObject.add(aPair.getKey(), aPair.getValue());
                    }
                }
            }
        }
    }

    /**
     * Add a string value to the json object, only if both key and value are not null
     * 
     * @param aKey cannot be null
     * @param aValue cannot be null
     * @param aJsonObject cannot be null
     */
    private void addIfNotNull(String aKey, String aValue, JsonObject aJsonObject)
    {
        if (aKey != null && aValue != null && aJsonObject != null)
            aJsonObject.addProperty(aKey, aValue);
    }

    /**
     * Add a boolean value to the json object, only if both key and value are not null
     * 
     * @param aKey cannot be null
     * @param aValue cannot be null
     * @param aJsonObject cannot be null
     */
    private void addIfNotNull(String aKey, Boolean aValue, JsonObject aJsonObject)
    {
        // The Boolean overload exists so that the success value is written as a JSON boolean and
        // not as a string.
        if (aKey != null && aValue != null && aJsonObject != null)
            aJsonObject.addProperty(aKey, aValue);
    }

    /**
     * Status of the operation
     */
    public String status = Status.CANCELLED;

    /**
     * Whether the operation succeeded
     */
    public Boolean success = false;

    /**
     * Code identifying the result of the operation
     */
    public String code = Code.CANCELLED;

    /**
     * Human Readable reason for the failure.
     */
    public String message = null;

    /**
     * Any additional information that needs to be passed in the reply back to JavaScript that can't
     * be saved in the other, more specific responses
     */
    public Map<String, JsonElement> additionalInformation = new HashMap<String, JsonElement>();

    /**
     * Possible status values
     * 
     */
    public static class Status
    {
        /**
         * The CANCELLED status is the default for every new response; ERROR is the only other
         * status defined here.
         */
        static public final String CANCELLED = "cancelled";

        static public final String ERROR = "error";
    }

    /**
     * Possible code values
     * 
     */
    public static class Code
    {
        /**
         * Generic SDK error code.
         */
        static public final String SDK_ERROR = "error.sdk.error";

        static public final String CANCELLED = "gmi.client.cancelled";

    }

    /**
     * Possible message values
     * 
     */
    public static class Message
    {
        /**
         * An error occurred on the device during the operation.
         */
        static public final String GENERIC_DEVICE_ERROR = "There was an error on the device during the operation";

        /**
         * Unlike GENERIC_DEVICE_ERROR, these values are short message keys rather than readable
         * text.
         */
        static public final String FACE_TIMED_OUT = "sdk.face_timed_out";

        static public final String BLINK_TIMED_OUT = "sdk.blink_timed_out";

        static public final String NO_FINGERPRINT_SUPPORT = "sdk.no_fingerprint_support";

        static public final String NO_REGISTERED_FINGERPRINTS = "sdk.no_registered_fingerprints";

        static public final String GRANULAR_PERMISSIONS_DENIED = "sdk.granular_permissions_denied";
    }
}
