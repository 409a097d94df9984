package com.syraren.gvid.util;

/**
 * A pair of ints: for a capture type, x is its icon resource id and y its name string id
 * (SDK.getModalityResId).
 */
public class Point extends android.graphics.Point {
    /**
     * Arguments map as named: icon becomes x and string becomes y.
     */
    public Point(int icon, int string) {
        super(icon, string);
    }
}
