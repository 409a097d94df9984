package com.syraren.ims.api;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * A Java representation of a IMS server instance's person record.
 * 
 */
public class IMSPerson implements IMSJsonable {
    @Expose
    public String id;
    @Expose
    public String userId;
    /**
     * mServer, data, tenantData and voiceDigits are read from server responses but never sent back
     * in request bodies written by IMSSerializerBase.
     */
    @IMSSerializer.ExcludeInHttpEntity(deserialization = false, serialization = true)
    @Expose
    public IMSServer mServer;
    @IMSSerializer.ExcludeInHttpEntity(deserialization = false, serialization = true)
    @Expose
    public JsonElement data;
    @IMSSerializer.ExcludeInHttpEntity(deserialization = false, serialization = true)
    @Expose
    public JsonElement tenantData;
    @IMSSerializer.ExcludeInHttpEntity(deserialization = false, serialization = true)
    @Expose
    public String voiceDigits;


    /**
     * Constructor only meant for API modules.
     * 
     * @param id
     *            The person's ID.
     * @param server
     *            The server the user belongs to.
     */
    public IMSPerson(String id, IMSServer server) {
        this.id = id;
        mServer = server;
    }


    public String getId() {
        return id;
    }


    public void setId(String id) {
        this.id = id;
    }


    public String getUserId() {
        return userId;
    }


    public void setUserId(String userId) {
        this.userId = userId;
    }


    public IMSServer getServer() {
        return mServer;
    }


    public void setServer(IMSServer server) {
        mServer = server;
    }


    public JsonObject getData() {
        JsonObject ret = null;
        // Returns null when data is absent or is a JSON array or primitive.
        if (data != null && data.isJsonObject()) {
            ret = data.getAsJsonObject();
        }
        return ret;
    }


    /**
     * @param obj
     *            The data to assign to the object. This must be a JSON object or hierarchy that corresponds to the "data" property of
     *            the server-side person object.
     */
    public void setData(JsonObject obj) {
        data = obj;
    }


    public Uri getUri() {
        Uri ret = null;
        // Without a server URI there is no URI, and hashCode falls back to the id.
        if (mServer != null && mServer.mUri != null) {
            ret = mServer.getUri().buildUpon()
                            .appendPath("person")
                            .appendPath(id)
                            .build();
        }
        return ret;
    }


    private IMSPersonMetadata getPersonMetadata() {
        IMSPersonMetadata ret = null;
        JsonObject data = getData();

        if (data != null) {
            // A plain Gson is used here, so the ExcludeInHttpEntity rules do not apply; a parse
            // error is logged and gives null.
            Gson gson = new Gson();
            try {
                ret = gson.fromJson(data, IMSPersonMetadata.class);
            } catch (JsonSyntaxException jse) {
                jse.printStackTrace();
            }
        }

        return ret;
    }


    /**
     * Gets the low-level data structure containing the biometric enrollment info for this user.
     * 
     * @return a IMSBiometricMetadata that was parsed (Gson) from the data associated with the user. It may be null if the user has not enrolled
     *         in any biometrics.
     */
    public IMSBiometricMetadata getPersonBiometricMetadata() {
        IMSPersonMetadata meta = getPersonMetadata();
        return meta != null ? meta.biometricMetadata : null;
    }


    /**
     * Gets whether or not this user has been enrolled in any biometrics.
     * 
     * @return true if the user has biometric enrollment; false otherwise.
     */
    public boolean hasAnyEnrollments() {
        boolean ret = false;

        IMSBiometricMetadata meta = getPersonBiometricMetadata();
        if (meta != null && meta.enrollmentData != null && meta.enrollmentData.length != 0) {
            ret = true;
        }

        return ret;
    }


    /**
     * Gets whether or not this user has been enrolled in any biometrics.
     * 
     * @return true if the user has biometric enrollment; false otherwise.
     */
    @Deprecated
    public boolean isEnrolled() {
        return hasAnyEnrollments();
    }


    /**
     * Gets the capture types this person is enrolled in
     * 
     * @return a List of capture type strings that the user has been enrolled in. If the user is not enrolled in anything, an empty list will be
     *         returned. If this method does not return an empty list, the list returned will not contain any null or empty string entries.
     */
    public List<String> getEnrolledCaptureTypes() {
        List<String> ret = null;

        IMSBiometricMetadata meta = getPersonBiometricMetadata();
        // A palm enrollment adds both its sided type and "palm", so the list can have duplicates,
        // e.g. "palml" and "palmr" give ["palml", "palm", "palmr", "palm"].
        if (meta != null && meta.enrollmentData != null && meta.enrollmentData.length != 0) {
            ret = new ArrayList<String>(meta.enrollmentData.length);
            for (IMSEnrollmentMetadata imsem : meta.enrollmentData) {
                if (imsem != null && imsem.captureType != null && !imsem.captureType.isEmpty()) {
                    ret.add(imsem.captureType);
                    if (imsem.captureType.equals("palml")
                                    || imsem.captureType.equals("palmr")) {
                        ret.add("palm"); // also report the generic palm capture type
                    }
                }
            }
        } else {
            ret = new ArrayList<String>();
        }

        return ret;
    }


