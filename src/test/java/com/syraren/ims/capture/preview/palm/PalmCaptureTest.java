/*
 * Runs palm capture through the SDK's own launch path under Robolectric. Each test registers a
 * palm algorithm, starts a CaptureRequest from a host activity, builds the capture activity from
 * the recorded intent and takes the preview fragment it shows. The tests then push a camera frame,
 * or hand the preview the engine's detection and modelling messages directly. They check the
 * listener's lists, the guidance text, the camera's release and the activity finishing, and undo
 * the algorithm and preview registration after each test.
 */
package com.syraren.ims.capture.preview.palm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanvinex.palm.PalmDetected;
import com.lanvinex.palm.PalmModelingResultMessage;
import com.lanvinex.palm.PalmStatus;
import com.lanvinex.palm.PalmsDetectedMessage;
import com.syraren.gvid.Phone;
import com.syraren.ims.IMSR;
import com.syraren.ims.IWSException;
import com.syraren.ims.R;
import com.syraren.ims.api.CaptureTypeTranslator;
import com.syraren.ims.capture.CaptureAlgorithm;
import com.syraren.ims.capture.CaptureRequest;
import com.syraren.ims.capture.CaptureRequestListener;
import com.syraren.ims.capture.CaptureSample;
import com.syraren.ims.capture.IMSCaptureActivity;
import com.syraren.ims.capture.SampleResponse;
import com.syraren.ims.capture.preview.CapturePreviewFactory;
import com.syraren.ims.capture.preview.palm.rrpalm.PalmRRPreview;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Palm enrollment and verification started as the SDK starts them, up to the palm engine's licence
 * refusal (the engine stand-in accepts no licence).
 */
@RunWith(RobolectricTestRunner.class)
public class PalmCaptureTest {

    /**
     * Every callback is collected, so a test can check that exactly one of the two happened.
     */
    private final List<Throwable> cancelled = new ArrayList<>();
    private final List<List<SampleResponse>> completed = new ArrayList<>();

    @Before
    public void phone() {
        IMSR.initR(RuntimeEnvironment.getApplication().getPackageName());
        Phone.hardware();
    }

    @After
    public void noPalmAlgorithm() {
        // The algorithm map and the preview factory are process-wide: left as the SDK starts them.
        CaptureAlgorithm.getCaptureTypeAlgorithms().remove("palm");
        CapturePreviewFactory.getInstance(RuntimeEnvironment.getApplication()).registerPreview("palm", null);
    }

    @Test
    public void palmEnrollmentEndsWithTheEnginesLicenceRefusal() {
        // The left-palm flag is set on the preview class before launch.
        PalmRRPreview.setLeftPalm(false);
        PalmPreview preview = startPalmCapture("rrpalm", false, 150);
        // The algorithm code picks the preview: rrpalm gives PalmRRPreview, htpalml the base
        // PalmPreview.
        assertSame(PalmRRPreview.class, preview.getClass());
        assertFramesReachTheEngineUntilRefused(preview);
    }

    @Test
    public void palmVerificationEndsWithTheEnginesLicenceRefusal() {
        PalmPreview preview = startPalmCapture("htpalml", true, 151);
        assertSame(PalmPreview.class, preview.getClass());
        assertFramesReachTheEngineUntilRefused(preview);
    }

    @Test
    public void theEnginesMessagesGuideThePalmAndItsModelCompletesTheCapture() {
        PalmPreview preview = startPalmCapture("htpalml", true, 151);
        TextView guidance = preview.getView().findViewById(R.id.bottom_text);
        // Guidance before any engine message.
        assertEquals("Hold your left palm up to the camera", guidance.getText().toString());
        PalmsDetectedMessage detected = new PalmsDetectedMessage();
        detected.status = PalmStatus.Success;
        detected.palms = new PalmDetected[] { new PalmDetected() };
        // A successful detection of one palm changes the guidance.
        preview.onMessage(detected);
        assertEquals("Hold still", guidance.getText().toString());

        PalmModelingResultMessage model = new PalmModelingResultMessage();
        model.status = PalmStatus.Success;
        model.data = new byte[] { 1, 2, 3 };
        preview.onMessage(model);
        // The result reaches the listener only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(cancelled.isEmpty());
        CaptureSample sample = completed.get(0).get(0).getSamples().get(0);
        // The bio type comes from the registered algorithm, and the content is the model's bytes
        // unchanged.
        assertEquals(151, sample.mBioType);
        assertArrayEquals(model.data, sample.mContent);
    }

