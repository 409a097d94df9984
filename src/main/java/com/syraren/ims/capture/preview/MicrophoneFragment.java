/*
 * Runs a microphone voice capture screen that records one or more sets of audio and hands the
 * recordings to a CaptureListener as samples. setParameters fixes the required sample count, the
 * digit rows and enroll versus verify mode. onCreateView picks a numeric controller when every
 * string in the first digit row is non-empty, and a legacy controller otherwise. A small state
 * machine (SM) holds the current States value, the set counters and a queue of delayed changes
 * posted on a view, and forwards each change to the active controller, which drives the ring,
 * texts, buttons and the MicrophoneDevice. Each finished set moves the device's newest captured
 * file into mSamples, and finishCapture turns them into CaptureSample objects, deleting each file.
 */
package com.syraren.ims.capture.preview;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.syraren.ims.IMSR;
import com.syraren.ims.R;
import com.syraren.ims.api.IMSJSResponse;
import com.syraren.ims.api.SDKErrorCodeException;
import com.syraren.ims.capture.CaptureAlgorithm;
import com.syraren.ims.capture.CaptureListener;
import com.syraren.ims.capture.CaptureSample;
import com.syraren.ims.capture.device.CapturedFile;
import com.syraren.ims.capture.device.MicrophoneDevice;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The dialog and surface callbacks are empty. View clicks are routed to the active controller
 * unless the fragment is finishing.
 */
public class MicrophoneFragment extends CapturePreview implements DialogInterface.OnClickListener, SurfaceHolder.Callback, View.OnClickListener {

    /** Amount of time the ready question is shown before "begin". */
    private static final int READY_TIME = 2000;

    /** Amount of time before the tone plays */
    private static final int BEGIN_TIME = 500;

    /** Amount of time after the tone plays (3 seconds) */
    private static final int AFTER_TONE_TIME = 3000;

    /** Amount of time for the beep. */
    private static final int BEEP_TIME = 500;

    /** Amount of time per string. (1 seconds) */
    private static final int TIME_PER_STRING = 1000;
    
    /** Amount of time between sets for multiple recordings. */
    private static final int STARTING_NEXT_TIME = 3000;

    /** Minimum recording time for legacy mode */
    private static final int MIN_LEGACY_RECORDING_TIME = 4000;

    /** Maximum recording time for legacy mode */
    private static final int LEGACY_MAX = 15000;

    protected static final double PROGRESS_TIME = 4.5;
    /**
     * Plays the beep before numeric recording. initMedia creates a new one on each full
     * startPreview, and stopPreview releases it.
     */
    private MediaPlayer mMediaPlayer;

    /** Audio capture device */
    private MicrophoneDevice mCaptureDevice = new MicrophoneDevice();
    /**
     * Draws the digits or the sound wave, the fill ratio of the current recording and the
     * checkmark.
     */
    private NumericRingView mRing = null;
    /**
     * Besides being the restart button, this view's postDelayed queue runs every change scheduled
     * through SM.scheduleStateChange.
     */
    private ImageView mRestartImage = null;
    private TextView mRestartText = null;
    private ImageView mExitImage = null;
    private CaptureSetView mSetView = null;
    private TextView mUpperText = null;
    private TextView mBottomText = null;
    /**
     * The single state machine; every transition and every delayed change goes through it.
     */
    private SM mSM = new SM();

    /** Captured samples */
    private List<CapturedFile> mSamples = new ArrayList<CapturedFile>();

    /** Parameters for the app to get samples */
    private JsonObject mParameters = new JsonObject();

    /** What we should do */
    private Controller mController;
    /**
     * Drives the top restart/continue button, whose meaning the controllers switch between
     * restarting all sets and finishing.
     */
    private ContinueButtonController mConController;
    /**
     * Drives the legacy continue button at the bottom, hidden until the legacy minimum recording
     * time has passed.
     */
    private ContinueButtonController mBottomConController;

    /** Preview state flags */
    private PreviewStateManager mState = new PreviewStateManager();
    /**
     * Receives completion, cancellation and restart requests; set to null in onFinished.
     */
    private CaptureListener mCaptureListener;
    /**
     * Null until parseParameters runs; true when the "isVerify" parameter is false.
     */
    private Boolean mIsEnroll = null;

    /** 
     * Digits we can use - if null, legacy mode is used. 
     */
    private String[][] mVoiceDigits = null;

    /**
     * Number of required samples.
     */
    private int mReqSamples = 1;

    /**
     * Numeric mode needs a non-empty first digit row with no null or empty entry. For example,
     * {"4","7"} gives numeric mode, while {"4",""}, an empty row or a null row gives legacy mode.
     */
    private boolean isLegacyMode() {
        boolean ret = true;
        String digits[] = getVoiceDigits();
        if (digits != null && digits.length != 0) {
            for (String s : digits) {
                if (s == null || s.isEmpty()) {
                    return ret;
                }
            }
            ret = false;
        }
        return ret;
    }

    /**
     * Only the first row of mVoiceDigits is ever used; returns null when the array is null or
     * empty.
     */
    private String[] getVoiceDigits() {
        return mVoiceDigits != null && mVoiceDigits.length > 0 ? mVoiceDigits[0] : null;
    }

    private int getRequiredSamples() {
        return mReqSamples;
    }

