/*
 * Loads typefaces from the app's assets by path and keeps each one in a static, synchronized
 * table, so later requests for the same name reuse the object already loaded.
 */
package com.syraren.ims.capture.preview;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache
{
    private static final Hashtable<String, Typeface> CACHE = new Hashtable<String, Typeface>();

    public static Typeface getTypeface(String fontname, Context context)
    {
        Typeface tface = null;
        // Null, empty or whitespace-only names skip the lookup and return null.
        if ((fontname != null) && !fontname.trim().isEmpty())
        {
            tface = CACHE.get(fontname);

            if (tface == null)
            {
                try
                {
                    tface = Typeface.createFromAsset(context.getAssets(), fontname);
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                    // A failed load is not cached, so the next call for that name tries again.
                    return null;
                }
                CACHE.put(fontname, tface);
            }
        }

        return tface;
    }
}
