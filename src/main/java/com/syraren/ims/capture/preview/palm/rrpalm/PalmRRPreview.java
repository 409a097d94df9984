package com.syraren.ims.capture.preview.palm.rrpalm;

import com.syraren.ims.capture.preview.palm.PalmPreview;

/**
 * Palm capture for the rrpalm, palmrr, palmid, palmrrr and palmidr algorithms: the side to show is
 * the one chosen through setLeftPalm, not the bio type's.
 */
public class PalmRRPreview extends PalmPreview
{
    /**
     * Static: one choice for every instance in the process. It stays until set again, and right is
     * the default.
     */
    private static boolean sLeftPalm = false;

    public static void setLeftPalm(boolean leftPalm)
    {
        sLeftPalm = leftPalm;
    }

    @Override
    protected boolean isLeftPalm()
    {
        return sLeftPalm;
    }
}
