/*
 * Exercises the face auto-capture rules with hand-built faces and no camera. A blink controller
 * must see eyes open, then closed, then open, and clear restarts that sequence. A list controller
 * captures only when every member agrees and passes each face to all of them. FaceUtil maps a
 * preview face into screen coordinates and accepts it only when it is centred and of suitable
 * size.
 */
package com.syraren.ims.capture.preview.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.face.Face;
import com.syraren.ims.capture.device.FaceCaptureDevice;

import org.junit.Test;

public class AutoCaptureRulesTest {
    private static final Face OPEN = eyes(0.95f);
    private static final Face CLOSED = eyes(0.05f);
    private static final Face UNCLASSIFIED = eyes(Face.UNCOMPUTED_PROBABILITY);

    private static Face eyes(float openProbability) {
        return new Face(1, new PointF(0, 0), 10, 10, openProbability, openProbability);
    }

    /**
     * Feeds each face in order with null detections; a null face is passed through as is.
     */
    private static BlinkAutoCaptureController see(BlinkAutoCaptureController blink, Face... faces) {
        for (Face face : faces) {
            blink.onFaceUpdate(null, face);
        }
        return blink;
    }

    @Test
    public void blinkIsEyesOpenThenClosedThenOpen() {
        // A null face between closed and open does not break the blink; an unclassified face in
        // place of closed does not count, and neither does ending on closed.
        assertTrue(see(new BlinkAutoCaptureController(), OPEN, CLOSED, null, OPEN).seenBlink());
        assertTrue(see(new BlinkAutoCaptureController(), OPEN, CLOSED, OPEN).shouldAutoCapture());
        assertFalse(see(new BlinkAutoCaptureController(), CLOSED, OPEN).seenBlink());
        assertFalse(see(new BlinkAutoCaptureController(), OPEN, UNCLASSIFIED, OPEN).seenBlink());
        assertFalse(see(new BlinkAutoCaptureController(), OPEN, CLOSED).seenBlink());
    }

    @Test
    public void clearForgetsTheBlinkAtTheNextUpdate() {
        BlinkAutoCaptureController blink = see(new BlinkAutoCaptureController(), OPEN, CLOSED, OPEN);
        // Clear drops the blink at once and stays in its clearing state until the next update.
        blink.clear();
        assertTrue(blink.isClearing());
        assertFalse(blink.seenBlink());
        see(blink, OPEN);
        assertFalse(blink.isClearing());
        assertFalse(blink.seenBlink());
        // The open face after the clear starts a new sequence, so closed then open completes a
        // blink again.
        assertTrue(see(blink, CLOSED, OPEN).seenBlink());
    }

    /**
     * A fixed answer that ignores every update.
     */
    private static FaceCaptureDevice.AutoCaptureController says(boolean capture) {
        return new FaceCaptureDevice.AutoCaptureController() {
            @Override
            public boolean shouldAutoCapture() {
                return capture;
            }

            @Override
            public void onFaceUpdate(com.google.android.gms.vision.Detector.Detections<Face> d, Face f) {
            }
        };
    }

    @Test
    public void listCapturesOnlyWhenAllAgree() {
        // An empty list does not capture.
        assertFalse(new ListAutoCaptureController().shouldAutoCapture());
        assertTrue(new ListAutoCaptureController().add(says(true)).add(says(true)).shouldAutoCapture());
        assertFalse(new ListAutoCaptureController().add(says(true)).add(says(false)).shouldAutoCapture());
        // Every member sees each face: the blink and the open-eyes rule together.
        GoodEnoughFaceAutoController goodEnough = new GoodEnoughFaceAutoController();
        ListAutoCaptureController list = new ListAutoCaptureController().add(new BlinkAutoCaptureController()).add(goodEnough);
        for (Face face : new Face[] { OPEN, CLOSED }) {
            list.onFaceUpdate(null, face);
        }
        // The last face has closed eyes, so the open-eyes rule refuses even though no blink has
        // finished either.
        assertFalse(goodEnough.shouldAutoCapture());
        assertFalse(list.shouldAutoCapture());
        // One more open face completes the blink and satisfies the open-eyes rule together.
        list.onFaceUpdate(null, OPEN);
        assertTrue(list.shouldAutoCapture());
    }

    @Test
    public void faceIsCentredOnlyInTheMiddleOfTheOutlineAndBigEnough() {
        // Screen of 320 by 470; a face centred in the upright 240x320 preview is scaled by 470/320
        // = 1.46875.
        Size screen = new Size(320, 470);
        // A landscape 320x240 preview is read upright as 240x320 on the portrait screen.
        RectF centred = FaceUtil.getFaceInScreenCoordinates(new Size(320, 240), screen,
                new Face(1, new PointF(72, 96), 96, 128, 1, 1));
        // The face's centre (72 + 48, 96 + 64) = (120, 160) is the preview's middle, so it lands
        // at (160, 235), the screen's middle; its height 128 × 1.46875 = 188.
        assertEquals(160, centred.centerX(), 0.5f);
        assertEquals(235, centred.centerY(), 0.5f);
        assertEquals(188, centred.height(), 0.5f);
        assertTrue(FaceUtil.isFaceCentered(screen, centred));
        // The same 141 by 188 size placed at the left edge is not centred.
        assertFalse(FaceUtil.isFaceCentered(screen, new RectF(0, 141, 141, 329)));
        // Centred but only 60 by 60: too small.
        assertFalse(FaceUtil.isFaceCentered(screen, new RectF(130, 205, 190, 265)));
        // A face filling nearly the whole screen is also refused, so size has an upper bound too.
        assertFalse(FaceUtil.isFaceCentered(screen, new RectF(10, 10, 310, 460)));
    }
}
