/*
 * Maps capture type names to ordered lists of sample types, starting every instance from a fixed
 * default table and layering configured entries over it. Entries come from an array of objects,
 * another translator, the object-of-arrays form that toJsonObject writes, or addCaptureType. A
 * later entry with an existing name replaces the earlier list, defaults included.
 */
package com.syraren.ims.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.syraren.ims.capture.CaptureAlgorithm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CaptureTypeTranslator {

    /**
     * Built with double-brace initialization, an anonymous HashMap subclass; "voice" is an alias
     * whose only sample is "passphrase". The Arrays.asList lists are fixed-size and shared by
     * every instance until an entry is replaced.
     */
    static final HashMap<String, List<String>> DEFAULTS = new HashMap<String, List<String>>() {{
       put("face", Arrays.asList("face"));
       put("passphrase", Arrays.asList("passphrase"));
       put("voice", Arrays.asList("passphrase"));
       put("facevoice", Arrays.asList("facevoice"));
       put("fingerprint", Arrays.asList("fingerprint"));
       put("livevoice", Arrays.asList("livevoice"));
       put("palm", Arrays.asList("palm"));
       put("liveface", Arrays.asList("liveface"));
       put("pin", Arrays.asList("pin"));
       put("yesno", Arrays.asList("yesno"));
    }};

    /**
     * Eight names; unlike DEFAULTS it lacks "voice" and "liveface".
     */
    static final List<String> BASE_TYPES = Arrays.asList(
            "face",
            "passphrase",
            "facevoice",
            "fingerprint",
            "livevoice",
            "yesno",
            "palm",
            "pin"
    );

    /**
     * Trims and lowercases before matching, so " Face " counts as a base type; null stays null and
     * matches nothing.
     */
    public static boolean isBaseType(String type) {
        if(type != null)
            type = type.toLowerCase().trim();
        return BASE_TYPES.contains(type);
    }

    HashMap<String, List<String>> mTable = new HashMap<>();

    public CaptureTypeTranslator() {
        init();
    }

    public CaptureTypeTranslator(JsonArray captureTypeList) {
        init();
        if(captureTypeList != null) {
            for(JsonElement elem : captureTypeList) {
                if(elem != null && elem.isJsonObject()) {
                    JsonObject obj = elem.getAsJsonObject();
                    // An object needs captureType plus captureSample or captureSequence.
                    // captureSample wins when both exist, and if it is present but not an array
                    // the entry is skipped without trying captureSequence.
                    if(obj.has("captureType") && (obj.has("captureSample") || obj.has("captureSequence"))) {
                        JsonElement nameElem = obj.get("captureType");
                        JsonElement valuesElem = obj.get("captureSample");
                        if(valuesElem == null)
                            valuesElem = obj.get("captureSequence");
                        if(nameElem != null && nameElem.isJsonPrimitive() && valuesElem != null && valuesElem.isJsonArray()) {
                            String name = nameElem.getAsString();
                            ArrayList<String> values = new ArrayList<>(valuesElem.getAsJsonArray().size());
                            for(JsonElement arrElem : valuesElem.getAsJsonArray()) {
                                if(arrElem != null && arrElem.isJsonPrimitive()) {
                                    values.add(CaptureAlgorithm.getCorrectedCaptureType(arrElem.getAsJsonPrimitive().getAsString()));
                                }
                            }
                            mTable.put(name, values);
                        }
                    }
                }
            }
        }
    }

    public CaptureTypeTranslator(CaptureTypeTranslator translator) {
        init();
        if(translator != null) {
            // Copies map entries only; the lists themselves stay shared with the source
            // translator.
            mTable.putAll(translator.mTable);
        }
    }

    private void init() {
        mTable.putAll(DEFAULTS);
    }

    /**
     * Defaults are counted too, so a fresh translator reports 10.
     */
    public int getSize() {
        return mTable.size();
    }

    /**
     * Returns null for an unknown name, otherwise the stored list itself rather than a copy; keys
     * are matched case-sensitively.
     */
    public List<String> getSamples(String captureType) {
        return mTable.get(captureType);
    }

    /**
     * Both getCaptureTypes and getEntrySet return live views of the table, so removing through
     * them alters this translator.
     */
    public Set<String> getCaptureTypes() {
        return mTable.keySet();
    }

    public Set<Map.Entry<String,List<String>>> getEntrySet() {
        return mTable.entrySet();
    }

    /**
     * captures must be non-null; each sample is corrected before the new list replaces any entry
     * of that name.
     */
    public void addCaptureType(String name, List<String> captures) {
        List<String> correctedCaptures = new ArrayList<>();
        for(String capture : captures) {
            correctedCaptures.add(CaptureAlgorithm.getCorrectedCaptureType(capture));
        }
        mTable.put(name, correctedCaptures);
    }

    public void addCaptureType(String name, String[] captures) {
        addCaptureType(name, Arrays.asList(captures));
    }

    @Override
    public String toString() {
        return toJsonObject().toString();
    }

    /**
     * Writes one array per name, e.g. {"voice":["passphrase"], ...}; key order follows HashMap
     * iteration and is not fixed.
     */
    public JsonObject toJsonObject() {
        JsonObject ret = new JsonObject();
        for(Map.Entry<String,List<String>> entry : mTable.entrySet()) {
            JsonArray arr = new JsonArray();
            for(String str : entry.getValue()) {
                arr.add(new JsonPrimitive(str));
            }
            ret.add(entry.getKey(), arr);
        }
        return ret;
    }

    public static CaptureTypeTranslator fromJsonString(String str) {
        CaptureTypeTranslator translator = null;
        // Any failure, including unparseable text or a non-object root, is swallowed and yields
        // null.
        try {
            translator = fromJsonObject(new JsonParser().parse(str).getAsJsonObject());
        } catch(Throwable t) {}
        return translator;
    }

    public static CaptureTypeTranslator fromJsonObject(JsonObject obj) {
        // Starts from the defaults, then adds each array-valued key through addCaptureType; other
        // values and non-primitive elements are skipped.
        CaptureTypeTranslator trans = new CaptureTypeTranslator();
        if(obj != null) {
            for(Map.Entry<String,JsonElement> entry : obj.entrySet()) {
                if(entry.getValue() != null && entry.getValue().isJsonArray()) {
                    JsonArray arr = entry.getValue().getAsJsonArray();
                    List<String> list = new ArrayList<>(arr.size());
                    for(JsonElement arr_elem : arr) {
                        if(arr_elem != null && arr_elem.isJsonPrimitive()) {
                            list.add(arr_elem.getAsJsonPrimitive().getAsString());
                        }
                    }
                    trans.addCaptureType(entry.getKey(), list);
                }
            }
        }
        return trans;
    }

}
