/*
 * Runs a camera face-capture screen: it inflates the preview layout, starts a FaceCaptureDevice on
 * the SurfaceView once camera permission and a surface are both present, and moves through a small
 * integer state machine whose UI changes are posted to the UI thread. A FaceBufferLooper feeds
 * each detected face, or null, to onFaceUpdate. That method tracks how long a face stays centered
 * and how long none is seen, and these times either drive the auto-capture controllers or cancel
 * the capture. When a picture is taken, the last captured file becomes a CaptureSample for the
 * CaptureListener, after a liveness toast when blink liveness is on. Flags in PreviewStateManager,
 * shared by all these paths, keep preview start and finish from running twice.
 */
package com.syraren.ims.capture.preview;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.face.Face;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.syraren.ims.IMSR;
import com.syraren.ims.IWSException;
import com.syraren.ims.R;
import com.syraren.ims.api.IMSJSResponse;
import com.syraren.ims.api.SDKErrorCodeException;
import com.syraren.ims.capture.CaptureAlgorithm;
import com.syraren.ims.capture.CaptureListener;
import com.syraren.ims.capture.CaptureSample;
import com.syraren.ims.capture.CaptureTypes;
import com.syraren.ims.capture.device.CapturedFile;
import com.syraren.ims.capture.device.FaceCaptureDevice;
import com.syraren.ims.capture.preview.face.BlinkAutoCaptureController;
import com.syraren.ims.capture.preview.face.FaceBufferLooper;
import com.syraren.ims.capture.preview.face.FaceUtil;
import com.syraren.ims.capture.preview.face.GoodEnoughFaceAutoController;
import com.syraren.ims.capture.preview.face.ListAutoCaptureController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the exit button, face outline and continue/restart button. Exit
 * clicks cancel; other clicks go to whichever per-state listener is installed. It is also the
 * surface callback that decides when the preview may start.
 */
public class FaceCaptureFragment extends CapturePreview implements SurfaceHolder.Callback, View.OnClickListener
{
    public static final long NS_PER_MS = 1000000;
    public static final long MS_PER_S = 1000;
    /**
     * Nanoseconds (15 s) without a detected face before checkTimeWithoutFace cancels. Compared
     * against differences of System.nanoTime values.
     */
    public static final long MAX_FACELESS_TIME = 15000000000L;
    /**
     * Nanoseconds (1.5 s) of accumulated centered time that mFaceTimeController must exceed before
     * it allows auto-capture.
     */
    public static final long MIN_CENTERED_FACE_TIME = 1500000000L;
    /**
     * Created with the fragment and set to null in onFinished, which is why several methods
     * null-check it before use.
     */
    private FaceCaptureDevice mCaptureDevice = new FaceCaptureDevice();
    private View mExitButton;
    private FaceOutlineView mFaceOutline;
    private SurfaceView mSurfaceView;
    private ContinueButtonController mConController;
    private View mToast = null;
    private CameraRectView mRectView;
    /**
     * Shared lifecycle flags (creating, created, surface available, requested, starting, active,
     * capturing, finishing) that guard start, stop and finish against repeats. onFinished replaces
     * it with a new instance.
     */
    private PreviewStateManager mState = new PreviewStateManager();
    /**
     * Holds one of the CAPTURE_STATE_* values. It normally changes through setCaptureState;
     * onCreateView resets it directly without running any state's UI setup.
     */
    private int mCaptureState = CAPTURE_STATE_PRE_PREVIEW;
    /**
     * Per-state click handler set by setCaptureState. Each handler nulls this field before acting,
     * so each installed handler reacts to at most one click.
     */
    private View.OnClickListener mStateClickListener = null;
    private FaceBufferLooper mFaceLooper = null;
    /**
     * Nanotime of the last detected face, or -1 when no faceless timeout should run.
     */
    private long mLastSeenFace = -1;
    /**
     * Accumulated centered time in nanoseconds. Entering the centered or uncentered state sets it
     * to 0, and updateCenteredFaceTime sets it to -1 when decay runs out.
     */
    private long mTimeWithCenteredFace = -1;
    /**
     * Nanotime of the previous face update, or -1 before the first, used to compute each update's
     * delta.
     */
    private long mLastFaceUpdate = -1;
    private TextView mTapAnywhere;
    private TextView mTopPromptText;
    private TextView mBottomPromptText;
    private TextView mBlinkTop;
    private TextView mBlinkBottom;
    private TextView mUnderneathText;
    private LivenessController mLivenessController = null;
    private boolean mLivenessEnabled = false;
    /**
     * Set while the liveness toast is showing. It makes startPreview refuse to restart, and it
     * makes stopPreview deliver the result itself.
     */
    private boolean mIsFinishingWithLiveness= false;
    private LivenessToastRunnable mToastRunnable = null;
    /**
     * True when isVerify was false; the view only looks up the continue/restart text in this mode,
     * and photos are only taken by tapping the outline in this mode.
     */
    private boolean mIsEnroll = false;
    /**
     * Set after onCaptureComplete, so that stopPreview's liveness branch does not deliver a second
     * result.
     */
    private boolean mHasCalledListener = false;

    /**
     * Hooks the fragment calls on state transitions, on preview start and stop, and on every face
     * update; the non-abstract hooks do nothing by default.
     */
    private abstract class LivenessController
    {
        /**
         * Called synchronously from setCaptureState before mCaptureState changes, unlike
         * onStateChange, which runs inside the posted UI runnable after that state's UI setup.
         */
        public void onPreStateChange(int curState, int newState)
        {

        }
        public void onStateChange(int state)
        {

        }
        public abstract void startPreview();
        public abstract void stopPreview();
        /**
         * Receives every looper update, including null faces, before the centering logic;
         * updateDelta is in nanoseconds.
         */
        public void onFaceUpdate(Face face, long updateDelta)
        {

        }
    }