    @Test
    public void anEngineStatusFrom0x8000IsAnErrorNamingIt() {
        assertNull(PalmPreview.engineError(PalmStatus.Success));
        // Timeout gives no error either, so not every non-success status is an error.
        assertNull(PalmPreview.engineError(PalmStatus.Timeout));
        // The arguments are a fixed message key followed by the status name.
        assertArrayEquals(new String[] { "gmi.client.cancelled", "InvalidLicense" },
                PalmPreview.engineError(PalmStatus.InvalidLicense).getArgs());
        // A code the engine's Java side doesn't list comes back as null.
        assertEquals("cancelled gmi.client.cancelled, UnknownError", PalmPreview.engineError(null).getMessage());
    }

    /**
     * As IMSJavascriptInterface does: the tenant's palm algorithm set, then a CaptureRequest for
     * "palm" started from the page's activity; returns the capture screen's preview.
     */
    private PalmPreview startPalmCapture(String algCode, boolean isVerify, int bioType) {
        CaptureAlgorithm algorithm = new CaptureAlgorithm(algCode, bioType, "palm");
        algorithm.setLicenseData("tenant-palm-licence");
        CaptureAlgorithm.set("palm", algorithm);
        // The factory may not exist yet in this process, and init is skipped then.
        CapturePreviewFactory factory = CapturePreviewFactory.getInstance(null);
        if (factory != null) {
            factory.init();
        }
        // Modality metadata carries the bio type and an empty liveness-check list; the
        // request-level metadata stays empty.
        JsonObject meta = new JsonObject();
        meta.addProperty("biotype", bioType);
        meta.add("liveness_checks", new JsonArray());
        CaptureRequest request = new CaptureRequest.Builder()
                .setListener(new CaptureRequestListener() {
                    @Override
                    public void onCaptureComplete(List<SampleResponse> data) {
                        completed.add(data);
                    }

                    @Override
                    public void onCaptureCancelled(Throwable error) {
                        cancelled.add(error);
                    }
                })
                .setMetadata(new JsonObject())
                .isVerify(isVerify)
                .addModality("palm", meta)
                .setTranslator(new CaptureTypeTranslator())
                .build();

        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        request.startCapture(page);
        Intent intent = shadowOf(page).getNextStartedActivity();
        IMSCaptureActivity capture = Robolectric.buildActivity(IMSCaptureActivity.class, intent).setup().get();
        // Runs the posted fragment work so the preview is attached before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (PalmPreview) capture.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void assertFramesReachTheEngineUntilRefused(PalmPreview preview) {
        // The preview's camera field is read directly from the same package.
        Camera camera = preview.mCamera;
        assertTrue(shadowOf(camera).isPreviewing());
        assertTrue(cancelled.isEmpty());

        // One all-zero frame sized for a 640x480 YUV 4:2:0 preview, 640 × 480 × 3 / 2 = 460800
        // bytes.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one cancellation, with the engine's licence status named in its arguments.
        assertEquals(1, cancelled.size());
        assertArrayEquals(new String[] { "gmi.client.cancelled", "InvalidLicense" },
                ((IWSException) cancelled.get(0)).getArgs());
        assertTrue(completed.isEmpty());
        // On refusal the camera is released and the capture screen finishes, with no completion.
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(preview.getActivity().isFinishing());
    }
}
