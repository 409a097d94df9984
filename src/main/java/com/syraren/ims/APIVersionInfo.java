/*
 * Exposes the API version as static constants; the version name joins major, minor and release
 * with dots, giving 7.5.20.
 */
package com.syraren.ims;

public class APIVersionInfo {
    private static final String release = "20";
    private static final int major = 7;
    private static final int minor = 5;

    public static int getMajor() {
        return major;
    }

    public static int getMinor() {
        return minor;
    }

    @Deprecated
    public static int getRevision() {
        // Returns the constant -1 regardless of the other version fields.
        return -1;
    }

    public static String getRelease() {
        return release;
    }

    private static final String versionName = major + "." + minor + "." + getRelease();

    public static String getVersionName() {
        return versionName;
    }
}
