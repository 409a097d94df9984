package com.syraren.ims.api;

import android.util.Log;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.syraren.ims.capture.CaptureAlgorithm;
import com.syraren.ims.capture.CaptureSample;
import com.syraren.ims.capture.CaptureTypes;
import com.syraren.ims.capture.SampleResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Base implementation of IMSSerializer interface.
 * 
 */
class IMSSerializerBase implements IMSSerializer {
    static final String CHAR_ENCODING_TO_SERVER = "UTF-8";
    final static String CHAR_ENCODING_FROM_SERVER = "UTF-8";
    /**
     * Shared Gson instance that applies ExcludeInHttpEntity separately for each direction, so
     * fields marked serialization = true are left out of outgoing bodies but still read from
     * responses.
     */
    final static Gson mGson = new GsonBuilder().addDeserializationExclusionStrategy(new HttpEntityAnnotationExclusionStrategy(
                    HttpEntityAnnotationExclusionStrategy.DESERIALIZATION)).addSerializationExclusionStrategy(new HttpEntityAnnotationExclusionStrategy(
                                    HttpEntityAnnotationExclusionStrategy.SERIALIZATION)).registerTypeAdapter(new TypeToken<JsonObject>() {}.getType(), new JsonObjectSerializer()).create();


    /*
     * Consumes the data from the given HTTP entity object, then closes its content stream. If consuming the content is not supported, the
     * content stream is left alone.
     */
    static void makeSureEntityConsumed(HttpEntity e) {
        // Null entities are ignored. If consumeContent is unsupported the method returns without
        // touching the stream; an IOException from it still lets the stream be closed.
        if (e != null) {
            try {
                e.consumeContent();
            } catch (IOException ioe) {
                // Ignored; the content stream is closed below.
            } catch (UnsupportedOperationException uoe) {
                return;
            }
            try {
                InputStream contentStream = e.getContent();
                contentStream.close();
            } catch (IOException ioe) {
                // Ignored.
            } catch (UnsupportedOperationException uoe) {
                // Ignored.
            }
        }
    }


    /*
     * Copies an HTTP entity into a repeatable in-memory entity, then consumes the original.
     */
    protected HttpEntity makeSureEntityIsRepeatable(HttpEntity e) throws IOException {
        // The copy is made before consuming, because consuming closes the stream the copy reads
        // from.
        HttpEntity ret = new IMSCommunicator.RepeatableHttpEntityCopy(e);
        makeSureEntityConsumed(e); // Make sure we close the input stream, since
                                   // all of the entity's data has been pulled
                                   // out of it.
        return ret;
    }


    /*
     * Exclusion strategy used to exclude those elements from deserialization/serialization that have the ExcludeInHttpEntity annotation on them.
     */
    static class HttpEntityAnnotationExclusionStrategy implements ExclusionStrategy {
        /**
         * Mode values choose which annotation flag shouldSkipClass and shouldSkipField read; any
         * other value skips nothing.
         */
        static final int DESERIALIZATION = 0;
        static final int SERIALIZATION = 1;


        /*
         * Default constructor. Requires an input for the operation being added to the GSON instance.
         */
        HttpEntityAnnotationExclusionStrategy(int mode) {
            mMode = mode;
        }


        //**************************IMPLEMENT INTERFACE*************************
        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            boolean ret = false;

            ExcludeInHttpEntity exclusion = clazz.getAnnotation(ExcludeInHttpEntity.class);
            if (exclusion != null) {
                switch (mMode) {
                case DESERIALIZATION:
                    ret = exclusion.deserialization();
                    break;
                case SERIALIZATION:
                    ret = exclusion.serialization();
                    break;
                }
            }

            return ret;
        }


        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            boolean ret = false;

            ExcludeInHttpEntity exclusion = f.getAnnotation(ExcludeInHttpEntity.class);
            if (exclusion != null) {
                switch (mMode) {
                case DESERIALIZATION:
                    ret = exclusion.deserialization();
                    break;
                case SERIALIZATION:
                    ret = exclusion.serialization();
                    break;
                }
            }