    /**
     * A two-phase runnable. The first run fades in the toast and re-posts itself; the second run
     * returns the captured file. Both phases lock on the runnable itself, as cancel does, so a
     * cancel either lands before a phase, which then does nothing, or waits for it to finish.
     */
    private class LivenessToastRunnable implements Runnable
    {
        private static final int FADE_IN_MILLIS = 250;
        /**
         * Delay in milliseconds between the fade-in run and the finishing run, which leaves the
         * toast fully visible for about 1.5 s after its 250 ms fade.
         */
        private static final int TOTAL_TIME_MILLIES = 1750;
        private boolean mHasShownAnimation = false;
        private boolean mCanceled = false;

        public void cancel()
        {
            synchronized (this)
            {
                mCanceled = true;
            }
        }

        @Override
        public void run()
        {
            synchronized (this)
            {
                if (!mCanceled)
                {
                    if (!mHasShownAnimation)
                    {
                        // Hides the blink prompts so that the toast replaces them.
                        mBlinkTop.setVisibility(View.GONE);
                        mBlinkBottom.setVisibility(View.GONE);
                        mToast.setVisibility(View.VISIBLE);
                        // Alpha is reset to 1 because onCreateView and internalStartPreview leave
                        // it at 0; the AlphaAnimation then supplies the 0-to-1 fade over 250 ms.
                        mToast.setAlpha(1.0f);
                        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                        animation.setInterpolator(new LinearInterpolator());
                        animation.setDuration(FADE_IN_MILLIS);
                        animation.initialize(mToast.getWidth(), mToast.getHeight(), mRectView.getWidth(),
                            mToast.getHeight());
                        mToast.startAnimation(animation);
                        // Invalidates the parent so the animating toast is redrawn.
                        if (mToast.getParent() instanceof View)
                        {
                            ((View) mToast.getParent()).invalidate();
                        }
                        mHasShownAnimation = true;
                        // Re-posts this same instance; with mHasShownAnimation now true, the next
                        // run takes the finishing branch.
                        mSurfaceView.postDelayed(this, TOTAL_TIME_MILLIES);
                    }
                    else
                    {
                        returnLastFileAndFinish();
                        // Marks the runnable done, so any further run of it does nothing.
                        mCanceled = true;
                    }
                }
            }

        }

    }

    /**
     * Blink liveness. Entering the centered state installs the blink detector with
     * GoodEnoughFaceAutoController as the auto-capture list. While centered without a blink,
     * elapsed time accumulates: after 5 s the "blink slowly" prompt appears, and after 15 s the
     * capture is cancelled.
     */
    private class BlinkLivenessController extends LivenessController
    {
        private static final long TIME_UNTIL_NO_BLINK_FAILURE = 15000000000L;
        private static final long TIME_UNTIL_BLINK_SLOWLY_PROMPT = 5000000000L;
        private final BlinkAutoCaptureController mBlinkController = new BlinkAutoCaptureController();
        /**
         * Nanoseconds centered without a blink. It is zeroed when a blink is seen, when the face
         * leaves center, and when the preview stops.
         */
        private long mTimeWithoutBlink = 0;
        private boolean mSeenBlink = false;

        @Override
        public void onPreStateChange(int curState, int newState)
        {
            // Calls clear on the blink detector on each transition into the centered state, before
            // the UI-thread onStateChange installs it on the device.
            if (newState == CAPTURE_STATE_CENTERED_FACE)
            {
                mBlinkController.clear();
            }
        }

        public void onStateChange(int state)
        {
            switch (state)
            {
                case CAPTURE_STATE_WAIT_FOR_TAP:
                {
                    hideBlinkPrompts();
                    break;
                }
                // Leaving center zeroes the timing, so both the 5 s and 15 s windows restart from
                // the next centering.
                case CAPTURE_STATE_UNCENTERED_FACE:
                {
                    hideBlinkPrompts();
                    mSeenBlink = false;
                    mTimeWithoutBlink = 0;
                    break;
                }
                case CAPTURE_STATE_CENTERED_FACE:
                {
                    promptForBlink();
                    // Replaces any controller on the device. The liveness branch of
                    // setCaptureState's centered case installs none, so this list is the one that
                    // can trigger capture.
                    mCaptureDevice.setAutoCaptureController(new ListAutoCaptureController().add(mBlinkController).add(new GoodEnoughFaceAutoController()));
                    break;
                }
            }
        }

        @Override
        public void startPreview()
        {
        }

        @Override
        public void stopPreview()
        {
            hideBlinkPrompts();
            mSeenBlink = false;
            mTimeWithoutBlink = 0;
        }

        public void onFaceUpdate(Face face, long updateDelta)
        {
            // Even null-face updates advance the timer, so time without any face while centered
            // counts as time without a blink.
            updateBlinkTiming(updateDelta);
        }

        private void onBlinkSeen()
        {
            Log.d("BLINK", "BLUNK");
        }

        private void onBlinkLost()
        {
            Log.d("BLINK", "UNBLUNK");
        }

