package com.syraren.ims.response;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syraren.ims.api.IMSBiometricResponse;
import com.syraren.ims.api.IMSMessageInfo;
import com.syraren.ims.api.IMSPerson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The outcome of a rendered message: how its page ended (the event type), the enroll and verify
 * results posted on the way, the message, person and template it was shown for, and the page's
 * extra data. A message counts as abandoned by its event type and as rejected once it carries a
 * REJECTION_STRING.
 */
public class IMSResponse
{
    /**
     * Key of the intent extra that putIntoIntent fills with this response as JSON.
     */
    public static final String EXTRA_IMS_RESPONSE = "com.syraren.ims.response.IMSResponse";

    /**
     * The event type setEventType must be given for wasMessageAbandoned to be true.
     */
    public static final String EVENT_MESSAGE_ABANDONED = "message_abandoned";

    /**
     * A response counts as rejected once this key is present, even with a null value.
     * getRejectionString can then return null while wasMessageRejected is true.
     */
    public static final String REJECTION_STRING = "REJECTION_STRING";

    /**
     * The lists are never null, so an empty one goes into the JSON as [].
     */
    private final List<IMSBiometricResponse> mVerifyEvents = new ArrayList<IMSBiometricResponse>();
    private final List<IMSBiometricResponse> mEnrollEvents = new ArrayList<IMSBiometricResponse>();
    private final Map<String, String> mValues = new HashMap<String, String>();
    private IMSMessageInfo mMessageInfo = null;
    private IMSPerson mPerson = null;
    private JsonObject mTemplate = null;
    private String mEventType = null;
    private Object mExtraData = null;

    public void addVerifyEvents(IMSBiometricResponse[] events)
    {
        // Events add up across calls, duplicates included. A null array throws
        // NullPointerException from Arrays.asList.
        mVerifyEvents.addAll(Arrays.asList(events));
    }

    public void addEnrollEvents(IMSBiometricResponse[] events)
    {
        mEnrollEvents.addAll(Arrays.asList(events));
    }

    public IMSMessageInfo getMessageInfo()
    {
        return mMessageInfo;
    }

    public void setMessageInfo(IMSMessageInfo info)
    {
        mMessageInfo = info;
    }

    public IMSPerson getPerson()
    {
        return mPerson;
    }

    public void setPerson(IMSPerson person)
    {
        mPerson = person;
    }

    public void setTemplate(JsonObject template)
    {
        mTemplate = template;
    }

    public void setEventType(String eventType)
    {
        mEventType = eventType;
    }

    /**
     * @param extraData the page's data: an org.json object or array, a boolean, number or string
     */
    public void setExtraData(Object extraData)
    {
        mExtraData = extraData;
    }

    /**
     * Stores a named string value; a null key is ignored.
     */
    public void putSafe(String key, String value)
    {
        // A null value is stored, and that key still counts as present.
        if (key != null)
            mValues.put(key, value);
    }

    public boolean wasMessageAbandoned()
    {
        return EVENT_MESSAGE_ABANDONED.equals(mEventType);
    }

    public boolean wasMessageRejected()
    {
        return mValues.containsKey(REJECTION_STRING);
    }

    public String getRejectionString()
    {
        return mValues.get(REJECTION_STRING);
    }

    /**
     * Puts this response as one JSON string under {@link #EXTRA_IMS_RESPONSE}.
     */
    public void putIntoIntent(Intent intent)
    {
        Gson gson = new Gson();
        JsonObject obj = new JsonObject();
        // A null event type is written as JSON null.
        obj.addProperty("eventType", mEventType);
        obj.add("values", gson.toJsonTree(mValues));
        obj.add("verifyEvents", gson.toJsonTree(mVerifyEvents));
        obj.add("enrollEvents", gson.toJsonTree(mEnrollEvents));
        if (mExtraData != null)
            obj.addProperty("extraData", mExtraData.toString());
        if (mMessageInfo != null)
            obj.add("messageInfo", JsonParser.parseString(IMSMessageInfo.toJson(mMessageInfo)));
        if (mPerson != null)
            obj.add("person", JsonParser.parseString(IMSPerson.toJson(mPerson)));
        // Gson stores a null template as JsonNull, so "template" is always present, as null when
        // unset.
        obj.add("template", mTemplate);
        intent.putExtra(EXTRA_IMS_RESPONSE, obj.toString());
    }
}