    /**
     * Gets the biometric types this person is enrolled in
     * 
     * @return a List of Integers corresponding to the IMS.ModalityType enumeration; must be compared with IMS.ModalityType bioType getter
     *         methods. If the user is not enrolled in anything, an empty list will be returned. If this method does not return an empty list,
     *         the list returned will not contain any null entries.
     */
    @Deprecated
    public List<Integer> getEnrolledBioTypes() {
        List<Integer> ret = null;

        IMSBiometricMetadata meta = getPersonBiometricMetadata();
        if (meta != null && meta.enrollmentData != null && meta.enrollmentData.length != 0) {
            ret = new ArrayList<Integer>(meta.enrollmentData.length);
            for (IMSEnrollmentMetadata imsem : meta.enrollmentData) {
                // Null entries are skipped, but entries with an unset bioType still add their
                // default value.
                if (imsem != null) {
                    ret.add(imsem.bioType);
                }
            }
        } else {
            ret = new ArrayList<Integer>();
        }

        return ret;
    }


    /**
     * Gets whether or not this person is enrolled in the given IMS biometric type (IMS.ModalityType).
     * 
     * @param type
     *            The Global IMS modality to check for enrollment.
     * @return true if the user is enrolled in the IMS modality; false otherwise.
     */
    @Deprecated
    public boolean isEnrolled(int type) {
        List<Integer> bios = getEnrolledBioTypes();
        return (bios.contains(type));
    }


    /**
     * Gets whether or not this person is enrolled in the given capture type.
     * 
     * @param type
     *            The capture type to check for enrollment against the IMS person metadata.
     * @return true if user's metadata indicates he is enrolled in the given capture type; false otherwise.
     */
    public boolean isEnrolled(String type) {
        // Matching is exact and case-sensitive, and "palm" matches when either side is enrolled.
        List<String> captureTypes = getEnrolledCaptureTypes();
        return (captureTypes.contains(type));
    }


    /**
     * Checks for user enrollment by comparing against the bio type of the given modality. This call simply passes control onto the int-based call
     * isEnrolled(int t) where t is the bio type of the given modality.
     * 
     * @param type
     *            The modality type to check for enrollment.
     * @return true if the user is enrolled in the given modality; false otherwise.
     */
    @Deprecated
    public boolean isEnrolled(IMS.ModalityType type) {
        // Throws NullPointerException if type is null.
        return isEnrolled(type.getBioType());
    }


    /**
     * Gets the person's voiceDigits (a string of numbers that they can speak to verify on a IMS server).
     * 
     * @return the person's voice digits string.
     */
    public String getVoiceDigits() {
        return voiceDigits;
    }


    /**
     * Serializes the given IMSPerson object to JSON.
     * 
     * @param person
     *            The given person object.
     * @return a JSON representation of the given person object.
     */
    public static String toJson(final IMSPerson person) {
        // Unlike IMSSerializerBase, this Gson has no exclusion strategy, so server-only fields
        // such as mServer and data are included.
        final Gson gson = new GsonBuilder().registerTypeAdapter(new TypeToken<JsonObject>() {}.getType(),
                        new IMSSerializer.JsonObjectSerializer()).create();
        return gson.toJson(person);
    }


    /**
     * Deserializes the given JSON representation of a person object to a IMSPerson object.
     * 
     * @param json
     *            The JSON representation of a IMS person record.
     * @return an IMSPerson object corresponding to the given JSON representation of a IMS server person object.
     */
    public static IMSPerson fromJson(final String json) {
        final Gson gson = new GsonBuilder().registerTypeAdapter(new TypeToken<JsonObject>() {}.getType(),
                        new IMSSerializer.JsonObjectSerializer()).create();
        return gson.fromJson(json, IMSPerson.class);
    }


    @Override
    public int hashCode() {
        final Uri uri = getUri();
        // Persons on the same server compare by URI; without one, by id, with a null id hashing as
        // "null".
        return (uri != null ? uri.toString().hashCode() : String.valueOf(id).hashCode());
    }


    @Override
    public boolean equals(Object o) {
        // Equal keys (the URI, or without one the id) make equal persons; keep it in step with
        // hashCode.
        if (!(o instanceof IMSPerson)) {
            return false;
        }
        final Uri uri = getUri(), otherUri = ((IMSPerson) o).getUri();
        return (uri != null ? uri.toString() : String.valueOf(id))
                        .equals(otherUri != null ? otherUri.toString() : String.valueOf(((IMSPerson) o).id));
    }
}
