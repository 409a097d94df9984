package com.syraren.ims.capture.preview.face;

import android.graphics.PointF;
import android.graphics.RectF;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.face.Face;

/**
 * Places detected faces on the screen and checks them against the face outline.
 */
public class FaceUtil {
    /**
     * The outline's height as a percentage of the view, as FaceOutlineView draws it by default,
     * centred in the view.
     */
    static final float OUTLINE_HEIGHT_PERCENT = 55.947136f;
    /** How far the face centre may sit from the outline centre, as a part of the outline height. */
    static final float CENTER_TOLERANCE = 0.15f;
    /** The smallest face height that fills the outline, as a part of the outline height. */
    static final float MIN_FILL = 0.5f;

    private FaceUtil() {
    }

    /**
     * Maps the face box from preview-frame coordinates to the screen, which shows the preview
     * stretched over it; a preview held the other way round from the screen is read turned
     * upright. Returns null without a preview size, face or face position.
     */
    public static RectF getFaceInScreenCoordinates(Size previewSize, Size screenSize, Face face) {
        if (previewSize == null || screenSize == null || face == null || face.getPosition() == null) {
            return null;
        }
        float previewWidth = previewSize.getWidth();
        float previewHeight = previewSize.getHeight();
        // Orientation is compared by the longer side, and a square counts as portrait. A 640x480
        // preview on a 1080x1920 screen is read as 480x640.
        if ((previewWidth > previewHeight) != (screenSize.getWidth() > screenSize.getHeight())) {
            previewWidth = previewSize.getHeight();
            previewHeight = previewSize.getWidth();
        }
        // With 480x640 on 1080x1920, scaleX is 2.25 and scaleY is 3. The axes scale separately, so
        // the box stretches along with the preview.
        float scaleX = screenSize.getWidth() / previewWidth;
        float scaleY = screenSize.getHeight() / previewHeight;
        PointF pos = face.getPosition();
        // getPosition is the top-left corner of the face box in preview pixels.
        return new RectF(pos.x * scaleX, pos.y * scaleY,
                (pos.x + face.getWidth()) * scaleX, (pos.y + face.getHeight()) * scaleY);
    }

    /**
     * True when the face (in screen coordinates) sits in the middle of the outline and fills at
     * least half of its height without overflowing it.
     */
    public static boolean isFaceCentered(Size screenSize, RectF face) {
        if (screenSize == null || face == null) {
            return false;
        }
        // On a 1920 px high screen, the outline is about 1074.2 px and the tolerance about 161.1
        // px. The face height must lie between about 537.1 and 1074.2 px.
        float outlineHeight = screenSize.getHeight() * OUTLINE_HEIGHT_PERCENT / 100.f;
        float tolerance = outlineHeight * CENTER_TOLERANCE;
        // Both axes use the same tolerance, taken from the outline's height, not its width.
        return Math.abs(face.centerX() - screenSize.getWidth() / 2.f) <= tolerance
                && Math.abs(face.centerY() - screenSize.getHeight() / 2.f) <= tolerance
                && face.height() >= outlineHeight * MIN_FILL
                && face.height() <= outlineHeight;
    }
}
