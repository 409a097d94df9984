/*
 * Static helpers for reading Gson trees without exceptions. They cover a top-level merge of two
 * objects, typed primitive reads that fall back to a caller default, and a walk down a path of
 * object keys and array indices. A missing or mismatched element gives the fallback (the default
 * or null) instead of an error.
 */
package com.syraren.ims.capture;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GsonUtil
{
    /**
     * Copies each top-level entry of override into the result, replacing same-named keys, so
     * nested objects are replaced whole, not merged. Example: base {a:1,b:{x:1}} with override
     * {b:{y:2}} gives {a:1,b:{y:2}}. With modifyBase false, a recursive call first copies base
     * into a new object, so base stays unchanged.
     */
    public static JsonObject shallowMerge(JsonObject base, JsonObject override, boolean modifyBase)
    {
        JsonObject mod = base;

        if (!modifyBase)
        {
            mod = shallowMerge(new JsonObject(), base, true);
        }

        if (override != null)
        {
            for (Map.Entry<String, JsonElement> entry : override.entrySet())
            {
                mod.add(entry.getKey(), entry.getValue());
            }
        }

        return mod;
    }

    /**
     * Returns defaultValue for null, objects and arrays. It also does so for a primitive that
     * cannot convert, such as the string "abc", whose NumberFormatException is caught. The other
     * getAs methods follow the same rule.
     */
    public static float getAsFloat(JsonElement elem, float defaultValue)
    {
        try
        {
            if (elem != null && elem.isJsonPrimitive())
            {
                defaultValue = elem.getAsFloat();
            }
        } catch (Throwable t)
        {

        }

        return defaultValue;
    }

    public static double getAsDouble(JsonElement elem, double defaultValue)
    {
        try
        {
            if (elem != null && elem.isJsonPrimitive())
            {
                defaultValue = elem.getAsDouble();
            }
        } catch (Throwable t)
        {

        }

        return defaultValue;
    }

    public static boolean getAsBool(JsonElement elem, boolean defaultValue)
    {
        try
        {
            if (elem != null && elem.isJsonPrimitive())
            {
                defaultValue = elem.getAsBoolean();
            }
        } catch (Throwable t)
        {

        }

        return defaultValue;
    }

    public static int getAsInt(JsonElement elem, int defaultValue)
    {
        try
        {
            if (elem != null && elem.isJsonPrimitive())
            {
                defaultValue = elem.getAsInt();
            }
        } catch (Throwable t)
        {

        }

        return defaultValue;
    }

    /**
     * Each step is a key for an object or a decimal index for an array. Example: steps items, 0,
     * name on {"items":[{"name":"n"}]} yield "n". A missing key yields null and the next step ends
     * the walk. An index outside 0..size-1, or a non-numeric step on an array, also yields null.
     */
    public static JsonElement getFromHeirarchy(JsonElement obj, List<String> path)
    {
        JsonElement elem = obj;
        for (String field : path)
        {
            if (elem == null) break;
            if (elem.isJsonObject())
            {
                elem = elem.getAsJsonObject().get(field);
            }
            else if (elem.isJsonArray())
            {
                try
                {
                    int index = Integer.parseInt(field);
                    if (index > -1 && index < elem.getAsJsonArray().size())
                    {
                        elem = elem.getAsJsonArray().get(index);
                    }
                    else
                    {
                        elem = null;
                        break;
                    }
                } catch (Throwable t)
                {
                    return null;
                }
            }
        }

        return elem;
    }

    /**
     * Copies the varargs into a list and delegates, so both overloads walk the same way.
     */
    public static JsonElement getFromHeirarchy(JsonElement obj, String ... path)
    {
        List<String> list = new ArrayList<String>(path.length);
        for (String str : path)
        {
            list.add(str);
        }
        return getFromHeirarchy(obj, list);
    }
}
