/*
 * Drives whole capture jobs end to end under Robolectric. Each test builds a CaptureRequest whose
 * listener is an Outcome, lets startCapture launch the capture activity, then plays host and user:
 * it brings the camera surface up, taps views, types digits, or answers the biometric and
 * permission prompts. The capture threads work in real time while the main looper is paused, so
 * the helpers sleep in short steps and advance the looper by the wall time that passed. They stop
 * early once the listener has an answer or the screen shows the awaited state. Assertions then
 * check the returned samples' capture type, bio type, content type and file header, or the
 * cancellation error.
 */
package com.syraren.ims.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.vision.face.FaceDetector;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syraren.gvid.Phone;
import com.syraren.ims.IMSR;
import com.syraren.ims.IWSException;
import com.syraren.ims.api.CaptureTypeTranslator;
import com.syraren.ims.api.SDKErrorCodeException;
import com.syraren.ims.capture.preview.CapturePreview;
import com.syraren.ims.capture.preview.CapturePreviewFactory;
import com.syraren.ims.capture.preview.NumericRingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Each capture job as the SDK runs it: CaptureRequest.Builder with a listener, startCapture from an
 * activity, IMSCaptureActivity on a phone with a front camera, a microphone and a fingerprint
 * sensor, the user tapping what the screen offers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureJobsTest {
    /**
     * Fields are volatile so that the test thread polling done() sees what the listener wrote from
     * another thread.
     */
    static class Outcome implements CaptureRequestListener {
        volatile List<SampleResponse> data;
        volatile Throwable error;
        volatile boolean cancelled;

        @Override
        public void onCaptureComplete(List<SampleResponse> d) {
            data = d;
        }

        @Override
        public void onCaptureCancelled(Throwable e) {
            // The error is written before the flag, so a reader that sees cancelled true also sees
            // the error through the volatile ordering.
            error = e;
            cancelled = true;
        }

        /**
         * True once either callback has fired; a completion carrying a null list does not count,
         * but an empty list does.
         */
        boolean done() {
            return data != null || cancelled;
        }
    }

    /**
     * Replaced with a fresh instance when one test runs two captures, so the first capture's
     * result cannot end the second wait at once.
     */
    private Outcome outcome = new Outcome();
    private IMSCaptureActivity screen;

    @Before
    public void phone() {
        Phone.hardware();
        // As IMS.startIMS does: resources are looked up in the app's package.
        IMSR.initR(RuntimeEnvironment.getApplication().getPackageName());
        // Every test starts with a person in front of the camera; the no-face and face-leaves
        // tests switch it off.
        FaceDetector.setPersonInView(true);
    }

    /**
     * Restores the interrupt flag instead of throwing, so callers need no checked exception.
     */
    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Robolectric records startCapture's intent on the host activity instead of starting it, so
     * the capture activity is built from that intent and taken through its lifecycle by hand; the
     * 100 ms run then lets posted start-up work happen.
     */
    private void start(CaptureRequest.Builder builder) {
        Activity app = Robolectric.setupActivity(Activity.class);
        builder.setListener(outcome).build().startCapture(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        screen = Robolectric.buildActivity(IMSCaptureActivity.class, intent).setup().get();
        run(100);
    }

    /** Keeps the main looper turning, in step with the clock, while the capture threads work. */
    private void run(long ms) {
        // Never satisfied, so this runs the full time unless the capture ends first.
        runUntil(() -> false, ms);
    }

    /** Runs until the screen shows what the user waits for, the capture ends, or time is up. */
    private void runUntil(BooleanSupplier shown, long ms) {
        // The loop checks before it sleeps, so it returns at once if the capture is already over
        // or the state already shows.
        long last = System.currentTimeMillis();
        long end = last + ms;
        while (!outcome.done() && !shown.getAsBoolean() && last < end) {
            pause(20);
            long now = System.currentTimeMillis();
            // Idles by the measured gap, not a fixed 20 ms, so delays posted on the main thread
            // fire in step with the capture threads' wall clock; a sleep that really took 23 ms
            // advances the looper 23 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    private void runUntilDone(long maxMs) {
        run(maxMs);
        // Fails when maxMs passed with neither callback.
        assertTrue("capture ended", outcome.done());
    }

    /** The host's part: the camera preview surface comes up with the view's size. */
    private void surfaceReady() {
        // Takes the first SurfaceView found depth-first and reports it changed at its laid-out
        // width and height, as a real surface would once shown.
        SurfaceView surface = find(screen.getWindow().getDecorView(), SurfaceView.class);
        ShadowSurfaceView shadow = Shadow.extract(surface);
        shadow.getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
        run(100);
    }

    private View view(String id) {
        // The id is looked up by name through IMSR, which was given the app's package in setup.
        return screen.findViewById(IMSR.getRID(screen, id));
    }

    private void tap(String id) {
        view(id).performClick();
        run(100);
    }

    /**
     * Pre-order depth-first search returning the first match or null; for a non-group view the
     * loop condition stops at once.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Expects a completed capture: after a cancellation data is null and the get throws. Only the
     * first response is checked.
     */
    private CaptureSample onlySample(String captureType) {
        assertNull(outcome.error);
        SampleResponse response = outcome.data.get(0);
        assertEquals(captureType, response.getCaptureType());
        assertEquals(1, response.getSamples().size());
        return response.getSamples().get(0);
    }

    private static void assertStartsWith(byte[] content, int... magic) {
        for (int i = 0; i < magic.length; i++) {
            // Each content byte is read unsigned before comparing, so the signed byte -119 becomes
            // 137, matching 0x89.
            assertEquals(magic[i], content[i] & 0xFF);
        }
    }

    /** RIFF/WAVE with fmt and data chunks whose sizes match the file. */
    private static void assertWav(CaptureSample sample) {
        assertEquals("audio/wav", sample.mContentType);
        byte[] wav = sample.mContent;
        // WAV fields are little-endian, so the buffer is set to that order before reading sizes.
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size excludes the 8 bytes of the RIFF tag and size field.
        assertEquals(wav.length - 8, b.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, StandardCharsets.US_ASCII));
        // fmt chunk of 16 bytes, audio format 1 (PCM), 1 channel, 11025 samples per second.
        assertEquals(16, b.getInt(16));
        assertEquals(1, b.getShort(20));
        assertEquals(1, b.getShort(22));
        assertEquals(11025, b.getInt(24));
        // Data must start right after the 44-byte canonical header, with no other chunk in
        // between.
        assertEquals("data", new String(wav, 36, 4, StandardCharsets.US_ASCII));
        assertEquals(wav.length - 44, b.getInt(40));
        // More than 11025 bytes of sample data after the header.
        assertTrue(wav.length > 44 + 11025);
    }

    /**
     * One translator entry whose sequence repeats the type count times; sets("passphrase", 2)
     * parses [{"captureType":"passphrase","captureSequence":["passphrase","passphrase"]}].
     */
    private static CaptureTypeTranslator sets(String captureType, int count) {
        String[] sequence = new String[count];
        Arrays.fill(sequence, '"' + captureType + '"');
        return new CaptureTypeTranslator(JsonParser.parseString("[{\"captureType\":\"" + captureType
                + "\",\"captureSequence\":[" + String.join(",", sequence) + "]}]").getAsJsonArray());
    }

    private static JsonObject oneDigit() {
        return JsonParser.parseString("{\"voiceDigits\":[\"7\"]}").getAsJsonObject();
    }

    @Test
    public void faceVerifyCapturesCentredFaceByItself() {
        // Verify needs no tap: once the surface is up, a centred face is captured on its own.
        start(new CaptureRequest.Builder().addModality("face").isVerify(true));
        surfaceReady();
        runUntilDone(10000);
        CaptureSample sample = onlySample("face");
        assertEquals(CaptureAlgorithm.BIOTYPE_DEFAULT_FACE, sample.mBioType);
        assertEquals("image/png", sample.mContentType);
        assertStartsWith(sample.mContent, 0x89, 'P', 'N', 'G');
    }

    @Test
    public void faceEnrollCapturesCentredFaceAfterTheTap() {
        start(new CaptureRequest.Builder().addModality("face").isVerify(false));
        surfaceReady();
        // Two seconds with a centred face must not finish an enrollment before the user taps.
        run(2000);
        assertTrue("waits for the tap", !outcome.done());
        tap("template_view");
        runUntilDone(10000);
        assertEquals("image/png", onlySample("face").mContentType);
    }

    @Test
    public void livefaceIsCapturedAfterABlink() {
        start(new CaptureRequest.Builder().addModality("liveface").isVerify(true));
        surfaceReady();
        runUntilDone(12000);
        CaptureSample sample = onlySample("face");
        assertEquals(CaptureAlgorithm.BIOTYPE_DEFAULT_FACE, sample.mBioType);
        assertStartsWith(sample.mContent, 0x89, 'P', 'N', 'G');
    }

    @Test
    public void livefaceWithNoFaceTimesOut() {
        FaceDetector.setPersonInView(false);
        start(new CaptureRequest.Builder().addModality("liveface").isVerify(true));
        surfaceReady();
        // No face ever shows: the capture is still open at 13 s and must end within 5 s more, so
        // the timeout falls between 13 and 18 s.
        run(13000);
        assertTrue("still waiting at 13 s", !outcome.done());
        runUntilDone(5000);
        IWSException error = (IWSException) outcome.error;
        assertEquals("cancelled", error.getErrorCode());
        // The second argument names the timeout message key.
        assertEquals("sdk.face_timed_out", error.getArgs()[1]);
    }

    @Test
    public void numericVoiceRecordsTheSetsAskedFor() {
        // Same one-digit metadata as oneDigit(); the translator asks for two sets, so two WAV
        // samples are expected. No surfaceReady call, as voice uses no camera.
        JsonObject meta = JsonParser.parseString("{\"voiceDigits\":[\"7\"]}").getAsJsonObject();
        start(new CaptureRequest.Builder().addModality("passphrase").setMetadata(meta)
                .setTranslator(sets("passphrase", 2)).isVerify(true));
        runUntilDone(20000);
        assertNull(outcome.error);
        List<CaptureSample> samples = outcome.data.get(0).getSamples();
        assertEquals(2, samples.size());
        for (CaptureSample sample : samples) {
            assertEquals(CaptureAlgorithm.BIOTYPE_DEFAULT_VOICE, sample.mBioType);
            assertWav(sample);
        }
    }

    @Test
    public void passphraseIsRecordedUntilContinue() {
        start(new CaptureRequest.Builder().addModality("voice").isVerify(false));
        // The ring tap starts recording; the continue image shows only once enough has been
        // recorded.
        tap("ring_view");
        runUntil(() -> view("leg_voice_continue_image").getVisibility() == View.VISIBLE, 8000);
        tap("leg_voice_continue_image");
        runUntilDone(3000);
        assertWav(onlySample("passphrase"));
    }

    @Test
    public void faceVoiceGivesAPassphraseAndAFaceResponse() {
        start(new CaptureRequest.Builder().addModality("facevoice").isVerify(true));
        surfaceReady();
        run(2000);
        // The face is centred by now; the tap on the centre text starts the spoken part.
        tap("center_text");
        // The checkmark on the ring tells the user the passphrase is long enough.
        runUntil(() -> (((NumericRingView) view("ring_view")).getDrawMode() & 2) != 0, 12000);
        tap("continue_restart_button");
        runUntilDone(3000);
        assertNull(outcome.error);
        assertEquals(2, outcome.data.size());
        // Response order is not assumed: whichever response is the passphrase is the voice, the
        // other the face.
        SampleResponse voice = outcome.data.get(0).getCaptureType().equals("passphrase") ? outcome.data.get(0) : outcome.data.get(1);
        SampleResponse face = outcome.data.get(0) == voice ? outcome.data.get(1) : outcome.data.get(0);
        assertEquals("face", face.getCaptureType());
        assertWav(voice.getSamples().get(0));
        // Here the face comes back as a JPEG, starting with the start-of-image marker, where a
        // face-only capture gives PNG.
        assertEquals("image/jpeg", face.getSamples().get(0).mContentType);
        assertStartsWith(face.getSamples().get(0).mContent, 0xFF, 0xD8);
    }

    /** What the tenant's algorithm list gives the SDK for PIN. */
    private void pinAlgorithm() {
        // Bio type 300 is what pinVerifyGivesTheDigits expects back; the preview factory is
        // re-initialised after the algorithm is set.
        CaptureAlgorithm.set("pin", new CaptureAlgorithm("pin", 300, "pin"));
        CapturePreviewFactory.getInstance(RuntimeEnvironment.getApplication()).init();
    }

    private void type(String digits) {
        ((EditText) view("pin_input_view")).setText(digits);
        run(100);
    }

    @Test
    public void pinEnrollAsksTwiceAndShowsAMismatch() {
        pinAlgorithm();
        start(new CaptureRequest.Builder().addModality("pin").isVerify(false));
        // The second entry differs from the first, so the screen shows an error and waits.
        type("123456");
        type("654321");
        assertEquals(View.VISIBLE, view("error_textview").getVisibility());
        assertTrue(!outcome.done());
        // After clearing, the confirmation matches the first entry and the capture completes with
        // it.
        type("");
        type("123456");
        runUntilDone(1000);
        CaptureSample sample = onlySample("pin");
        assertEquals("text/plain", sample.mContentType);
        assertEquals("123456", new String(sample.mContent, StandardCharsets.UTF_8));
    }

    @Test
    public void pinVerifyGivesTheDigits() {
        pinAlgorithm();
        start(new CaptureRequest.Builder().addModality("pin").isVerify(true));
        type("246800");
        runUntilDone(1000);
        CaptureSample sample = onlySample("pin");
        assertEquals(300, sample.mBioType);
        assertEquals("246800", new String(sample.mContent, StandardCharsets.UTF_8));
    }

    @Test
    public void numericVoiceShowsTheSetBar() {
        start(new CaptureRequest.Builder().addModality("passphrase").setMetadata(oneDigit())
                .setTranslator(sets("passphrase", 2)).isVerify(true));
        View root = screen.getWindow().getDecorView();
        // The class runs native graphics, so drawing the decor view into this bitmap gives real
        // pixels to read.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        View bar = view("set_view");
        int[] at = new int[2];
        // Samples 2 px in from the bar's left edge at half its height, in window coordinates
        // matching the bitmap's.
        bar.getLocationInWindow(at);
        // The first of the two sets is still to do: the bar's unfinished colour.
        assertEquals(0xFF336633, shot.getPixel(at[0] + 2, at[1] + bar.getHeight() / 2));
    }

    @Test
    public void pinExitRightAfterTheScreenOpensCancels() {
        // Does not use start(), whose 100 ms run would pass the delayed focusing tap before the
        // exit click.
        pinAlgorithm();
        Activity app = Robolectric.setupActivity(Activity.class);
        new CaptureRequest.Builder().addModality("pin").isVerify(true).setListener(outcome).build().startCapture(app);
        screen = Robolectric.buildActivity(IMSCaptureActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        view("exit_button").performClick();
        // The field's focusing tap is due 200 ms after the screen opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(outcome.cancelled);
    }

    @Test
    public void fingerprintSuccessGivesTheLocalVerifySample() {
        start(new CaptureRequest.Builder().addModality("fingerprint").isVerify(true));
        // The shadow completes the prompt the capture opened, as a recognised finger would.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        runUntilDone(1000);
        CaptureSample sample = onlySample("fingerprint");
        assertEquals(9001, sample.mBioType);
        assertArrayEquals(new byte[] { 0 }, sample.mContent);
    }

    /** The host's part: the user taps the system prompt's negative button. */
    private static void pressNegativeButton() throws ReflectiveOperationException {
        // Reaches the negative button's listener through the prompt's private fields, then calls
        // it with a null dialog, so that listener must not use its dialog argument.
        Field info = BiometricPrompt.class.getDeclaredField("mNegativeButtonInfo");
        info.setAccessible(true);
        Object button = info.get(ShadowBiometricPrompt.getCurrentPrompt());
        Field listener = button.getClass().getDeclaredField("listener");
        listener.setAccessible(true);
        ((DialogInterface.OnClickListener) listener.get(button)).onClick(null, DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void fingerprintFailureOrDismissalCancels() throws ReflectiveOperationException {
        start(new CaptureRequest.Builder().addModality("fingerprint").isVerify(true));
        // An authentication error must end the capture as cancelled, not completed.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts");
        runUntilDone(3000);
        assertTrue(outcome.cancelled);

        outcome = new Outcome();
        start(new CaptureRequest.Builder().addModality("fingerprint").isVerify(true));
        pressNegativeButton();
        runUntilDone(1000);
        assertTrue(outcome.cancelled);
        assertNull(outcome.data);
    }

    /** The phone's camera is held by another app: Camera.open fails as Android's does. */
    @Implements(Camera.class)
    public static class CameraInUse extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // The whole open call fails, before any Camera object exists.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = CameraInUse.class)
    public void faceCameraInUseCancelsWithoutGoingOn() {
        // surfaceReady already runs the looper 100 ms, long enough for the failed open to cancel.
        start(new CaptureRequest.Builder().addModality("face").isVerify(true));
        surfaceReady();
        assertTrue(outcome.cancelled);
        // The screen does not go on to ask for the face the failed camera cannot see.
        assertEquals(View.INVISIBLE, view("underneath_text").getVisibility());
    }

    @Test
    public void faceVoiceWithTheFaceGoneWhileSpeakingCancels() {
        start(new CaptureRequest.Builder().addModality("facevoice").isVerify(true));
        surfaceReady();
        run(2000);
        // The tap starts the spoken part, as in faceVoiceGivesAPassphraseAndAFaceResponse.
        tap("center_text");
        // Centred: the screen asks for the passphrase; the person then steps away.
        runUntil(() -> ((TextView) view("above_text_next_line")).getText().length() > 0, 8000);
        // The face leaves while the person speaks; the recording still runs to its checkmark and
        // continue, and the capture must then cancel.
        FaceDetector.setPersonInView(false);
        runUntil(() -> (((NumericRingView) view("ring_view")).getDrawMode() & 2) != 0, 12000);
        tap("continue_restart_button");
        runUntilDone(3000);
        assertTrue(outcome.cancelled);
    }

    @Test
    public void numericFaceVoiceCompletesWhenTheScreenIsSlowAfterTheCheckmark() {
        start(new CaptureRequest.Builder().addModality("facevoice").setMetadata(oneDigit()).isVerify(true));
        surfaceReady();
        runUntil(() -> (((NumericRingView) view("ring_view")).getDrawMode() & 2) != 0, 15000);
        assertTrue("checkmark shown", !outcome.done());
        // Sleeps without idling the looper, so the capture threads run on while the main thread
        // and its clock stand still; runUntilDone then starts its own clock, and the posted work
        // is caught up only at the looper's normal pace.
        pause(1200); // the UI thread is busy for a while
        runUntilDone(2000);
        assertNull(outcome.error);
        assertEquals(2, outcome.data.size());
    }

    @Test
    public void numericVoiceSetEndingWhileTheScreenIsBusyGivesOneSample() {
        start(new CaptureRequest.Builder().addModality("passphrase").setMetadata(oneDigit()).isVerify(true));
        // Waits for the ring to become active, meaning recording is under way, before stalling the
        // main thread.
        runUntil(() -> ((NumericRingView) view("ring_view")).getActivationState(), 8000);
        pause(2000); // the recording passes its length while the UI thread is busy
        runUntilDone(3000);
        // onlySample insists on exactly one sample, so an end reported both by the recording and
        // by the catching-up screen fails.
        assertWav(onlySample("passphrase"));
    }

    @Test
    public void numericVoiceContinueTappedUnderTheCheckmarkFinishesOnce() {
        start(new CaptureRequest.Builder().addModality("passphrase").setMetadata(oneDigit()).isVerify(true));
        // Taps continue as soon as the drawable mode bit is set, racing the recording's own end.
        runUntil(() -> (((NumericRingView) view("ring_view")).getDrawMode() & NumericRingView.MODE_DRAWABLE) != 0, 10000);
        tap("continue_restart_button");
        // Idles directly rather than through runUntil, so a second completion posted within that
        // second would still be run; onlySample then requires one sample.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertWav(onlySample("passphrase"));
    }

    @Test
    public void microphonePermissionDialogInterruptedCancels() {
        // With RECORD_AUDIO denied, the screen asks the system for it, which Robolectric records
        // as an activity started for result.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        start(new CaptureRequest.Builder().addModality("voice").isVerify(false));
        // The system's permission dialog ends without an answer: empty results, as Android gives.
        Intent dialog = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(dialog, Activity.RESULT_CANCELED, null);
        runUntilDone(1000);
        assertNull(outcome.data);
        assertEquals(CapturePreview.PERMISSIONS_DENIED_ERROR_CODE,
                ((SDKErrorCodeException) outcome.error).getResponse().message);
    }
}
