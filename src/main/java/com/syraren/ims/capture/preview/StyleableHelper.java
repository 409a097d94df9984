package com.syraren.ims.capture.preview;

import android.content.Context;

import com.syraren.ims.IMSR;

/**
 * Finds a styleable and its attribute indexes by name in the R class of the app's package
 * (IMSR.getPackageName()), for views whose attributes are declared by the app.
 */
public class StyleableHelper {
    /**
     * Kept as given, not copied; getIndex returns positions in this array.
     */
    private final int[] mStyleable;

    public StyleableHelper(Context context, int[] styleable) {
        mStyleable = styleable;
    }

    /**
     * The styleable declared under this name (dots become underscores, as aapt writes them), or
     * null when the app has none.
     */
    public static int[] getStyleable(Context context, String name) {
        Object value = getRField(context, "styleable", name.replace('.', '_'));
        return value instanceof int[] ? (int[]) value : null;
    }

    /**
     * The index in the styleable of the attribute of this name, for reading it from a TypedArray;
     * -1 when the attribute is not part of the styleable.
     */
    public int getIndex(String attrName, Context context) {
        // Anything but an Integer (no such attribute) skips the search, and so does an empty
        // styleable: both give -1.
        Object id = getRField(context, "attr", attrName);
        if (id instanceof Integer) {
            for (int i = 0; i < mStyleable.length; i++) {
                // The first entry holding the attribute's resource id gives the index.
                if (mStyleable[i] == (Integer) id) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static Object getRField(Context context, String type, String name) {
        try {
            // Loads R$<type> of the app's package through the caller's class loader. A missing
            // class or field, or one that can't be read, gives null instead of throwing.
            Class<?> r = Class.forName(IMSR.getPackageName() + ".R$" + type, true, context.getClassLoader());
            return r.getField(name).get(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }
}