        /**
         * Hides the other prompt texts and shows the blink header plus the blink instruction
         * underneath.
         */
        private void promptForBlink()
        {
            mBlinkBottom.setVisibility(View.GONE);
            mBlinkTop.setVisibility(View.VISIBLE);
            mBottomPromptText.setVisibility(View.INVISIBLE);
            mTopPromptText.setVisibility(View.INVISIBLE);
            mUnderneathText.setText(R.string.gmi_blink_eyes);
            mUnderneathText.setVisibility(View.VISIBLE);
        }

        private void hideBlinkPrompts()
        {
            mBlinkTop.setVisibility(View.GONE);
            mBlinkBottom.setVisibility(View.GONE);
        }

        private void onShowBlinkSlowly()
        {
            // The views are changed through runOnUiThread, which runs the block at once when
            // already on the UI thread and otherwise posts it.
            getActivity().runOnUiThread(new Runnable()
            {
                @SuppressWarnings("synthetic-access")
                @Override
                public void run()
                {
                    mBlinkBottom.setVisibility(View.VISIBLE);
                    mBlinkTop.setVisibility(View.VISIBLE);
                }
            });
        }

        private void onNoBlinkFailure()
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Cancels through the fragment's cancel path with a blink-timeout error code.
                    cancel(new SDKErrorCodeException(new IMSJSResponse("cancelled", "gmi.client.cancelled", "sdk.blink_timed_out")));
                }
            });
        }

        /**
         * Counts time only while centered and while the detector is not clearing. A seen blink
         * zeroes the count, and losing the blink afterwards restarts counting from 0. Each
         * threshold compares old and new totals, so it fires once per window. Example: old
         * 4,990,000,000 plus a 33,000,000 delta gives 5,023,000,000, so the prompt shows; on the
         * next update old is already ≥ 5e9, so it does not fire again. Failure is tested first, so
         * a delta crossing both limits fires only failure.
         */
        private void updateBlinkTiming(long delta)
        {
            if (mCaptureState == CAPTURE_STATE_CENTERED_FACE && !mBlinkController.isClearing())
            {
                if (mBlinkController.seenBlink())
                {
                    if (!mSeenBlink)
                    {
                        mSeenBlink = true;
                        mTimeWithoutBlink = 0;
                        onBlinkSeen();
                    }
                }
                else if (mSeenBlink)
                {
                    mSeenBlink = false;
                    onBlinkLost();
                }
                else
                {
                    final long oldTime = mTimeWithoutBlink;
                    mTimeWithoutBlink += delta;
                    Log.d("BLINK", mBlinkController.toString());
                    if (mTimeWithoutBlink >= TIME_UNTIL_NO_BLINK_FAILURE && oldTime < TIME_UNTIL_NO_BLINK_FAILURE)
                    {
                        onNoBlinkFailure();
                    }
                    else if (mTimeWithoutBlink >= TIME_UNTIL_BLINK_SLOWLY_PROMPT && oldTime < TIME_UNTIL_BLINK_SLOWLY_PROMPT)
                    {
                        onShowBlinkSlowly();
                    }
                }
            }
        }
    }

    /**
     * Values of mCaptureState; setCaptureState acts only when the value actually changes.
     */
    private static final int CAPTURE_STATE_PRE_PREVIEW = 0;
    private static final int CAPTURE_STATE_WAIT_FOR_TAP = 1;
    private static final int CAPTURE_STATE_PRE_CAPTURE = 2;
    private static final int CAPTURE_STATE_NO_FACE = 3;
    private static final int CAPTURE_STATE_UNCENTERED_FACE = 4;
    private static final int CAPTURE_STATE_CENTERED_FACE = 5;

    /**
     * Auto-capture gate used when liveness is off. It allows capture once more than 1.5 s of
     * centered time has built up; for example, 46 updates of 33 ms give 1.518e9 ns.
     */
    private FaceCaptureDevice.AutoCaptureController mFaceTimeController = new FaceCaptureDevice.AutoCaptureController()
    {
        @Override
        public boolean shouldAutoCapture()
        {
            return mTimeWithCenteredFace > MIN_CENTERED_FACE_TIME;
        }

        @Override
        public void onFaceUpdate(Detector.Detections<Face> detections, Face face)
        {
        }
    };
    /**
     * Resets the lifecycle flags and capture state, inflates the layout by resource name through
     * IMSR, and wires click and surface callbacks. isCreatingView brackets the work, and
     * isViewCreated is set only at the end, so startPreview cannot start the camera on a
     * half-built view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);
        mState.clear();
        mState.isCreatingView(true);
        mCaptureState = CAPTURE_STATE_PRE_PREVIEW;
        View ret = inflater.inflate(IMSR.getRLayout(getActivity(), "camera_fragment_verify"), container, false);
        mSurfaceView = (SurfaceView) ret.findViewById(IMSR.getRID(getActivity(), "preview"));
        // The surface callback is what later marks the surface available and retries a requested
        // preview.
        mSurfaceView.getHolder().addCallback(this);
        mFaceOutline = (FaceOutlineView) ret.findViewById(IMSR.getRID(getActivity(), "template_view"));
        mFaceOutline.setOnClickListener(this);
        mRectView = findTypedView(ret, "rect_view");
        // Clears the skip-draw flag, so the rect view's own drawing of the face rectangle is
        // performed.
        mRectView.setWillNotDraw(false);
        mExitButton = findView(ret, "exit_button");
        mExitButton.setOnClickListener(this);
        ImageView contRestartButton = findTypedView(ret, "continue_restart_button");
        this.mTapAnywhere = findTypedView(ret, "tap_anywhere_textview");
        this.mTopPromptText = findTypedView(ret, "top_prompt_text");
        // The continue/restart text is only looked up in enroll mode, so mIsEnroll must already be
        // set by setParameters; in verify mode the controller receives null text.
        TextView cont_text = null;
        if (mIsEnroll)
        {
            cont_text = findTypedView(ret, "cont_restart_text");
        }
        this.mBottomPromptText = findTypedView(ret, "bottom_prompt_text");
        this.mBlinkTop = findTypedView(ret, R.id.blink_textview);
        this.mBlinkBottom = findTypedView(ret, R.id.slowly_textview);
        this.mUnderneathText = findTypedView(ret, R.id.underneath_text);
        // The blink and underneath views are null-checked here because the layout may not contain
        // them.
        if (mBlinkBottom != null)
        {
            mBlinkBottom.setVisibility(View.GONE);
        }
        if (mBlinkTop != null)
        {
            mBlinkTop.setVisibility(View.GONE);
        }
        if (this.mUnderneathText != null)
        {
            mUnderneathText.setVisibility(View.INVISIBLE);
        }
        mToast = findTypedView(ret, "toast");
        // The toast starts transparent and hidden; only LivenessToastRunnable reveals it.
        mToast.setAlpha(0.0f);
        mToast.setVisibility(View.INVISIBLE);

        // The outline blocks taps until a state enables them.
        mFaceOutline.setBlocking(true);
        // Keep the continue/restart button (and its text) above the other views
        contRestartButton.bringToFront();
        if (cont_text != null)
        {
            cont_text.bringToFront();
        }
        // The button starts disabled in restart mode; the pre-capture state enables it.
        mConController = new ContinueButtonController(contRestartButton, cont_text);
        mConController.setOnClickListener(this);
        mConController.setEnabled(false);
        mConController.setToRestart(getActivity());

        mState.isCreatingView(false);
        mState.isViewCreated(true);
        return ret;
    } 
    
    /**
     * Only a successful result restarts the preview; a refusal leaves the screen in the
     * pre-preview state.
     */
    @Override
    public void onPermissionsResult(boolean success, boolean autoFailed)
    {
        if (success)
        {
            startPreview();
        }
    }
    
    /**
     * Returns true only when checkAndRequestPermissions reports ALL_PERMISSIONS_GRANTED for the
     * camera. Otherwise startPreview stops there, and a later successful onPermissionsResult calls
     * startPreview again.
     */
    private boolean checkPermissions()
    {
        boolean allGranted = false;
        {
            int permission = checkAndRequestPermissions(new String[] {    "android.permission.CAMERA"    }, 
                    new String[] {    IMSR.getRString(getActivity(), "camera_permissions_request")    }, true);

            allGranted = permission == ALL_PERMISSIONS_GRANTED;
        }
        return allGranted;

    }

    /**
     * Does nothing while finishing, already active or starting, or showing the liveness toast.
     * Without a surface, it records a request that surfaceChanged honours later. With a surface,
     * it starts only when visible, with a device and a created view.
     */
    @Override
    public void startPreview()
    {
        if (!mState.isFinishing() && !mState.isPreviewActive() && !mState.isPreviewStarting() && !mIsFinishingWithLiveness)
        {
            // Clears any per-state click listener before the permission check, so stale taps do
            // nothing while waiting.
            setCaptureState(CAPTURE_STATE_PRE_PREVIEW);
            if (checkPermissions())
            {
                if (!mState.isSurfaceAvailable())
                {
                    mState.isPreviewRequested(true);
                }
                else if (isVisible() && mCaptureDevice != null)
                {
                    if (mState.isViewCreated())
                    {
                        internalStartPreview();
                    }
                }
            }
        }
    }

    /**
     * A no-op unless the view's layout params support margins.
     */
    public static void setMargins(View v, int l, int t, int r, int b)
    {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
        {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * Returns null for a null view or for params without margins, so callers must check the
     * result.
     */
    public static ViewGroup.MarginLayoutParams getMarginLayoutParams(View v)
    {
        ViewGroup.MarginLayoutParams ret = null;
        if (v != null)
        {
            if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
            {
                ret = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            }
        }
        return ret;
    }
    
    /**
     * Bottom padding equals the outline view's bottom minus the outline centre, plus a tenth of
     * the face outline height. For example, bottom 1600, centre 800 and face height 600 give 800 +
     * 60 = 860 px. If the underneath text's top is at or above the face outline bottom, the
     * difference (zero or negative) is added to its bottom margin. For example, top 900 and face
     * bottom 950 subtract 50.
     */
    private void setTapAnywherePadding()
    {
        Point center = mFaceOutline.getCenter();

        Rect bounds = mFaceOutline.getViewBounds();
        Rect faceBounds = mFaceOutline.getFaceOutlineBounds();
        int padding = (bounds.bottom - center.y) + (faceBounds.height() / 10);
        mTapAnywhere.setPadding(0, 0, 0, padding);
        int top = mUnderneathText.getTop();
        if (top <= faceBounds.bottom)
        {
            final int diff = top - faceBounds.bottom;
            final ViewGroup.MarginLayoutParams params = getMarginLayoutParams(mUnderneathText); 
            if (params != null)
            {
                params.bottomMargin += diff;
                mUnderneathText.setLayoutParams(params);
            }
        }
    }

    /**
     * Configures and starts the device. On success it enters WAIT_FOR_TAP, whose UI branch clears
     * isPreviewStarting and marks the preview active.
     */
    private void internalStartPreview()
    {
        // Setting starting first makes any concurrent startPreview return early.
        mState.isPreviewStarting(true);
        mState.isPreviewRequested(false);

        if (this.mToast != null)
        {
            this.mToast.setAlpha(0.0f);
            mToast.setVisibility(View.INVISIBLE);
        }
        this.mFaceOutline.setBlocking(true);

        setTapAnywherePadding();

        // The surface view's current pixel size becomes the device's preview_size.
        Size screenSize = new Size(this.mSurfaceView.getWidth(), this.mSurfaceView.getHeight());
        try
        {
            final JSONObject config = new JSONObject();
            config.put("should_auto_capture", true);
            config.put("preview_size", new JSONArray().put(screenSize.getWidth()).put(screenSize.getHeight()));
            config.put("should_rotate_picture", true);
            config.put("compress_format", "png");
            config.put("scale_image", true);
            this.mCaptureDevice.initialize(getActivity(), config.toString());
            this.mCaptureDevice.setSurfaceView(mSurfaceView);
            // No auto-capture until a face is centered; setCaptureState or the liveness controller
            // installs a controller then.
            this.mCaptureDevice.setAutoCaptureController(null);
            this.mCaptureDevice.setPictureListener(new FaceCaptureDevice.PictureListener()
            {
                @Override
                public void onPictureTaken()
                {
                    // An auto-captured picture returns at once without liveness; with liveness the
                    // toast is shown first, and the file is returned afterwards.
                    if (!mLivenessEnabled)
                    {
                        returnLastFileAndFinish();
                    }
                    else
                    {
                        showLivenessDetectedAndFinish();
                    }
                }
            });
            try
            {
                this.mCaptureDevice.startPreview();
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
                mState.clear();
                mState.isFinishing(true);
                final CaptureListener lis = getCaptureListener();
                if (lis != null)
                {
                    lis.onCaptureCancelled(e);
                }
                return;
            }
            if (mLivenessController != null)
            {
                mLivenessController.startPreview();
            }
            this.setCaptureState(CAPTURE_STATE_WAIT_FOR_TAP);
        }
        catch (JSONException e)
        {

            e.printStackTrace();
        }
    }

    /**
     * Sets the flag before posting, so startPreview is refused for the rest of the toast. The
     * runnable is created on the UI thread and run once directly for its fade-in phase.
     */
    private void showLivenessDetectedAndFinish()
    {
        mIsFinishingWithLiveness = true;
        getActivity().runOnUiThread(new Runnable()
            {
                @SuppressWarnings("synthetic-access")
                @Override
                public void run()
                {
                    mToastRunnable = new LivenessToastRunnable();
                    mToastRunnable.run();
                }
            });
    }

    @Override
    public void stopPreview()
    {
        // While the liveness toast is pending, the toast is cancelled. If no result has been
        // delivered and nothing is finishing yet, the file is delivered here, so stopping early
        // still returns the captured picture.
        if (mIsFinishingWithLiveness)
        {
            if (mToastRunnable != null)
            {
                mToastRunnable.cancel();
            }
            if (!mState.isFinishing() && !mHasCalledListener)
            {
                mState.isFinishing(true);
                returnLastFileAndFinish();
            }
        }
        // Teardown runs for a finishing, active or starting preview. It stops the looper, destroys
        // the device, clears the face rectangle, and resets the prompt text.
        if (mState.isFinishing() || mState.isPreviewActive() || mState.isPreviewStarting())
        {
            stopFaceDetection();
            this.mCaptureDevice.destroy();
            this.mRectView.setRect(null);
            mState.isPreviewActive(false);
            mState.isPreviewRequested(false);
            this.mBottomPromptText.setText(R.string.center_face_in_guide);
            if (mLivenessController != null)
            {
                mLivenessController.stopPreview();
            }
        }
    }

    /**
     * Replaces the state manager with a new one marked finishing, destroys the device and releases
     * it, and drops liveness. From then on mCaptureDevice is null for every method that checks it.
     */
    @Override
    public void onFinished()
    {
        mState = new PreviewStateManager();
        mState.isFinishing(true);
        if (mCaptureDevice != null)
        {
            mCaptureDevice.destroy();
        }
        mCaptureDevice = null;
        mLivenessController = null;
        mLivenessEnabled = false;
    }

    /**
     * Only a real change does anything. The pre-change hook runs on the caller's thread. The UI
     * work is posted and reads mCaptureState when it runs, so if two changes happen before it
     * runs, both posted blocks apply the newer state.
     */
    void setCaptureState(final int newState)
    {
        if (newState != mCaptureState)
        {
            if (mLivenessController != null)
            {
                mLivenessController.onPreStateChange(mCaptureState, newState);
            }
            mCaptureState = newState;
            getActivity().runOnUiThread(new Runnable()
            {
                @SuppressWarnings("boxing")
                @Override
                public void run()
                {
                    switch (mCaptureState)
                    {
                        case CAPTURE_STATE_PRE_PREVIEW:
                            FaceCaptureFragment.this.mStateClickListener = null;
                        break;
                        // Pre-capture: face detection runs and taps are enabled. A
                        // continue/restart click restarts the preview. Any other forwarded click
                        // takes a photo only in enroll mode without liveness, and only when
                        // nothing is finishing or capturing.
                        case CAPTURE_STATE_PRE_CAPTURE:
                        {
                            mFaceOutline.setSrc(R.drawable.face_template_base);
                            FaceCaptureFragment.this.mStateClickListener = new View.OnClickListener()
                            {

                                @Override
                                public void onClick(View v)
                                {
                                    mStateClickListener = null;
                                    if (mConController.isClickedView(v))
                                    {
                                        FaceCaptureFragment.this.stopPreview();
                                        FaceCaptureFragment.this.startPreview();
                                    }
                                    else
                                    {
                                        // Checked under the state lock; takePhotoAndFinish sets
                                        // finishing at once, so a second tap fails this test.
                                        synchronized (mState)
                                        {
                                            {
                                                if (!mState.isFinishing() && !mState.isCapturing() && !mLivenessEnabled && mIsEnroll)
                                                {
                                                    takePhotoAndFinish();
                                                }
                                            }
                                        }
                                    }
                                }

                            };
                            mFaceOutline.setBlocking(false);
                            mConController.setEnabled(true);
                            mConController.setToRestart(getActivity());

                            startFaceDetection();
                            mRectView.setVisibility(View.VISIBLE);
                            mTapAnywhere.setVisibility(View.INVISIBLE);

                            break;
                        }
                        // The preview is now running, so starting becomes active. Enroll mode
                        // waits for a tap before pre-capture; verify mode moves straight to
                        // pre-capture through a nested setCaptureState.
                        case CAPTURE_STATE_WAIT_FOR_TAP:
                        {
                            mState.isPreviewStarting(false);
                            mState.isPreviewActive(true);

                            if (mIsEnroll)
                            {
                                mStateClickListener = new View.OnClickListener()
                                {

                                    @Override
                                    public void onClick(View v)
                                    {
                                        mStateClickListener = null;

                                        setCaptureState(CAPTURE_STATE_PRE_CAPTURE);
                                        // Logs the device's preview size for debugging.
                                        Log.d("PREVIEW", String.format("PREVIEW IS %dX%d", mCaptureDevice.getPreviewSize().getWidth(), mCaptureDevice.getPreviewSize().getHeight()));

                                    }
                                };
                                mFaceOutline.setBlocking(true);
                                mConController.setEnabled(false);
                                mConController.setToRestart(getActivity());
                                mFaceOutline.setSrc(R.drawable.face_template_base);
                                mRectView.setRect(null);
                                mRectView.setVisibility(View.INVISIBLE);

                                mTapAnywhere.setVisibility(View.VISIBLE);
                                mTopPromptText.setVisibility(View.GONE);
                                mBottomPromptText.setText(R.string.center_face_in_guide);
                                mBottomPromptText.setVisibility(View.INVISIBLE);
                                mUnderneathText.setVisibility(View.VISIBLE);
                                mUnderneathText.setText(R.string.gmi_align_face);
                            }
                            else
                            {
                                mStateClickListener = null;
                                mFaceOutline.setBlocking(false);
                                mConController.setVisibility(View.GONE);
                                mFaceOutline.setSrc(R.drawable.face_template_base);
                                mRectView.setRect(null);
                                mRectView.setVisibility(View.INVISIBLE);

                                mTapAnywhere.setVisibility(View.INVISIBLE);
                                mTopPromptText.setVisibility(View.GONE);
                                mBottomPromptText.setVisibility(View.GONE);
                                if (!mLivenessEnabled)
                                {
                                    mUnderneathText.setVisibility(View.VISIBLE);
                                    mUnderneathText.setText(R.string.gmi_align_face);
                                }
                                // This nested change posts another UI block that sets up
                                // pre-capture.
                                setCaptureState(CAPTURE_STATE_PRE_CAPTURE);
                            }
                            break;
                        }
                        // Removing the auto-capture controller means a face that drifts off center
                        // cannot trigger capture, and the centered time restarts from 0.
                        case CAPTURE_STATE_UNCENTERED_FACE:
                        {
                            mCaptureDevice.setAutoCaptureController(null);
                            mRectView.setVisibility(View.VISIBLE);
                            mTimeWithCenteredFace = 0;
                            mFaceOutline.setSrc(R.drawable.face_template_base);
                            mBottomPromptText.setVisibility(View.GONE);
                            mUnderneathText.setText(R.string.gmi_align_face);

                            if (mLivenessEnabled)
                            {
                                mUnderneathText.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case CAPTURE_STATE_CENTERED_FACE:
                        {
                            // Without liveness, capture is gated by 1.5 s of centered time
                            // together with GoodEnoughFaceAutoController. With liveness, the blink
                            // controller installed in onStateChange gates it instead.
                            if (!mLivenessEnabled)
                            {
                                mCaptureDevice.setAutoCaptureController(new ListAutoCaptureController().add(mFaceTimeController).add(new GoodEnoughFaceAutoController()));
                                if (mIsEnroll)
                                {
                                    mTopPromptText.setVisibility(View.INVISIBLE);
                                    mUnderneathText.setText(getActivity().getText(R.string.tap_to_take_picture));
                                        
                                }
                                else
                                {
                                    mUnderneathText.setText(R.string.gmi_please_stay_still);
                                }
                            }
                            else
                            {
                                mUnderneathText.setText(R.string.gmi_blink_eyes);
                            }
                            mRectView.setRect(null);
                            mRectView.setVisibility(View.INVISIBLE);

                            // Zeroed on entry, so each new centering starts its own 1.5 s count.
                            mTimeWithCenteredFace = 0;
                            mFaceOutline.setSrc(R.drawable.face_template_green_one);
                            break;
                        }
                    }
                    // The liveness hook runs after the state's own UI work, so its prompt and
                    // controller changes win.
                    if (mLivenessController != null)
                    {
                        mLivenessController.onStateChange(mCaptureState);
                    }
                }
            });
        }

    }

    /**
     * Stops any existing looper first, so only one observes the device. The faceless timeout
     * starts counting from now.
     */
    private void startFaceDetection()
    {
        this.stopFaceDetection();
        this.mFaceLooper = new FaceBufferLooper();
        this.mLastSeenFace = System.nanoTime();
        this.mCaptureDevice.addObserver(this.mFaceLooper);
        this.mFaceLooper.start(false, new FaceBufferLooper.Listener()
        {
            @Override
            public void onUpdate(Face face, FaceBufferLooper thisLooper)
            {
                onFaceUpdate(face);
            }
        });
    }

    private void stopFaceDetection()
    {
        if (this.mFaceLooper != null)
        {
            this.mFaceLooper.stop(false);
            // The device is null-checked because onFinished may already have released it.
            if (this.mCaptureDevice != null)
            {
                this.mCaptureDevice.removeObserver(this.mFaceLooper);
            }
            this.mFaceLooper = null;
        }
    }

    /**
     * Returns null when there is no device, no face or no face position. Otherwise FaceUtil maps
     * the face from preview coordinates to surface-view pixels.
     */
    private RectF getFaceInScreenCoordinates(Face face)
    {
        RectF ret = null;
        FaceCaptureDevice faceCam = this.mCaptureDevice;
        Size screenSize = new Size(this.mSurfaceView.getWidth(), this.mSurfaceView.getHeight());
        if (faceCam != null && face != null && face.getPosition() != null)
        {

            Size sz = faceCam.getPreviewSize();
            ret = FaceUtil.getFaceInScreenCoordinates(sz, screenSize, face);
        }
        return ret;
    }

    private void checkTimeWithoutFace()
    {
        // -1 means detection has not started yet or has already timed out, so no timeout applies.
        if (mLastSeenFace != -1 && (System.nanoTime() - mLastSeenFace) > MAX_FACELESS_TIME)
        {
            // Reset before cancelling, so the timeout fires once until a face is seen again or
            // detection restarts.
            mLastSeenFace = -1;
            cancel(new IWSException("cancelled", new String[]
            {
                    "gmi.client.cancelled", "sdk.face_timed_out"
            }));
        }
    }

    /**
     * Returns null for a null, unreadable or empty file, or on an I/O error. Otherwise the buffer
     * is sized from the file length, and the stream is closed in every case.
     */
    private byte[] fileToBytes(File f)
    {
        byte[] ret = null;
        FileInputStream is = null;
        if (f != null && f.canRead())
        {
            byte[] buffer = new byte[(int) f.length()];
            if (buffer.length != 0)
            {
                try
                {
                    is = new FileInputStream(f);
                    is.read(buffer);
                    ret = buffer;
                }
                catch (FileNotFoundException e)
                {
                    ret = null;
                }
                catch (IOException e)
                {
                    ret = null;
                }
                finally
                {
                    if (is != null)
                    {
                        try
                        {
                            is.close();
                        }
                        catch (IOException e)
                        {
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Runs on the UI thread. It takes and removes the newest captured file, wraps it as a face
     * CaptureSample with its media type, empty metadata and bytes, stops the preview, then hands
     * the sample to the listener. Finishing is set first: the stopPreview call below then always
     * tears down and never re-enters here through its liveness branch.
     */
    private void returnLastFileAndFinish()
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mState.isFinishing(true);
                Vector<CapturedFile> files = mCaptureDevice.getCapturedFiles();
                if (files != null && files.size() != 0)
                {
                    CapturedFile file = files.lastElement();
                    // Removing the file means a repeated call delivers the next older file, or
                    // nothing.
                    files.remove(files.size() - 1);
                    if (file != null)
                    {
                        final CaptureSample sample = new CaptureSample();
                        final CaptureAlgorithm type = CaptureAlgorithm.get("face");
                        sample.mBioType = type.getBioType();
                        sample.mContentType = file.getMediaType();
                        sample.mMetadata = new JsonObject();
                        sample.mContent = fileToBytes(file);
                        CaptureListener listener = getCaptureListener();
                        if (listener != null)
                        {
                            final List<CaptureSample> samples = new ArrayList<CaptureSample>(1);
                            samples.add(sample);
                            // The preview is stopped before the listener runs, so the camera is
                            // released when the result arrives.
                            stopPreview();
                            listener.onCaptureComplete(samples);
                            mHasCalledListener = true;
                        }
                        else
                        {
                            stopPreview();
                        }
                    }
                }
                // Finishing is cleared whether or not a file was delivered.
                mState.isFinishing(false);
            }
        });
    }

    
    private boolean isFaceCentered(Face currentFace)
    {
        FaceCaptureDevice faceDevice = mCaptureDevice;

        if (faceDevice != null)
        {
            faceDevice.getPreviewSize();
        }
        // The mapped face rectangle, which may be null, and the surface size are passed to
        // FaceUtil, which makes the centered decision.
        RectF rect = getFaceInScreenCoordinates(currentFace);
        Size screenSize = new Size(this.mSurfaceView.getWidth(), this.mSurfaceView.getHeight());

        return FaceUtil.isFaceCentered(screenSize, rect);
    }

    /**
     * Centered updates add their delta. Uncentered updates subtract it, so a brief drift is
     * tolerated in proportion to the time already centered. Example: with 400 ms stored and 33 ms
     * updates, 12 uncentered updates leave 4 ms, and the 13th (4 ms ≤ 33 ms) sets -1 and switches
     * to uncentered.
     */
    private void updateCenteredFaceTime(long updateDelta, boolean isCentered)
    {
        if (isCentered)
        {
            mTimeWithCenteredFace += updateDelta;
        }
        else
        {
            if (mTimeWithCenteredFace <= updateDelta)
            {
                mTimeWithCenteredFace = -1;
                setCaptureState(CAPTURE_STATE_UNCENTERED_FACE);
            }
            else
            {
                mTimeWithCenteredFace -= updateDelta;
            }
        }
    }

    /**
     * Computes the nanosecond delta since the previous update (0 on the first), then gives the
     * liveness hook every update, including null faces.
     */
    void onFaceUpdate(Face currentFace)
    {


        final long curTime = System.nanoTime();
        final long updateDelta = curTime - (mLastFaceUpdate != -1 ? mLastFaceUpdate : curTime);
        mLastFaceUpdate = curTime;
        if (mLivenessController != null)
        {
            mLivenessController.onFaceUpdate(currentFace, updateDelta);
        }

        // With no face, the rectangle is cleared, the 15 s timeout is checked, and a centered
        // state only decays rather than switching at once.
        if (currentFace == null)
        {
            this.mRectView.setRect(null);
            checkTimeWithoutFace();
            if (mCaptureState == CAPTURE_STATE_CENTERED_FACE)
            {
                updateCenteredFaceTime(updateDelta, false);
            }
        }
        else
        {
            mLastSeenFace = curTime;

            // A centered face enters the centered state and adds time. An off-center face while
            // centered only decays time. Otherwise its rectangle is drawn and the state becomes
            // uncentered.
            if (isFaceCentered(currentFace))
            {

                this.mRectView.setRect(null);
                setCaptureState(CAPTURE_STATE_CENTERED_FACE);
                updateCenteredFaceTime(updateDelta, true);

            }
            else if (mCaptureState == CAPTURE_STATE_CENTERED_FACE)
            {
                updateCenteredFaceTime(updateDelta, false);
            }
            else
            {
                final Rect rounded = new Rect();
                final RectF screenFace = getFaceInScreenCoordinates(currentFace);
                if (screenFace != null)
                {
                    screenFace.round(rounded);
                    this.mRectView.setRect(rounded);
                }
                setCaptureState(CAPTURE_STATE_UNCENTERED_FACE);
            }
        }
    }

    /**
     * Finishing is set first, so repeated taps are rejected. Face detection stops, so no state
     * change happens during capture. Without a device, the flag is cleared again.
     */
    private void takePhotoAndFinish()
    {
        mState.isFinishing(true);
        final FaceCaptureDevice dev = mCaptureDevice;
        if (dev != null)
        {
            this.stopFaceDetection();
            dev.startCapture(new FaceCaptureDevice.PictureListener()
            {
                @Override
                public void onPictureTaken()
                {
                    returnLastFileAndFinish();
                }

            });
        }
        else
        {
            mState.isFinishing(false);
        }
    }

    /**
     * Either the live-face capture type or a "blink" entry in the liveness codes enables the blink
     * controller. mIsEnroll is the negation of isVerify, with false passed as its fallback, and is
     * left unchanged if the element is not a primitive.
     */
    @Override
    public void setParameters(JsonObject params)
    {
        JsonElement captureType = __getFromParameters(CapturePreviewFactory.CAPTURE_TYPE_PARAMETER_FIELD, params, null);
        if (captureType != null && captureType.isJsonPrimitive() && CaptureTypes.CAPTURE_TYPE_LIVEFACE.equals(captureType.getAsString()))
        {
            mLivenessEnabled = true;
            mLivenessController = new BlinkLivenessController();
        }
        JsonElement isVerify = __getFromParameters("isVerify", params, new JsonPrimitive(false));
        if (isVerify != null && isVerify.isJsonPrimitive())
        {
            mIsEnroll = !isVerify.getAsBoolean();
        }
        JsonElement liveCodes = __getFromParameters(CapturePreviewFactory.LIVENESS_CODES_PARAMETER_FIELD, params, new JsonArray());
        if (liveCodes != null && liveCodes.isJsonArray() && liveCodes.getAsJsonArray().contains(new JsonPrimitive("blink")))
        {
            mLivenessEnabled = true;
            mLivenessController = new BlinkLivenessController();
        }
    }

    /**
     * Stops the preview, marks finishing, destroys the device and reports the cancellation, all on
     * the UI thread. The exit button and the back key pass null as the cause.
     */
    private void cancel(final Throwable t)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                stopPreview();
                mState.isFinishing(true);
                if (mCaptureDevice != null)
                {
                    mCaptureDevice.destroy();
                }
                final CaptureListener listener = getCaptureListener();
                if (listener != null)
                {
                    listener.onCaptureCancelled(t);
                }
            }

        });
    }

    @Override
    public void onClick(View v)
    {
        // The exit button always cancels; other clicks reach only the current per-state listener,
        // if there is one.
        if (mExitButton.equals(v))
        {
            cancel(null);
        }
        else if (this.mStateClickListener != null)
        {
            mStateClickListener.onClick(v);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
    }

    /**
     * A surface counts as usable only once its size is known; a preview requested before then
     * starts here.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        mState.isSurfaceAvailable(true);
        if (mState.isPreviewRequested())
        {
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Marks the surface gone and tears down an active preview, since the camera can no longer
        // draw to it.
        mState.isSurfaceAvailable(false);
        if (mState.isPreviewActive())
        {
            stopPreview();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = false;
        // The back key is always consumed and cancels only when nothing is already finishing;
        // other keys go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            ret = true;
            if (!mState.isFinishing())
            {
                cancel(null);
            }
        }
        else
        {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
}