            return ret;
        }
        //**********************************************************************


        final int mMode;
    }


    /*
     * Constructor. No-op.
     */
    public IMSSerializerBase() {
    }
    
    //**************************IMPLEMENT INTERFACE*************************
    @Override
    public <T> JsonElement serializeToJsonTree(T obj) {
        return mGson.toJsonTree(obj);
    }


    @Override
    public HttpEntity serializeJsonTree(JsonElement tree) throws IOException {
        // The entity is made repeatable so the same body can be sent more than once.
        StringEntity ret = new StringEntity(mGson.toJson(tree), CHAR_ENCODING_TO_SERVER);
        ret.setContentType(ContentType.APPLICATION_JSON.withCharset(CHAR_ENCODING_TO_SERVER).toString());
        return makeSureEntityIsRepeatable(ret);
    }


    @Override
    public HttpEntity serializeString(String tree, String contentType) throws IOException {
        StringEntity ret = new StringEntity(tree, CHAR_ENCODING_TO_SERVER);
        ret.setContentType(contentType);
        return makeSureEntityIsRepeatable(ret);
    }


    @Override
    public <T> HttpEntity serializeJson(T tree) throws IOException {
        StringEntity ret = new StringEntity(mGson.toJson(tree), CHAR_ENCODING_TO_SERVER);
        ret.setContentType(ContentType.APPLICATION_JSON.withCharset(CHAR_ENCODING_TO_SERVER).toString());
        return makeSureEntityIsRepeatable(ret);
    }


    /*
     * Obtains the charset info that should be used to decode the JSON content text. From there, the method obtains the JSON string
     * and passes that string to the appropriate GSON deserialization.
     */
    @Override
    public <T> T deserializeJson(HttpEntity e, Class<T> type) throws ParseException, IOException {
        T ret = null;
        if (e != null) {
            try {
                // A charset in the Content-Type header wins over the UTF-8 default.
                ContentType contentType = ContentType.get(e);
                Charset charset = Charset.forName(CHAR_ENCODING_FROM_SERVER);
                if (contentType != null && contentType.getCharset() != null) {
                    charset = contentType.getCharset();
                }

                // Extract encoded string...
                String jsonStr = EntityUtils.toString(e, charset.name());

                // Parse the JSON string into the requested type.
                ret = mGson.fromJson(jsonStr, type);
            } finally {
                makeSureEntityConsumed(e); // Consume the entity to remove the
                                           // input stream from consideration.
            }
        }
        return ret;
    }


    @Override
    public <T> T deserializeJson(JsonElement tree, Class<T> type) {
        T ret = null;
        if (tree != null) {
            ret = mGson.fromJson(tree, type);
        }
        return ret;
    }


    @Override
    public JsonElement deserializeToJsonTree(HttpEntity e) throws ParseException, IOException {
        JsonElement ret = null;

        if (e != null) {
            try {
                ContentType contentType = ContentType.get(e);
                // Only application/json bodies are parsed; any other type returns null, but the
                // entity is still consumed.
                if (contentType != null && ContentType.APPLICATION_JSON.getMimeType().equals(contentType.getMimeType())) {
                    Charset charset = Charset.forName(CHAR_ENCODING_FROM_SERVER);
                    if (contentType.getCharset() != null) {
                        charset = contentType.getCharset();
                    }

                    // Extract encoded string...
                    String jsonStr = EntityUtils.toString(e, charset.name());

                    // Parse the JSON string into a tree.
                    ret = new JsonParser().parse(jsonStr);
                }
            } finally {
                makeSureEntityConsumed(e); // Consume the entity to remove the
                                           // input stream from consideration.
            }
        }

        return ret;
    }


    /*
     * Extracts the binary data from the given IMSBiometricData object, and into an CaptureSample container. The resulting object's type assigned to
     * be of the data retrieved from the given entry's Content-Type header from the IMSBiometricData's data entry; if this does not exist, an
     * exception is thrown.
     */
    private CaptureSample biometricDataToCaptureContent(IMSBiometricData bp) throws IOException {
        CaptureSample ret = new CaptureSample();

        // Set the metadata for the capture.
        if (bp.mMetadata != null && bp.mMetadata.size() != 0) {
            ret.mMetadata = new JsonObject();
            for(Map.Entry<String, String> entrySet : bp.mMetadata.entrySet()) {
                ret.mMetadata.addProperty(entrySet.getKey(), entrySet.getValue());
            }
        }

        // Set the bio type for the capture.
        ret.mBioType = bp.getBioType();

        // Set the content type and content bytes for the capture.
        if (bp.getData().getContentType() != null && bp.getData().getContentType().getValue() != null) {
            ret.mContentType = bp.getData().getContentType().getValue();
        } else {
            throw new IllegalArgumentException("The IMSBiometricData object's content type cannot be null.");
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            bp.getData().writeTo(baos);
            ret.mContent = baos.toByteArray();
        } finally {
            baos.close();
        }

        return ret;
    }


    @Override
    public List<SampleResponse> probeToCaptureContent(IMSBiometricProbe probe) throws IOException {
        List<SampleResponse> ret = null;

        // A non-negative enrollId puts every sample into one response with a random id, and the
        // capture type is taken only from the first sample; otherwise each sample gets its own
        // response with a null id.
        if (probe.mEnrollId >= 0) {
            ret = new ArrayList<SampleResponse>(1);
            // probe.getData() must not be empty here, or indexing element 0 throws.
            String captureType = CaptureAlgorithm.get(probe.getData()[0].getBioType()).getSampleType();
            captureType = CaptureAlgorithm.getCorrectedCaptureType(captureType);
            SampleResponse imscc = new SampleResponse(UUID.randomUUID().toString(), captureType);

            // Record the enrollment ID info in the CX probe message.
            JsonObject imsre = new JsonObject();
            imsre.addProperty("enrollId", probe.mEnrollId);
            imscc.getMetadata().add("__extra__", imsre);

            // Add all the media contained in the probe to the SampleResponse.
            for (IMSBiometricData bp : probe.getData()) {
                imscc.addSample(biometricDataToCaptureContent(bp));
            }

            ret.add(imscc);
        } else {
            // Regular probe handling.
            ret = new ArrayList<SampleResponse>(probe.size());
            for (IMSBiometricData bp : probe.getData()) {
                // Build a content object for each data object.
                String captureType = CaptureAlgorithm.get(bp.getBioType()).getSampleType();
                captureType = CaptureAlgorithm.getCorrectedCaptureType(captureType);
                // A null id makes the file names start with "null", e.g. "null_0_0_.data".
                SampleResponse imscc = new SampleResponse(null, captureType);

                // Set the captured data and metadata for the single object.
                imscc.addSample(biometricDataToCaptureContent(bp));

                // Add the newly created content object to the returned
                // list.
                ret.add(imscc);
            }
        }

        return ret;
    }


    /*
     * Copies all properties of toAdd onto base, overriding existing entries. Does nothing if either object is null.
     */
    private static void addJsonObjects(JsonObject base, JsonObject toAdd) {
        if (base != null && toAdd != null) {
            for(Map.Entry<String, JsonElement> elem : toAdd.entrySet()) {
                base.add(elem.getKey(), elem.getValue());
            }
        }
    }


    /*
     * Converts the given strings into a JSON array of string primitives.
     */
    private static JsonArray strListToJson(Iterable<String> strs) {
        JsonArray ret = new JsonArray();
        for (String str : strs) {
            ret.add(new JsonPrimitive(str));
        }
        return ret;
    }
    
    
    @Override
    public HttpEntity serializeProbe(IMSBiometricProbe probe, boolean includeMetadata) throws IOException {
        IMSUtilities.Validation.checkNull(1, probe, "IMSBiometricProbe argument cannot be null");
        // A size of -1 marks a closed probe; both checks must pass before the probe is read.
        IMSUtilities.Validation.checkTrue(1, probe.size() != -1, "IMSBiometricProbe cannot be closed");
        IMSUtilities.Validation.checkTrue(1, probe.size() != 0, "IMSBiometricProbe cannot be empty");

        JsonObject metadataBase = null;
        // The enroll id is added to the top-level metadata here, and probeToCaptureContent also
        // puts it in the per-entry "__extra__" object.
        if (probe.mEnrollId >= 0) {
            metadataBase = new JsonObject();
            metadataBase.addProperty("enrollId", probe.mEnrollId);
        }

        // Serialize the contents of the probe. If the probe is empty, the
        // result is a null HttpEntity object. Allow the method to process this.
        return serializeCaptureContent(probeToCaptureContent(probe), metadataBase);
    }


    /**
     * Extracts the JSON object contained in the given response entity. The message info argument is not used.
     * 
     * @param message
     *            The given IMSMessageInfo object.
     */
    @Override
    public JsonObject deserializeMessageTemplate(HttpEntity responseEntity, IMSMessageInfo message) throws IOException {
        JsonObject ret = null;

        if (responseEntity != null) {
            try {
                JsonElement response = deserializeToJsonTree(responseEntity);
                if (response != null && response.isJsonObject()) {
                    ret = response.getAsJsonObject();
                }
            } finally {
                // deserializeToJsonTree already consumes the entity; consuming it again here also
                // covers the case where it throws.
                makeSureEntityConsumed(responseEntity);
            }
        }

        return ret;
    }


    //****************METADATA ASSEMBLY*******************
    @Override
    public String serializeMetadata(List<SampleResponse> contents, JsonObject metadataBase) {
        JsonObject metadata = new JsonObject();
        JsonArray biometricInfo = new JsonArray();

        // Add all supplied metadata to the top-level JSON.
        addJsonObjects(metadata, metadataBase);

        int captureIndex = 0; // Keep track of number of content objects
                                  // processed.
        for (SampleResponse imscc : contents) {
            JsonObject jb = new JsonObject();
            JsonObject jb_rOtherPalm = new JsonObject(); // entry for the second palm sample
            JsonArray fileNames = new JsonArray();
            JsonArray fileNames_rOtherPalm = new JsonArray();
            // Requires at least one sample per response; an empty sample list throws
            // IndexOutOfBoundsException here.
            int sampleBioType = imscc.getSamples().get(0).mBioType; // the first sample's bio type describes the whole response
            boolean isLocalBioveo = false;
            
            // Locally verified responses report the client-side result instead of a capture
            // sequence, and their samples contribute no file names.
            if (CaptureAlgorithm.isLocalVerifyBioType(sampleBioType)) {
                isLocalBioveo = true;
                jb.addProperty("clientSideVerify", CaptureTypes.localVerifyAuthenticated(imscc.getSamples().get(0)));
            }

            // Store metadata about the captured sample...
            jb.addProperty("captureType", imscc.getCaptureType());
            jb.addProperty("bioType", sampleBioType);
            jb_rOtherPalm.addProperty("captureType", imscc.getCaptureType());
            jb_rOtherPalm.addProperty("bioType", sampleBioType);
            boolean isPalm = "palm".equals(imscc.getCaptureType());

            if (!isLocalBioveo) {
                JsonArray captureSequence = strListToJson(imscc.getCaptureSequence());
                jb.add("captureSequence", captureSequence); // Add on capture sequence entry!
                jb_rOtherPalm.add("captureSequence", captureSequence);
            }

            // The "__extra__" object set by probeToCaptureContent (holding "enrollId") is copied
            // into each entry, overwriting same-named keys such as "captureType".
            JsonElement perSampleMetadata = imscc.getMetadata().get("__extra__");
            if (perSampleMetadata != null && perSampleMetadata.isJsonObject()) {
                // Add metadata only associated with the given content object directly.
                addJsonObjects(jb, perSampleMetadata.getAsJsonObject());
                addJsonObjects(jb_rOtherPalm, perSampleMetadata.getAsJsonObject());
            }

            int sampleNo = 0; // Sequence number of current capture.
            for (CaptureSample imscd : imscc.getSamples()) {
                if (!CaptureAlgorithm.isLocalVerifyBioType(imscd.mBioType)) {
                    // A palm response is split into two biometricInfo entries: sample 0 is listed
                    // here and sample 1 in the other palm's entry. Samples past index 1 get no
                    // file name in either entry, though serializeCaptureContent still uploads
                    // them.
                    if (isPalm) { // for palms only the first sample goes in this entry
                        if (sampleNo == 0) {
                            fileNames.add(new JsonPrimitive(imscc.getId() + "_" + captureIndex + "_" + sampleNo + "_.data"));
                        }
                    } else {
                        // File names use the pattern "<id>_<captureIndex>_<sampleNo>_.data", e.g.
                        // id "abc", third response, second sample gives "abc_2_1_.data";
                        // serializeCaptureContent builds part names with the same pattern, so both
                        // must change together.
                        fileNames.add(new JsonPrimitive(imscc.getId() + "_" + captureIndex + "_" + sampleNo + "_.data"));
                    }
                    if (sampleNo == 1 && isPalm) { // the second palm sample goes in the other palm's entry
                        fileNames_rOtherPalm.add(new JsonPrimitive(imscc.getId() + "_" + captureIndex + "_" + sampleNo + "_.data"));
                    }
                }
                sampleNo++;
            }
            if (fileNames.size() != 0) { // Make sure we dont add empty arrays for captures without files associated with it
                jb.add("fileNames", fileNames);
            }
            if (fileNames_rOtherPalm.size() != 0) {
                jb_rOtherPalm.add("fileNames", fileNames_rOtherPalm);
            }

            // Store the above data on the metadata object.
            captureIndex++;
            biometricInfo.add(jb);
            // The second palm entry is added whenever the response has at least one sample, so it
            // can appear with no "fileNames" array.
            if (isPalm && sampleNo > 0) { // only add entry if samples exist
                biometricInfo.add(jb_rOtherPalm);
            }
        }

        // Add biometric info list to top-level metadata entry.
        metadata.add("biometricInfo", biometricInfo);
        String ret = mGson.toJson(metadata);
        Log.d("METADATA", ret);
        return ret;
    }


    @Override
    public HttpEntity serializeCaptureContent(List<SampleResponse> sampleContents, JsonObject metadataBase) throws IOException {
        HttpEntity ret = null;
        // A null or empty list yields a null entity instead of a multipart body with no files.
        if (sampleContents != null && sampleContents.size() != 0) {
            // Create the multipart builder and add the metadata part.
            MultipartEntityBuilder me = MultipartEntityBuilder.create();
            // The metadata part is always the first part, named "stringPart", followed by one part
            // per uploaded sample.
            me.addBinaryBody("stringPart", serializeMetadata(sampleContents, metadataBase).getBytes(CHAR_ENCODING_TO_SERVER), ContentType
                            .create("application/json", CHAR_ENCODING_TO_SERVER), null);

            int captureIndex = 0;
            int sampleIndex = 0;
            // Add a file part for each sample that is not verified locally.
            for (SampleResponse imscc : sampleContents) {
                sampleIndex = 0;
                for (CaptureSample imscd : imscc.getSamples()) {
                    // The name is built for every sample, even skipped ones, so the indexes stay
                    // in step with the file names written by serializeMetadata.
                    String name = String.format("%s_%d_%d_.data", imscc.getId(), captureIndex, sampleIndex);
                    // Locally verified samples get no file part, matching serializeMetadata, which
                    // lists no file name for them.
                    if (!CaptureAlgorithm.isLocalVerifyBioType(imscd.mBioType)) {
                        me.addBinaryBody(name, imscd.mContent, ContentType.create(imscd.mContentType), name);
                    }
                    sampleIndex += 1;
                }
                captureIndex += 1;
            }

            // Build the entity.
            ret = makeSureEntityIsRepeatable(me.build());
        }
        return ret;
    }
}