    /**
     * Brackets view creation with the creating/created flags, so startPreview does nothing until
     * the view exists. The controller is chosen here, so setParameters must run before this for
     * the digits to take effect.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        mState.clear();
        mState.isCreatingView(true);
        if (!isLegacyMode()) {
            mController = new NumericController();
        } else {
            mController = new LegacyController();
        }
        final Activity activity = getActivity();
        activity.setTitle(IMSR.getRID(activity, "string", "title_activity_voice_capture"));

        // Layout and view ids are looked up by resource name through IMSR, except the bottom text
        // and legacy continue views, which use R ids.
        ViewGroup ret = (ViewGroup) inflater.inflate(IMSR.getRLayout(activity, "test_voice"), container, false);
        mRing = findTypedView(ret, "ring_view");
        mExitImage = findTypedView(ret, "exit_button");
        mRestartImage = findTypedView(ret, "continue_restart_button");
        mSetView = findTypedView(ret, "set_view");
        mUpperText = findTypedView(ret, "upper_text");
        mBottomText = findTypedView(ret, R.id.bottom_text);
        TextView legVoiceContinueTextView = findTypedView(ret, R.id.leg_voice_continue_text);
        ImageView legVoiceContinueImageView = findTypedView(ret, R.id.leg_voice_continue_image);
        mConController = new ContinueButtonController(mRestartImage, mRestartText);
        mBottomConController = new ContinueButtonController(legVoiceContinueImageView, legVoiceContinueTextView);
        // The bottom button reports clicks to this fragment like the other views, but starts
        // invisible; only LEGACY_MIN_TIME_PASSED shows it.
        mBottomConController.setOnClickListener(this);
        mBottomConController.setVisibility(View.INVISIBLE);
        mRing.setActivationState(false);
        mRing.setEnabled(true);

        // In legacy mode this passes null, and the ring is later switched to wave drawing instead
        // of numbers.
        mRing.setStrings(getVoiceDigits());
        mSetView.setSets(getRequiredSamples());
        mSetView.setFinished(0);
        // The state machine keeps its own copy of the set count; the controllers compare mSamples
        // against it to decide when capture is done.
        mSM.totalSets(getRequiredSamples());
        mSM.finishedSets(0);
        // With a single set there is no progress to show, so the set view stays hidden;
        // startPreview shows it again only when more than one sample is required.
        if (mSM.totalSets() < 2) {
            mSetView.setVisibility(View.INVISIBLE);
        }
        // The root view is included, so a tap anywhere on the screen reaches the controller as a
        // start tap.
        setOnClickListeners(this, mRing, ret, mRestartText, mRestartImage, mExitImage, mSetView, mUpperText);
        mRing.setClickable(true);
        mState.isCreatingView(false);
        mState.isViewCreated(true);
        return ret;
    }

    /**
     * Unboxes mIsEnroll, so setParameters with non-null parameters must have run before any state
     * change reaches a controller.
     */
    private boolean isEnroll() {
        return mIsEnroll;
    }

