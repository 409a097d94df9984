/*
 * Holds one capture response: an id, a capture type, metadata and the samples taken. A parallel
 * capture sequence gains one sample-type entry for each sample added. toString serializes all of
 * it as a JSON object, with each sample embedded as parsed JSON.
 */
package com.syraren.ims.capture;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SampleResponse {
    private String mId;
    private String mCaptureType;

    private List<String> mCaptureSequence = new ArrayList<String>();
    private JsonObject mMetadata = new JsonObject();
    private List<CaptureSample> mSamples = new ArrayList<CaptureSample>();

    public SampleResponse(String id, String captureType) {
        mId = id;
        // A null id is replaced by a random UUID, so every response has an id.
        if (id == null) {
            mId = UUID.randomUUID().toString();
        }
        mCaptureType = captureType;
    }
    
    public String getCaptureType() {
        return mCaptureType;
    }
    
    /**
     * Lowercases a non-null type and ignores null, returning the type in effect. The constructor
     * stores its type as given.
     */
    public String setCaptureType(String captureType) {
        if (captureType != null) mCaptureType = captureType.toLowerCase();
        return mCaptureType;
    }

    public String getId() {
        return mId;
    }
    
    public List<String> getCaptureSequence() {
    		return mCaptureSequence;
    }

    public JsonObject getMetadata() {
        return mMetadata;
    }

    public List<CaptureSample> getSamples() {
        return mSamples;
    }

    public void addSamples(List<CaptureSample> samples) {
        if (samples != null) {
            for (CaptureSample sample : samples) {
                addSample(sample);
            }
        }
    }

    /**
     * Stamps the sample with this response's id and appends one sequence entry per sample, so the
     * sequence and sample lists stay the same length. The entry comes from the response's capture
     * type, so every entry in one response is the same.
     */
    public void addSample(CaptureSample sample) {
        sample.mCaptureId = mId;
        // Get sampleType from captureType.
        mCaptureSequence.add( CaptureAlgorithm.get( mCaptureType ).getSampleType() );
        mSamples.add(sample);
    }

    /**
     * Each sample's toString output is parsed back into JSON, so it must produce JSON text for the
     * samples array to build.
     */
    @Override
    public String toString() {
        JsonObject json = new JsonObject();
        json.addProperty("id", mId);
        json.addProperty("captureType", mCaptureType);
        json.add("captureSequence", new Gson().toJsonTree(mCaptureSequence, new TypeToken<List<String>>() {
        }.getType()));
        json.add("metadata", mMetadata);

        JsonArray arr = new JsonArray();
        for (CaptureSample sample : mSamples) {
            arr.add(new JsonParser().parse(sample.toString()));
        }
        json.add("samples", arr);

        return new Gson().toJson(json);
    }
}
