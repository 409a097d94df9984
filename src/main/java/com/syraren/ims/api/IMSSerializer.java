package com.syraren.ims.api;

import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.syraren.ims.capture.SampleResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;

/**
 * Interface for serializing and deserializing the API modules' messaging model objects into messages going to and from the server.
 * 
 */
interface IMSSerializer {
    /**
     * Annotation that can be placed on a type or field that describes whether or not the element should be excluded from the HTTP entity used for
     * communication with the server, separately for deserialization and serialization.
     * 
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.FIELD, ElementType.TYPE })
    public @interface ExcludeInHttpEntity {


        // When true, the element is skipped while reading JSON from the server.
        boolean deserialization();


        // When true, the element is skipped while writing JSON to the server.
        boolean serialization();
    }


    /**
     * Simple class that specifies how to create a JsonObject and how to serialize/deserialize it.
     * 
     */
    public static class JsonObjectSerializer implements InstanceCreator<JsonObject>, JsonDeserializer<JsonObject>,
                    JsonSerializer<JsonObject> {
        @Override
        public JsonObject deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject ret = null;

            // Any JSON value that is not an object, including null, array or primitive,
            // deserializes to null instead of failing.
            if (json != null && json.isJsonObject()) {
                ret = json.getAsJsonObject();
            }

            return ret;
        }


        @Override
        public JsonElement serialize(JsonObject obj, Type typeOfSrc, JsonSerializationContext context) {
            // A null object is written as JSON null.
            JsonElement ret = (obj != null ? obj : JsonNull.INSTANCE);
            return ret;
        }


        @Override
        public JsonObject createInstance(Type type) {
            return new JsonObject();
        }
    }

    /**
     * Serializes the contents of an object to a JsonTree. This essentially is a wrapper for Gson.toJsonTree(T).
     * 
     * @param obj
     *            The model object to serialize.
     * @return a JsonElement tree representation of the model object.
     */
    <T> JsonElement serializeToJsonTree(T obj);


    /**
     * Deserializes the given JSON tree into a model object.
     * 
     * @param tree
     *            The JSON tree to take apart.
     * @param type
     *            The model object type the method should attempt to extract.
     * @return a model object created from the JsonElement tree.
     */
    <T> T deserializeJson(JsonElement tree, Class<T> type);


    /**
     * Deserializes a JSON object from an HTTP entity's JSON payload.
     * 
     * @param e
     *            The HTTP entity containing the JSON payload.
     * @param messageInfo
     *            This method argument exists for parity with this interface and as a convenience.
     * @return a JsonObject from the entity, or null if there is none.
     * @throws IOException
     */
    JsonObject deserializeMessageTemplate(HttpEntity e, IMSMessageInfo messageInfo) throws IOException;


    /**
     * Populates an HTTP entity with the given JsonElement tree object.
     * 
     * @param tree
     *            The tree to serialize.
     * @return an HttpEntity populated with the JSON tree object.
     * @throws IOException
     */
    HttpEntity serializeJsonTree(JsonElement tree) throws IOException;


    /**
     * Populates an HTTP entity with string value. The string will be encoded as UTF-8.
     * @param str The string value to add to the entity.
     * @param contentType the mime type and charset (i.e. "text/html; charset=UTF-8") to specify the data that's in the string.
     * @return an HttpEntity populated with the string object.
     * @throws IOException
     */
    HttpEntity serializeString(String str, String contentType) throws IOException;
    
    
    /**
     * Serializes the contents of a POJO to a string, then packages that string into an HTTP entity object.
     * 
     * @param e
     *            The object to serialize.
     * @return an HttpEntity containing the JSON representation of the object.
     */
    <T> HttpEntity serializeJson(T e) throws UnsupportedEncodingException, IOException;


    /**
     * Deserializes the contents of an HTTP entity into a POJO object.
     * 
     * @param e
     *            The entity to deserialize.
     * @param type
     *            The model object type to extract.
     * @return a model object created from the HTTP entity.
     */
    <T> T deserializeJson(HttpEntity e, Class<T> type) throws ParseException, IOException;


    /**
     * Deserializes the contents of an HTTP entity into a JsonElement tree model object.
     * 
     * @param e
     *            The entity to deserialize.
     * @return an JsonElement tree model object from the HTTP entity.
     */
    JsonElement deserializeToJsonTree(HttpEntity e) throws ParseException, IOException;

    
    /**
     * Converts a probe to a list of capture sample responses that can be used to serialize the probe's payload and metadata.
     * 
     * @param probe
     *            The given biometric probe object.
     * @return the list of SampleResponse objects that model the given probe.
     */
    List<SampleResponse> probeToCaptureContent(IMSBiometricProbe probe) throws IOException;


    /**
     * Serializes the given biometric probe object to an HttpEntity object, to be wrapped up for an HttpRequest object.
     * 
     * @param probe
     *            The given biometric profile for a biometric sample to send to the server to be used in a check operation.
     * @param includeMetadata
     *            Flag supplied by the caller.
     * @return an HttpEntity object that models the given biometric probe.
     * @throws IOException
     *             If the given probe cannot be validated and serialized to HTTP entity format.
     */
    HttpEntity serializeProbe(IMSBiometricProbe probe, boolean includeMetadata) throws IOException;


    /**
     * Builds up the capture metadata file to send along with the capture content.
     * 
     * @param contents
     *            The sample responses to describe.
     * @param metadataBase
     *            Properties to copy into the top-level metadata object next to the "biometricInfo" array; may be null.
     * @return a string representation of the metadata created.
     */
    String serializeMetadata(List<SampleResponse> contents, JsonObject metadataBase);


    /**
     * Constructs an HttpEntity object that contains the multi-part POST entity body version of the contents of a probe. This can be added directly
     * to an HttpPost object.
     * 
     * @param sampleContents
     *            The sample contents from which the multipart POST info is to be derived from.
     * @param metadataBase
     *            Properties to copy into the top-level metadata object; may be null.
     * @return an HttpEntity object that models probe information, ready to be added to an HttpPost.setEntity(HttpEntity) call, or null if there
     *         are no sample contents.
     * @throws IOException
     *             If the conversion process fails.
     */
    HttpEntity serializeCaptureContent(List<SampleResponse> sampleContents, JsonObject metadataBase) throws IOException;
}