    /**
     * Releases any previous player first, so at most one player is held at a time.
     */
    private void initMedia() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mMediaPlayer = MediaPlayer.create(getActivity(), IMSR.getRID(getActivity(), "raw", "voice_capture_beep"));
    }

    /**
     * The full start runs only when the preview is not yet active, not finishing and the view
     * exists. Setting WAITING through setState hands the controller its WAITING branch, which
     * resets and starts the capture device and shows the start prompt.
     */
    @Override
    public void startPreview() {
        if (!mState.isPreviewActive() && !mState.isFinishing() && mState.isViewCreated()) {
            initMedia();
            // When permission is not yet granted the preview stays inactive; the answer arrives
            // later through onPermissionsResult.
            int checkResult = checkAndRequestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, new String[]{IMSR.getRString(getActivity(), "microphone_permissions_request")}, true);
            if (checkResult == ALL_PERMISSIONS_GRANTED) {
                mState.isPreviewActive(true);
                mSM.setState(States.WAITING);
                if (getRequiredSamples() > 1) {
                    mSetView.setVisibility(View.VISIBLE);
                }
                // The ring draws numbers for digit prompts and a wave fed by the audio averager in
                // legacy mode.
                if (!isLegacyMode()) {
                    mRing.setDrawMode(NumericRingView.MODE_NUMBERS);
                } else {
                    mRing.setDrawMode(NumericRingView.MODE_WAVE);
                }
            }
        } else {
            // Any other case only sets the active flag; no player, permission check or device
            // start happens.
            mState.isPreviewActive(true);
        }
    }

    /**
     * A grant calls startPreview again, which now passes the permission check. A denial reports
     * PERMISSIONS_DENIED_ERROR_CODE as a cancellation, unless autoFailed shows it was already
     * reported.
     */
    @Override
    public void onPermissionsResult(boolean granted, boolean autoFailed) {
        if (granted) {
            startPreview();
        } else {
            // When autoFailed, the cancellation has already been reported.
            if (!autoFailed) {
                CaptureListener listener = getCaptureListener();
                if (listener != null) {
                    listener.onCaptureCancelled(new SDKErrorCodeException(new IMSJSResponse(PERMISSIONS_DENIED_ERROR_CODE)));
                }

            }
        }
    }

    /**
     * Cancels queued changes before destroying the device, so no delayed SET_FINISHED or BEEP runs
     * against a stopped device.
     */
    @Override
    public void stopPreview() {
        mSM.cancelAllScheduledChanges();
        // setStateSilently skips the controller, whose WAITING branch would reinitialize and
        // restart the device that is destroyed next.
        mSM.setStateSilently(States.WAITING);
        mCaptureDevice.destroy();
        // An interruption is recorded only if a recording was running when the preview stopped.
        if (mState.isCapturing()) {
            mState.wasCaptureInterrupted(true);
        }
        mState.isCapturing(false);
        mState.isPreviewActive(false);
        mState.isPreviewRequested(false);
        mState.isPreviewActive(false);
        mRing.stopAnimation();
        mRing.setActivationState(false);
        mMediaPlayer.release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * After this the fragment cannot capture again, because the device reference is set to null.
     */
    @Override
    public void onFinished() {
        super.onFinished();
        stopPreview();
        mCaptureDevice.destroy();
        mCaptureDevice = null;
        mCaptureListener = null;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * reset returns the machine to WAITING and zero finished sets without notifying the
     * controller. The cause is null when called from the exit button. A capture listener must be
     * set.
     */
    private void cancel(Throwable cause) {
        mCaptureDevice.stop();
        mSM.reset();
        mCaptureDevice.destroy();
        mState.isPreviewActive(false);
        mState.isCapturing(false);
        getCaptureListener().onCaptureCancelled(cause);
    }

    /**
     * stopPreview runs first so recording and queued changes end before the files are read. The
     * finishing flag then blocks clicks, the back key and the delayed finish posted in
     * ALL_FINISHED. Null or missing files are skipped. Reading continues after an IOException, so
     * every existing file is still read and deleted. If any read fails, the last error is reported
     * as a cancellation and no samples are delivered.
     */
    private void finishCapture() {
        stopPreview();
        mState.isFinishing(true);

        List<CaptureSample> samples = new ArrayList<CaptureSample>(mSamples.size());
        Throwable error = null;
        for (CapturedFile file : mSamples) {
            if (file != null && file.exists()) {
                try {
                    samples.add(capturedFileToCaptureSample(file));
                } catch (IOException e) {
                    error = e;
                }
            }
        }
        if (error == null) {
            getCaptureListener().onCaptureComplete(samples);
        } else {
            getCaptureListener().onCaptureCancelled(error);
        }
    }

    /**
     * Reads the captured file into a sample and deletes the file. */
    private CaptureSample capturedFileToCaptureSample(CapturedFile file) throws IOException {
        // Returns null for a null or missing file; finishCapture never passes one.
        CaptureSample cSample;
        if (file == null || !file.exists()) {
            cSample = null;
        } else {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            FileInputStream is = null;
            // Reads in 1024-byte chunks until read returns -1, collecting everything in memory.
            byte buffer[] = new byte[1024];
            try {
                is = new FileInputStream(file);
                while (true) {
                    int read = is.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    os.write(buffer, 0, read);
                }
                cSample = new CaptureSample();
                cSample.mContent = os.toByteArray();
                cSample.mBioType = CaptureAlgorithm.get("passphrase").getBioType();
                cSample.mContentType = file.getMediaType();
            } finally {
                // The file is deleted in finally, so it is removed even when reading fails, before
                // the streams are closed.
                file.delete();
                os.close();
                if (is != null) {
                    is.close();
                }
            }
        }
        return cSample;
    }

    /**
     * Stops capturing and leaves it to the listener to start the capture over.
     */
    private void restart() {
        stopPreview();
        getCaptureListener().onRequestedRestart();
    }

    @Override
    public void onClick(View v) {
        // Once finishCapture has started, clicks are ignored so a sample set cannot be reported
        // twice.
        if (!mState.isFinishing()) {
            mController.onClick(v);
        }
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    @Override
    public void setCaptureListener(CaptureListener listener) {
        mCaptureListener = listener;
    }

    /**
     * Parameters replace the sample count, digit rows and mode. With null parameters, all three
     * keep their previous values, and mIsEnroll stays null if never set.
     */
    private void parseParameters() {
        if (mParameters != null) {
            mReqSamples = __parseRequiredSamples(mParameters);
            mVoiceDigits = __parseVoiceDigits(mParameters);
            // Starts from verify mode. Only a primitive "isVerify" value changes it: isVerify true
            // gives mIsEnroll false, and isVerify false gives mIsEnroll true.
            mIsEnroll = false;
            JsonElement isVerify = __getFromParameters("isVerify", mParameters, new JsonPrimitive(false));
            if (isVerify != null && isVerify.isJsonPrimitive()) {
                mIsEnroll = !isVerify.getAsBoolean();
            }
        }
    }

    @Override
    public void setParameters(JsonObject parameters) {
        // Parses right away, so the values are ready when onCreateView picks the controller and
        // sizes the set view.
        mParameters = parameters;
        parseParameters();
    }

    @Override
    public CaptureListener getCaptureListener() {
        return mCaptureListener;
    }

    /**
     * Back is always consumed (returns true). Unless finishing, it stops the preview and reports a
     * cancellation with a null cause. Other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!mState.isFinishing()) {
                stopPreview();
                getCaptureListener().onCaptureCancelled(null);
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Set the upper text to the given resource name.
     */
    private void setUpperText(String resName, Object... args) {
        // Formats the named string with args; unlike setDisplayText, it leaves visibility
        // unchanged.
        String txt = IMSR.getRString(getActivity(), resName, args);
        mUpperText.setText(txt);
    }


    /** Hides the upper text and shows the resource text at the bottom */
    private void setDisplayText(String resName, Object... args) {
        // Always writes to the bottom text and hides the upper one, whatever the mode.
        String txt = IMSR.getRString(getActivity(), resName, args);
        mUpperText.setVisibility(View.INVISIBLE);
        mBottomText.setVisibility(View.VISIBLE);

        mBottomText.setText(txt);
    }

    /** Display text at the bottom when enrolling, otherwise at the top */
    private void setDisplayTextRaw(String txt) {
        // Unlike setDisplayText, this changes no visibility; it picks the bottom text for enroll
        // and the upper text for verify.
        if (isEnroll()) {
            mBottomText.setText(txt);
        } else {
            mUpperText.setText(txt);
        }
    }

    /** Shows that set "last" is finished and the next one is starting */
    private void setDisplayText(int last) {
        // For example, last = 1 formats the message with 1 and 2: set 1 finished, set 2 starting.
        setDisplayTextRaw(IMSR.getRString(getActivity(), "set_x_finished_start_set_y", last, (last + 1)));
    }

    private Drawable getCheckmarkDrawable() {
        int id = IMSR.getRDrawable(getActivity(), "checkmark");
        return getActivity().getResources().getDrawable(id);
    }

    /** Sets the checkmark onscreen and sets the mode appropriately */
    private void setCheckmark(boolean endless) {
        // The checkmark is 75% of the ring's drawing area; for example, 200 by 200 bounds give a
        // 150 by 150 drawable.
        RectF drawBounds = mRing.getDrawBounds();
        int width = (int) (drawBounds.width() * 0.75);
        int height = (int) (drawBounds.height() * 0.75f);
        Drawable image = getCheckmarkDrawable();
        // The endless form keeps the wave animating and overlays the checkmark at alpha 153 of
        // 255. It ORs MODE_DRAWABLE into the current mode, so the existing drawing stays. The
        // other form stops the animation and shows only the drawable.
        if (endless) {
            image.setAlpha(128 + 25);
            mRing.setDisplayDrawable(image, width, height);
            mRing.setDrawMode(mRing.getDrawMode() | NumericRingView.MODE_DRAWABLE);
        } else {
            mRing.stopAnimatingAndDisplayDrawable(image, width, height);
        }
    }

    /**
     * Every SM.setState call lands here; setStateSilently and reset bypass it.
     */
    private void onStateChange(States from, States to) {
        mController.onStateChange(from, to);
    }

    public void setToRestart() {
        mConController.setToRestart(getActivity());
    }

    public void setToContinue() {
        mConController.setToContinue(getActivity());
    }

    public void setResContEnabled(boolean enabled) {
        mConController.setEnabled(enabled);
    }




    /**
     * Holds the current state, the set counters and the pending delayed changes. A scheduled
     * runnable applies its state only if it is still listed in mChanges, so clearing the list
     * cancels pending changes without removing callbacks already posted to the view.
     */
    private class SM {
        States mState = States.WAITING;
        /**
         * Runnables posted but not yet applied; guarded by mChangeLock.
         */
        List<Runnable> mChanges = new ArrayList<Runnable>();
        final Object mChangeLock = new Object();
        /**
         * When false, scheduleStateChange drops requests; restarts use this while the device
         * stops.
         */
        boolean mChangesAllowed = true;
        /**
         * Incremented when a recording starts (RECORDING), so it counts sets begun rather than
         * sets saved.
         */
        int mFinishedSets = 0;
        int mTotalSets = 1;



        States getState() {
            return mState;
        }

        /**
         * Notifies even when the state does not change. The controller runs synchronously and may
         * call setState again, so transitions can nest, as in WAITING to AFTER_THE_TONE in verify
         * mode.
         */
        void setState(States state) {
            States old = mState;
            mState = state;
            MicrophoneFragment.this.onStateChange(old, mState);
        }

        /**
         * Runs from the view's message queue. setState runs while mChangeLock is held; Java locks
         * are reentrant, so a controller scheduling further changes from this callback does not
         * block.
         */
        private void __delayedStateChange(Runnable r, States s) {
            synchronized (mChangeLock) {
                if (mChanges.contains(r)) {
                    mChanges.remove(r);
                    setState(s);
                }
            }
        }

        /**
         * Does not touch the total set count and does not notify the controller.
         */
        void reset() {
            cancelAllScheduledChanges();
            mState = States.WAITING;
            mFinishedSets = 0;
        }

        int finishedSets() {
            return mFinishedSets;
        }

        void finishedSets(int finished) {
            mFinishedSets = finished;
        }

        int totalSets() {
            return mTotalSets;
        }

        void totalSets(int sets) {
            mTotalSets = sets;
        }

        /**
         * Posted runnables stay queued on the view but become no-ops once removed from mChanges.
         */
        void cancelAllScheduledChanges() {
            synchronized (mChangeLock) {
                mChanges.clear();
            }
        }

        void enableScheduling(boolean allow) {
            synchronized (mChangeLock) {
                mChangesAllowed = allow;
            }
        }

        /**
         * Each call creates a new runnable, so repeated calls queue separate changes. Even a delay
         * of 0 runs later from the view's queue, never inside the caller.
         */
        void scheduleStateChange(final States state, int millis) {
            synchronized (mChangeLock) {
                if (mChangesAllowed) {
                    Runnable r = new Runnable() {
                        public void run() {
                            __delayedStateChange(this, state);
                        }
                    };
                    mChanges.add(r);
                    mRestartImage.postDelayed(r, millis);
                }
            }
        }

        /**
         * Used by stopPreview to return to WAITING without the controller restarting the device.
         */
        public void setStateSilently(States state) {
            mState = state;
        }
    }






    /**
     * One controller per mode handles every state change and forwarded click.
     */
    private abstract class Controller {
        /**
         * Called at the very end of stateChange.
         */
        abstract void onStateChange(States from, States to);
        abstract void onClick(View v);
    }

    /**
     * Controller for numeric digit capture; shows the recording progress on the ring.
     */
    private class NumericController extends Controller {

        /** Whether the audio listener has run since recording started */
        private boolean mListenerCalledBefore = false;

        /**
         * Samples received since startRecording; reset for each set.
         */
        long mTotalSamples = 0;

        /**
         * Set to -1 until the first buffer of a recording arrives, then computed from the digit
         * count and sample rate.
         */
        long mNeededSamples = -1;

        /**
         * True from RECORDING until WAITING or the enroll branch of ALL_FINISHED; while true, the
         * top button restarts all sets.
         */
        boolean mInRestartMode = false;

        /**
         * The first buffer starts the ring animation on the UI thread and fixes the target length
         * at one second per digit. Each buffer then adds to the running total and updates the
         * ring's fill ratio. Once the ratio reaches 1, SET_FINISHED is scheduled with no delay.
         */
        AudioBufferLooper.Listener createAudioListener(final MicrophoneDevice.AudioInfo params) {
            return new AudioBufferLooper.Listener() {
                public void onUpdate(ShortBuffer audioData) {
                    if (audioData != null) {
                        if (!mListenerCalledBefore) {
                            mListenerCalledBefore = true;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mRing.startAnimation(30, true);
                                    mRing.setActivationState(true);
                                }
                            });
                            
                            // For example, 4 digits give 4000 ms; at a 16000 Hz sample rate that
                            // is 16000 * 4000 / 1000 = 64000 samples.
                            long neededMillis = 1000 * getVoiceDigits().length;
                            mNeededSamples = ((long) params.sampleRate * neededMillis) / 1000l;
                        }
                        // Adds the buffer's position, taken as the number of samples it holds.
                        // With the target above, after 32000 samples the ratio is 0.5.
                        mTotalSamples += audioData.position();
                        double ratio = mTotalSamples / (double) mNeededSamples;
                        mRing.setRatioFilled((float) ratio);
                        // Every buffer that arrives after the target is reached schedules another
                        // SET_FINISHED, so one set can queue several changes. The STARTING_NEXT
                        // and ALL_FINISHED states clear the queue, so only the first queued change
                        // matches a runnable still in mChanges.
                        if (ratio >= 1.0) {
                            mSM.scheduleStateChange(States.SET_FINISHED, 0);
                        }

                    }
                }
            };
        }

        /**
         * Resets the per-set counters, then attaches a new observer for this set to the device
         * before starting capture.
         */
        private void startRecording() {
            mListenerCalledBefore = false;
            mTotalSamples = 0;
            MicrophoneDevice.AudioInfo params = mCaptureDevice.getParams();
            final AudioBufferLooper observer = new AudioBufferLooper();
            observer.start(false, createAudioListener(params));
            mCaptureDevice.addObserver(observer);
            mCaptureDevice.startCapture();
        }

        /**
         * Stops any animation and switches the ring back to number drawing with the given
         * activation.
         */
        void setDrawMode(boolean activation) {
            mRing.stopAnimation();
            mRing.setActivationState(activation);
            mRing.setDrawMode(NumericRingView.MODE_NUMBERS);
            mRing.invalidate();
        }

        /**
         * Enroll flow: a tap in WAITING leads to AFTER_THE_TONE, then after 3000 ms
         * READY_QUESTION, after 2000 ms BEGIN, after 500 ms BEEP, and at the beep's end RECORDING.
         * Reaching the target gives SET_FINISHED, then STARTING_NEXT, which returns to
         * READY_QUESTION after 3000 ms, or ALL_FINISHED. Verify skips the tap and goes from
         * AFTER_THE_TONE to BEEP after 1000 ms.
         */
        @Override
        void onStateChange(States from, States to) {
            switch (to) {
                case WAITING:
                    mSM.cancelAllScheduledChanges();
                    mInRestartMode = false;
                    mRing.setKeepScreenOn(false);
                    // The device is reset only while more samples are still needed.
                    if (MicrophoneFragment.this.mSamples == null || MicrophoneFragment.this.mSamples.size() < MicrophoneFragment.this.mSM.totalSets()) {
                        mRing.stopAnimation();
                        mRing.setActivationState(false);
                        mRing.setDrawMode(NumericRingView.MODE_NUMBERS);
                        mState.isPreviewActive(true);
                        setDisplayText("tap_anywhere_to_begin");
                        // Reset the state of the capture device
                        mCaptureDevice.destroy();
                        mCaptureDevice.initialize(MicrophoneFragment.this.getActivity(), null);
                        mCaptureDevice.startPreview();
                        // Restart is enabled only after at least one sample exists; with none, the
                        // button shows restart but stays disabled.
                        if (MicrophoneFragment.this.mSamples.size() > 0) {
                            setToRestart();
                            setResContEnabled(true);
                        } else {
                            setToRestart();
                            MicrophoneFragment.this.setResContEnabled(false);
                        }
                    }

                    // In verify mode no start tap is needed: this nested setState moves straight
                    // on to AFTER_THE_TONE.
                    if (!isEnroll()) {
                        mUpperText.setVisibility(View.INVISIBLE);
                        mBottomText.setText(R.string.gmi_repeat_each_number);
                        mBottomText.setVisibility(View.VISIBLE);
                        mSM.setState(States.AFTER_THE_TONE);
                    }


                    break;
                case AFTER_THE_TONE:
                    // Enroll shows the after-tone text and asks the ready question 3000 ms later.
                    // Verify goes to the beep after 1000 ms, skipping the ready question and begin
                    // steps.
                    if (isEnroll()) {
                        mRing.setKeepScreenOn(true);
                        setDisplayText("gmi_after_tone_numeric");
                        mSM.scheduleStateChange(States.READY_QUESTION, AFTER_TONE_TIME);
                    } else {
                        mRing.setKeepScreenOn(true);
                        mSM.scheduleStateChange(States.BEEP, TIME_PER_STRING);
                    }
                    break;
                case READY_QUESTION:
                    mRing.setKeepScreenOn(true);
                    // Keeps the ring's current activation while stopping animation and returning
                    // to number drawing for the new set.
                    setDrawMode(mRing.getActivationState());
                    setDisplayText("ready_question");
                    mRing.invalidate();
                    mSM.scheduleStateChange(States.BEGIN, READY_TIME);
                    break;
                case BEGIN:
                    mRing.setKeepScreenOn(true);
                    setDisplayText("begin");
                    mSM.scheduleStateChange(States.BEEP, BEGIN_TIME);
                    break;
                case BEEP:
                    // The listener is set before start. It moves on only if the state is still
                    // BEEP, so a restart, cancel or stop during the beep keeps recording from
                    // starting.
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (mSM.getState() == States.BEEP) {
                                mSM.setState(States.RECORDING);
                            }
                        }
                    });
                    mMediaPlayer.start();
                    break;
                case RECORDING:
                    // From here the top button restarts all sets instead of doing nothing.
                    mInRestartMode = true;
                    setToRestart();
                    setResContEnabled(true);
                    mRing.setKeepScreenOn(true);
                    mRing.setActivationState(true);
                    setDisplayText("gmi_repeat_each_number");
                    mState.isCapturing(true);
                    // With a single set the counter is left at 0, and the set view is hidden
                    // anyway.
                    if (mSM.totalSets() > 1) {
                        mSM.finishedSets(mSM.finishedSets() + 1);
                        mSetView.setFinished(mSM.finishedSets());
                    }
                    startRecording();
                    break;
                case SET_FINISHED:
                    mRing.setKeepScreenOn(true);
                    // Read before stopping: this is the index the file from this recording takes
                    // once stop and waitForRecordingToFinish add it. The device list is cleared
                    // after each set below.
                    int fileIndex = mCaptureDevice.getCapturedFileCount();
                    mCaptureDevice.stop();
                    mCaptureDevice.waitForRecordingToFinish();
                    mState.isCapturing(false);
                    CapturedFile file = mCaptureDevice.getCapturedFiles().get(fileIndex);
                    // Clear the device's captured file list
                    mCaptureDevice.getCapturedFiles().clear();
                    mSamples.add(file);
                    // For example, with 3 required sets, the first and second saved files lead to
                    // STARTING_NEXT and the third to ALL_FINISHED.
                    if (mSamples.size() >= mSM.totalSets()) {
                        mSM.setState(States.ALL_FINISHED);
                    } else {
                        mSM.setState(States.STARTING_NEXT);
                    }

                    break;
                case ALL_FINISHED:
                    // Clears the extra SET_FINISHED changes the audio listener may still have
                    // queued for this set.
                    mSM.cancelAllScheduledChanges();
                    // Enroll disables the top button and the exit button, leaving the top button
                    // labelled continue, so only the delayed finish ends the screen.
                    if (isEnroll()) {
                        setDisplayText("gmi_set_x_finished", mSM.totalSets());
                        mConController.setEnabled(false);
                        mConController.setToRestart(getActivity());
                        mExitImage.setEnabled(false);
                        mInRestartMode = false;
                        mConController.setToContinue(getActivity());
                        setCheckmark(false);
                    }
                    setCheckmark(false);
                    // The samples have already been saved, so just finish after a short delay.
                    Handler handler = new Handler();
                    Runnable r = new Runnable() {
                        public void run() {
                            if (!mState.isFinishing()) {
                                finishCapture();
                            }
                        }
                    };
                    // Finishing is delayed by 500 ms so the checkmark stays visible. finishCapture
                    // then calls stopPreview and reports the samples, unless a tap on the
                    // continue button has finished already.
                    handler.postDelayed(r, 500);
                    break;
                case STARTING_NEXT:
                    mRing.setKeepScreenOn(true);
                    // Passes the saved count, so after the first set the message reports set 1
                    // finished and set 2 starting.
                    setDisplayText(mSamples.size());
                    mRing.stopAnimation();
                    // Don't let the state get out of sync - just cancel everything
                    mSM.cancelAllScheduledChanges();
                    // The set is now finished
                    setCheckmark(false);
                    // Start it back up
                    mSM.scheduleStateChange(States.READY_QUESTION, STARTING_NEXT_TIME);
                    break;
            }
        }



        /**
         * Exit cancels with a null cause. When all samples are saved, the top button finishes at
         * once; the delayed finish then sees the finishing flag and does nothing. Otherwise, in
         * restart mode, it discards the sets and returns to WAITING. Any other view starts the
         * next set while WAITING.
         */
        @Override
        void onClick(View v) {
            if (mExitImage.equals(v)) {
                cancel(null);
            } else if (mConController.isClickedView(v)) {
                if (mSamples.size() >= mSM.totalSets()) {
                    finishCapture();
                } else if (mInRestartMode) {
                    // Scheduling is off while the device stops, so audio buffers arriving during
                    // the stop cannot queue a new SET_FINISHED after the queue was cleared.
                    mSM.enableScheduling(false);
                    mSM.cancelAllScheduledChanges();
                    mCaptureDevice.stop();
                    mSM.enableScheduling(true);
                    mSamples.clear();
                    mSM.finishedSets(0);
                    mSetView.setFinished(mSM.finishedSets());
                    mSM.setState(States.WAITING);
                }
            } else if (mSM.getState() == States.WAITING && mSamples.size() < mSM.totalSets()) {
                mSM.setState(States.AFTER_THE_TONE);
            }
        }

    }

    /**
     * Records free speech for each set, at least 4000 ms and at most 15000 ms. The ring shows a
     * wave fed by the audio averager. After the minimum, a translucent checkmark and the bottom
     * continue button appear. Each saved set returns to WAITING, so the next set needs another
     * tap.
     */
    private class LegacyController extends Controller {

        /**
         * Loaded in each WAITING state and reused by setInstructionsText during recording.
         */
        private String mPleaseSay;
        private String mTapAnywhere;
        private boolean mInRestartMode = false;

        /**
         * Shared with the ring through setAudioAverager; the listener updates it inside a block
         * synchronized on it.
         */
        private final AudioAverager mAverager = new AudioAverager();

        /** Whether the ring colors have been set up */
        private boolean mHasInit = false;

        AudioBufferLooper.Listener createAudioListener(final MicrophoneDevice.AudioInfo params) {
            return new AudioBufferLooper.Listener() {

                // For example, at 16000 Hz the minimum is 64000 samples and the maximum 240000.
                private final long mMinSamples = params.sampleRate * MIN_LEGACY_RECORDING_TIME / 1000;
                private final long mMaxSamples = params.sampleRate * LEGACY_MAX / 1000;

                // A new listener is created for each recording, so these flags and the count start
                // fresh per set.
                boolean mPassedMin = false;
                boolean mPassedMax = false;
                private long mCurSamples = 0;

                @Override
                public void onUpdate(ShortBuffer audioData) {
                    if (audioData != null) {
                        mCurSamples += audioData.position();
                        synchronized (mAverager) {
                            // The position is read before flip; flip then sets the limit to that
                            // position and the position to 0, so get copies exactly the samples
                            // written.
                            short[] arr = new short[audioData.position()];
                            ((Buffer) audioData).flip();
                            audioData.get(arr);
                            mAverager.update(arr);
                        }
                        // The maximum is checked first, and each threshold fires only once. After
                        // the minimum, the else branch keeps updating the ratio, so it goes above
                        // 1; at 16000 Hz, 96000 samples give 1.5.
                        if (mCurSamples >= mMaxSamples && !mPassedMax) {
                            mPassedMax = true;
                            mSM.scheduleStateChange(States.SET_FINISHED, 1);
                        } else if (mCurSamples >= mMinSamples && !mPassedMin) {
                            mPassedMin = true;
                            mRing.setRatioFilled(1.0f);
                            mSM.scheduleStateChange(States.LEGACY_MIN_TIME_PASSED, 1);
                        } else {
                            float ratio = (float) mCurSamples / mMinSamples;
                            mRing.setRatioFilled(ratio);
                        }
                        
                    }
                }
            };
        }

        AudioBufferLooper createObserver() {
            return new AudioBufferLooper();
        }

        /**
         * getAndResetAverage clears any average left from the previous set; its result is not
         * used.
         */
        private void startRecording() {
            mRing.startAnimation(30, true);
            mRing.setActivationState(true);
            mAverager.getAndResetAverage();
            mRing.setAudioAverager(mAverager);
            final AudioBufferLooper observer = new AudioBufferLooper();
            observer.start(false, createAudioListener(mCaptureDevice.getParams()));
            mCaptureDevice.addObserver(observer);
            mCaptureDevice.startCapture();
        }

        /**
         * Runs once per controller. The current active color is taken for the sine wave before the
         * active color is replaced with the new inactive color, black.
         */
        private void __init() {
            mHasInit = true;
            mRing.setSineColor(mRing.getActiveColor());
            mRing.setInactiveColor(Color.BLACK);
            mRing.setActiveColor(mRing.getInactiveColor());
        }

        /**
         * With 3 sets and 1 saved, the set line is formatted with 2 and 3, followed by a newline
         * and the passphrase prompt.
         */
        private void setInstructionsText() {
            if (mSM.totalSets() > 1) {
                String step = IMSR.getRString(getActivity(), "set_x_of_y", (mSamples.size() + 1), mSM.totalSets()) + "\n";
                setDisplayTextRaw(step + mPleaseSay);
            } else {
                setDisplayTextRaw(mPleaseSay);
            }
        }

        /**
         * Flow: a tap in WAITING starts RECORDING. After the minimum time comes
         * LEGACY_MIN_TIME_PASSED. A continue tap or the maximum time gives SET_FINISHED, then
         * STARTING_NEXT, which returns to WAITING, or ALL_FINISHED, which finishes at once.
         */
        @Override
        void onStateChange(States from, States to) {
            switch (to) {
                case WAITING:
                    mRing.setKeepScreenOn(false);
                    // Nothing is reset once all samples are saved.
                    if (MicrophoneFragment.this.mSamples == null || MicrophoneFragment.this.mSamples.size() < MicrophoneFragment.this.mSM.totalSets()) {
                        mRing.stopAnimation();
                        mRing.setActivationState(false);
                        if (!mHasInit) {
                            __init();
                        }
                        mRing.setDrawMode(NumericRingView.MODE_WAVE);
                        mState.isPreviewActive(true);
                        mPleaseSay = IMSR.getRString(getActivity(), "please_say_passphrase");
                        mTapAnywhere = IMSR.getRString(getActivity(), "tap_anywhere_to_begin");
                        setDisplayTextRaw(String.format("%s\n%s", mPleaseSay, mTapAnywhere));
                        mConController.setEnabled(false);
                        mConController.setToRestart(getActivity());
                        // Reset the state of the capture device
                        mCaptureDevice.destroy();
                        mCaptureDevice.initialize(MicrophoneFragment.this.getActivity(), null);
                        mCaptureDevice.startPreview();
                        setToRestart();
                        // Restart mode, and with it the enabled top button, applies only once at
                        // least one sample is saved.
                        mInRestartMode = MicrophoneFragment.this.mSamples == null || MicrophoneFragment.this.mSamples.size() == 0 ? false : true;
                        setResContEnabled(mInRestartMode);
                        // The bottom continue button stays hidden until the next recording passes
                        // its minimum time.
                        mBottomConController.setVisibility(View.INVISIBLE);
                    }
                    break;
                case RECORDING:
                    mRing.setKeepScreenOn(true);
                    mInRestartMode = true;
                    MicrophoneFragment.this.setResContEnabled(true);
                    setToRestart();
                    setInstructionsText();
                    mState.isCapturing(true);
                    // Unlike the numeric controller, this counts sets even when only one is
                    // required.
                    mSM.finishedSets(mSM.finishedSets() + 1);
                    mSetView.setFinished(mSM.finishedSets());
                    startRecording();
                    break;
                case SET_FINISHED:
                    // As in the numeric controller, this is the index the file from this recording
                    // takes after stop.
                    final int fileIndex = mCaptureDevice.getCapturedFileCount();
                    mCaptureDevice.stop();
                    mCaptureDevice.waitForRecordingToFinish();
                    mState.isCapturing(false);
                    final CapturedFile file = mCaptureDevice.getCapturedFiles().get(fileIndex);
                    // Clear the device's captured file list
                    mCaptureDevice.getCapturedFiles().clear();
                    mSamples.add(file);
                    if (mSamples.size() >= mSM.totalSets()) {
                        mSM.setState(States.ALL_FINISHED);
                    } else {
                        mSM.setState(States.STARTING_NEXT);
                    }


                    break;
                case ALL_FINISHED:
                    // No checkmark delay here; samples are reported straight away.
                    finishCapture();
                    break;
                case STARTING_NEXT:
                    // Don't let the state get out of sync - just cancel everything
                    mSM.cancelAllScheduledChanges();
                    // Saved samples are kept; returning to WAITING resets the device and waits for
                    // the next tap.
                    mSM.setState(States.WAITING);
                    break;
                case LEGACY_MIN_TIME_PASSED:
                    // With restart mode off, the top button now ends the set with what was
                    // recorded instead of discarding all sets.
                    mInRestartMode = false;
                    mBottomConController.setToContinue(getActivity());
                    mBottomConController.setVisibility(View.VISIBLE);
                    setCheckmark(true);
                    break;
            }
        }


        /**
         * Exit cancels. The top button restarts all sets in restart mode and otherwise ends the
         * current set. Any other view starts recording while WAITING. The bottom button ends the
         * set with what was recorded.
         */
        @Override
        void onClick(View v) {
            if (mExitImage.equals(v)) {
                cancel(null);
            } else if (mConController.isClickedView(v)) {
                if (mInRestartMode) {
                    // Scheduling is off while the device stops, so a late buffer cannot queue a
                    // change after the queue was cleared.
                    mSM.enableScheduling(false);
                    mSM.cancelAllScheduledChanges();
                    mCaptureDevice.stop();
                    mSamples.clear();
                    mSM.finishedSets(0);
                    mSetView.setFinished(mSM.finishedSets());
                    mSM.enableScheduling(true);
                    mSM.setState(States.WAITING);
                } else {
                    // Finish the current set with the recording so far
                    mSM.setState(States.SET_FINISHED);
                }
            } else if (mSM.getState() == States.WAITING) {
                mSM.setState(States.RECORDING);
            } else if (mBottomConController.isClickedView(v)) {
                mSM.setState(States.SET_FINISHED);
            }
        }

    }

    /**
     * Controller with its own generic state, changed on the UI thread.
     */
    abstract class NextController<S> {
        /**
         * Holds the controller state.
         */
        private S mControllerState;

        /**
         * Gets the controller state.
         * @return The current state.
         */
        public S getState() {
            // Null until the first setState.
            return mControllerState;
        }
        public abstract void onClick(View v);
        protected abstract void onStateChange(S controllerState);
        public abstract void stopPreview();
        public abstract void startPreview();
        public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

        /**
         * Set the state, but always in the UI thread.
         * @param newState The new state.
         */
        public void setState(final S newState) {
            // runOnUiThread runs at once when called on the UI thread and otherwise posts the
            // change to it.
            MicrophoneFragment.this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Compares references, so setting the current state again does not call
                    // onStateChange.
                    if (newState != getState()) {
                        mControllerState = newState;
                        onStateChange(mControllerState);
                    }
                }
            });
        }

    }

    /**
     * Capture states.
     */
    enum States {
        /**
         * AFTER_THE_TONE, READY_QUESTION, BEGIN and BEEP are set only by the numeric controller,
         * and LEGACY_MIN_TIME_PASSED only by the legacy one.
         */
        WAITING, AFTER_THE_TONE, READY_QUESTION, BEGIN, BEEP,
        RECORDING, SET_FINISHED, ALL_FINISHED, STARTING_NEXT,
        LEGACY_MIN_TIME_PASSED
    }
}
