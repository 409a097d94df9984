/*
 * Runs a combined face-and-voice capture screen: a camera preview with a face outline and a ring
 * view, plus a microphone recording, which ends by handing the CaptureListener a list holding the
 * voice sample and then the last captured face file, or a cancellation. setParameters picks one of
 * two state machines: NumericController when voice digits are parsed from the parameters,
 * LegacyController otherwise. The fragment forwards preview start, preview stop and clicks to that
 * controller. Each controller moves through its states with changeState and onStateChange, driven
 * by face updates from camera observers, audio buffers from microphone observers, delayed
 * TimedRunnable posts and button clicks. Callbacks from background threads hop to the UI thread
 * before they change state. Preview starts only after the surface has reported a size and both
 * camera and microphone permissions are granted.
 */
package com.syraren.ims.capture.preview;

import android.Manifest;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.face.Face;
import com.google.gson.JsonObject;
import com.syraren.ims.IMSR;
import com.syraren.ims.R;
import com.syraren.ims.api.IMSJSResponse;
import com.syraren.ims.api.SDKErrorCodeException;
import com.syraren.ims.capture.CaptureAlgorithm;
import com.syraren.ims.capture.CaptureListener;
import com.syraren.ims.capture.CaptureSample;
import com.syraren.ims.capture.device.CapturedFile;
import com.syraren.ims.capture.device.FaceCaptureDevice;
import com.syraren.ims.capture.device.MicrophoneDevice;
import com.syraren.ims.capture.preview.face.FaceBufferLooper;
import com.syraren.ims.capture.preview.face.FaceUtil;
import com.syraren.ims.capture.preview.face.GoodEnoughFaceAutoController;
import com.syraren.ims.capture.preview.face.ListAutoCaptureController;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the SurfaceHolder callback, so it learns when the preview surface is ready, and as the
 * click listener for every view it inflates, so all taps reach the current controller.
 */
public class FaceVoiceFragment extends CapturePreview implements SurfaceHolder.Callback, View.OnClickListener
{

    /**
     * Receives onCaptureComplete with the finished samples or onCaptureCancelled with the cause;
     * the cause is null for a user exit.
     */
    CaptureListener           mListener;

    private SurfaceView       mSurfaceView;
    /**
     * The camera and microphone devices are shared by both controllers and by the fragment
     * helpers; both controllers destroy and re-initialize them on every restart instead of
     * replacing the objects.
     */
    FaceCaptureDevice         mCamera = new FaceCaptureDevice();
    MicrophoneDevice          mMic    = new MicrophoneDevice();

    private ImageView         mExitButton;
    private TextView          mCenterText, mAboveTextSecondLine, mAboveText, mBottomText;
    private CameraRectView    mRectView;
    private NumericRingView   mRingView;
    private FaceOutlineView   mFaceOutline;
    ContinueButtonController  mContController;

    /**
     * Digit strings to be spoken; only row 0 is shown on the ring. A null or empty array selects
     * the legacy passphrase flow.
     */
    private String[][]        mVoiceDigits = null;

    /**
     * Set only by setParameters, which must run before startPreview, stopPreview or onClick, since
     * those call it without a null check.
     */
    private Controller        mController;
    private JsonObject        mParameters;
    private int               mReqSamples;
    /**
     * Becomes true in surfaceChanged; startPreview does nothing until then, because startCamera
     * sizes the preview from the surface view's width and height.
     */
    private boolean           mSurfaceReady = false;

    private FaceBufferLooper  mBestFaceLooper = null;

    private MediaPlayer       mMediaPlayer  = null;

    /**
     * In seconds. The centering looper cancels the capture once FaceFindTimer reports this many
     * whole seconds without a detected face.
     */
    protected static final long FACE_TIMEOUT = 15;

    /**
     * Shared by both controllers; it is cleared each time a controller enters CENTERING_FACE, so
     * the timeout restarts with every centering attempt.
     */
    protected FaceFindTimer mFTimer         = new FaceFindTimer();

    /**
     * States of the spoken-digits flow. WAITING_TO_START_PREVIEW, STARTING_PREVIEW,
     * WAITING_TO_BEGIN, CENTERING_FACE and WAIT_TO_START_CAPTURE have display configs, and
     * ALL_NUMBERS_DISPLAYED has one too; START_RECORDING has none.
     */
    private enum NumericStates
    {
        WAITING_TO_START_PREVIEW,
        STARTING_PREVIEW,
        WAITING_TO_BEGIN,
        CENTERING_FACE,
        WAIT_TO_START_CAPTURE,
        START_RECORDING,
        ALL_NUMBERS_DISPLAYED
    }

    /**
     * States of the passphrase flow. Recording moves to MIN_RECORD_TIME_PASSED after 4 s of audio
     * and to RECORDING_FINISHED after 15 s, or earlier when the user taps continue.
     */
    private enum LegacyStates
    {
        WAITING_TO_START_PREVIEW,
        STARTING_PREVIEW,
        WAITING_TO_BEGIN,
        CENTERING_FACE,
        WAIT_TO_START_CAPTURE,
        START_RECORDING,
        MIN_RECORD_TIME_PASSED,
        RECORDING_FINISHED
    }

    /**
     * Decides which controller setParameters builds.
     */
    private boolean isLegacyMode()
    {
        return mVoiceDigits == null || mVoiceDigits.length == 0;
    }

    /**
     * Inflates the layout, wires the views and registers the surface callback. Capture does not
     * start here; it waits for surfaceChanged and the permission check.
     */
    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        mSurfaceReady = false;
        View ret = inflater.inflate( IMSR.getRLayout( getActivity(), "facevoice_fragment" ), container, false );
        mSurfaceView = findTypedView( ret, R.id.preview );
        mFaceOutline = findTypedView( ret, R.id.template_view );
        mRectView = findTypedView( ret, R.id.rect_view );
        mRingView = findTypedView( ret, R.id.ring_view );
        mExitButton = findTypedView( ret, R.id.exit_button );
        mCenterText = findTypedView( ret, R.id.center_text );
        mAboveText = findTypedView( ret, R.id.above_text );
        mAboveTextSecondLine = findTypedView( ret, R.id.above_text_next_line );
        mBottomText = findTypedView( ret, R.id.bottom_text );

        ImageView restartImage = findTypedView( ret, R.id.continue_restart_button );

        // The ring starts fully transparent, and each controller sets visible colors when it
        // enters STARTING_PREVIEW.
        mRingView.setActiveColor(Color.TRANSPARENT);
        mRingView.setInactiveColor(Color.TRANSPARENT);

        mRectView.setWillNotDraw( false );
        // Without this registration surfaceChanged never fires, mSurfaceReady stays false and the
        // preview never starts.
        mSurfaceView.getHolder().addCallback( this );

        mContController = new ContinueButtonController( restartImage, null );

        // Routes taps on the preview, overlays, texts and exit button into onClick, and from there
        // to the active controller's listener.
        setOnClickListeners(
                this,
                mSurfaceView, mRectView, mFaceOutline, mRingView,
                mCenterText, mExitButton, mAboveText,
                mAboveTextSecondLine );

        mContController.setOnClickListener( this );

        // Run once here and again on each STARTING_PREVIEW, so the ring follows the outline's
        // current bounds.
        positionViews();

        return ret;
    }

    /**
     * Places the ring horizontally on the face outline's center and vertically from the outline's
     * top edge. The ring's center sits one radius plus 5 px below that top, so the ring's top edge
     * lands 5 px inside the outline.
     */
    private void positionViews()
    {
        Rect faceOutline = this.mFaceOutline.getFaceOutlineBounds();
        //use the mFaceOutline to get the x center
        Point fp = this.mFaceOutline.getCenter();
        int ringRadius = this.mRingView.getRadius();
        int endOfHairY = faceOutline.top;
        // Example: an outline top of 200 and a ring radius of 80 give a ring center y of 200 + 80
        // + 5 = 285.
        this.mRingView.setCenter( new PointF( fp.x, endOfHairY + ringRadius + 5 ) );
    }

    @Override
    public void setCaptureListener( CaptureListener listener )
    {
        this.mListener = listener;
    }

    @Override
    public CaptureListener getCaptureListener()
    {
        return this.mListener;
    }

    /**
     * Called after the permission prompt. A grant retries startPreview; a denial leaves the screen
     * idle with no cancellation reported.
     */
    @Override
    public void onPermissionsResult( boolean permitted, boolean autoFailed )
    {
        if( permitted )
        {
            startPreview();
        }
    }

    /**
     * Releases any earlier player before creating a new one for the beep, so repeated starts do
     * not leak players.
     */
    private void initMedia()
    {
        if( mMediaPlayer != null )
        {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        mMediaPlayer = MediaPlayer.create( this.getActivity(), R.raw.voice_capture_beep );
    }

    /**
     * Asks for camera and microphone permission together. Only when both are already granted does
     * it load the beep and start the controller; otherwise onPermissionsResult calls back here
     * after the prompt.
     */
    @Override
    public void startPreview()
    {
        if( this.mSurfaceReady )
        {
            final int perms = this.checkAndRequestPermissions(
                    new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO },
                    new String[] {
                        IMSR.getRString( getActivity(), "camera_permissions_request" ),
                        IMSR.getRString( getActivity(), "microphone_permissions_request" )
                    }, true );
            if( perms == ALL_PERMISSIONS_GRANTED )
            {
                this.initMedia();
                this.mController.startPreview();
            }
        }
    }

    /**
     * Stops the controller first, then releases the beep player. A later startPreview re-creates
     * the player through initMedia.
     */
    @Override
    public void stopPreview()
    {
        this.mController.stopPreview();

        if( this.mMediaPlayer != null )
        {
            this.mMediaPlayer.release();
            this.mMediaPlayer = null;
        }
    }

    /**
     * Parses the required sample count and the voice digits, then builds a fresh controller.
     * Calling it again discards the previous controller's state.
     */
    @Override
    public void setParameters( JsonObject parameters )
    {
        this.mParameters = parameters;
        this.mReqSamples = __parseRequiredSamples( this.mParameters );
        this.mVoiceDigits = __parseVoiceDigits( this.mParameters );

        if( !isLegacyMode() )
            this.mController = new NumericController();
        else
            this.mController = new LegacyController();
    }

    /**
     * The exit button and every controller listener depend on this forwarding.
     */
    @Override
    public void onClick( View v )
    {
        this.mController.onClick( v );
    }

    @Override
    public void surfaceCreated( SurfaceHolder surfaceHolder )
    {
    }

    /**
     * Only this callback marks the surface ready, because the surface's size is needed for the
     * preview config; every size change retries startPreview.
     */
    @Override
    public void surfaceChanged( SurfaceHolder surfaceHolder, int format, int width, int height )
    {
        this.mSurfaceReady = true;
        this.startPreview();
    }

    @Override
    public void surfaceDestroyed( SurfaceHolder surfaceHolder )
    {
    }

    /**
     * Base for both state machines. S is the state enum; subclasses put per-state display configs
     * in mStateConfigs and react to state changes in onStateChange. Helpers here start the camera,
     * wait for a centered face, time delayed steps and draw the checkmark and the ready text.
     */
    abstract class Controller<S>
    {
        /**
         * Written from the UI thread by changeState and by runnables posted from looper callbacks,
         * then read inside later callbacks to check whether a delayed step still applies.
         */
        protected S mState;
        /**
         * Filled lazily by __ensureStatesConfigured. States without an entry map to null, which
         * applyStateConfig ignores.
         */
        protected HashMap<S, StateConfig> mStateConfigs = new HashMap<>();

        protected abstract void onStateChange();

        public abstract void onClick( View v );

        public abstract void startPreview();

        public abstract void stopPreview();

        protected abstract void __ensureStatesConfigured();

        /**
         * Scales the checkmark to 75% of the ring's draw bounds and switches the ring's draw mode.
         * Example: 200×200 bounds give a 150×150 drawable.
         */
        protected void displayCheckmark( int mode, int alpha )
        {
            RectF r = mRingView.getDrawBounds();
            mRingView.setDisplayDrawable( getCheckmarkDrawable(alpha), (int) (r.width() * .75), (int) (r.height() * .75f) );
            mRingView.setDrawMode( mode );
        }

        /**
         * Builds the configs on first use, then looks up the state's entry. An unconfigured state
         * such as START_RECORDING passes null, and nothing changes.
         */
        protected void applyStateConfig( S state )
        {
            __ensureStatesConfigured();
            this.applyStateConfig( mStateConfigs.get( state ) );
        }

        //the views are updated on the UI thread
        protected void applyStateConfig( final StateConfig c )
        {
            // Posted to the UI thread because state changes can come from camera or microphone
            // callbacks. Text and the continue/restart button are set from the config.
            FaceVoiceFragment.this.getActivity().runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    // A null config leaves all views untouched.
                    if( c != null )
                    {
                        __ensureStatesConfigured();

                        mAboveText.setText( c.mAboveTextRes );
                        mAboveTextSecondLine.setText( c.mAboveSecondLineRes );
                        mCenterText.setVisibility( c.mCenterTextVisibility );

                        if( c.mRestartMode )
                            mContController.setToRestart( FaceVoiceFragment.this.getActivity() );
                        else
                            mContController.setToContinue( FaceVoiceFragment.this.getActivity() );

                        mContController.setEnabled( c.mRestartEnabled );
                    }
                }
            } );
        }

        /**
         * Sets the state and runs its handler on the calling thread, so callers on a background
         * thread hop to the UI thread first.
         */
        public void changeState( S state )
        {
            this.mState = state;
            this.onStateChange();
        }

        /**
         * Sets a good-enough-face auto capture controller on the camera
         */
        protected void createAndSetAutoCaptureControllers()
        {
            // The camera auto-captures face files only while this controller is set; the
            // ALL_NUMBERS_DISPLAYED and RECORDING_FINISHED cases later read the last file it
            // produced.
            if( mCamera != null )
            {
                mCamera.setAutoCaptureController( new ListAutoCaptureController()
                        .add( new GoodEnoughFaceAutoController() ) );
            }
        }

        /**
         * Detaches the auto-capture controller so no more face files are taken.
         */
        protected void removeAutoCaptureControllers()
        {
            //remove controllers for capture
            if( mCamera != null )
            {
                mCamera.setAutoCaptureController( null );
            }
        }

        /**
         * Restarts the camera at the surface view's size and moves to the given state on the first
         * update the looper delivers. The update may carry no face; it only signals that frames
         * are flowing.
         */
        protected void startCamera( final S state )
        {
            // Destroys any earlier session before initialize, so restarting from STARTING_PREVIEW
            // reuses the same device object.
            mCamera.destroy();
            Size screen_size = new Size( mSurfaceView.getWidth(), mSurfaceView.getHeight() );

            // The config is passed as a JSON string with preview_size as a [width, height] array
            // and auto-capture turned on. A JSONException here is only printed, and initialize
            // then gets whatever was put before the failure.
            JSONObject config = new JSONObject();
            JSONArray sizeArr = new JSONArray();
            sizeArr.put( screen_size.getWidth() );
            sizeArr.put( screen_size.getHeight() );
            try
            {
                config.put( "preview_size", sizeArr );
                config.put( "should_auto_capture", true );
            }
            catch( JSONException e )
            {
                e.printStackTrace();
            }

            mCamera.initialize( FaceVoiceFragment.this.getActivity(), config.toString() );
            mCamera.setSurfaceView( mSurfaceView );
            mCamera.startPreview();

            //wait for the first face update, then move to the given state
            FaceBufferLooper looper = new FaceBufferLooper();
            // A one-shot observer: on its first update it unregisters and stops itself, then posts
            // the state change to the UI thread.
            looper.start( false, new FaceBufferLooper.Listener()
            {
                @Override
                public void onUpdate( Face face, FaceBufferLooper thisLooper )
                {
                    mCamera.removeObserver( thisLooper );
                    thisLooper.stop( false );
                    FaceVoiceFragment.this.getActivity().runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            changeState( state );

                        }
                    } );
                }
            } );
            mCamera.addObserver( looper );
        }

        /**
         * A delayed action that runs only if it has not been cancelled and fires close to its
         * intended time. One instance per controller is reused, so each post runs whatever
         * runnable was set most recently.
         */
        protected class TimedRunnable implements Runnable
        {
            public static final long NANOS_PER_MILLI = 1000000L;
            public boolean           mShouldRun      = false;
            public Runnable          mRunnable;
            public long              mTimeMeasureStart;
            /**
             * Allowed drift in nanoseconds: 500,000,000 ns, or ±0.5 s, around mWaitTime.
             */
            public long              mWaitTime, mWindow = 500000000L;
            public boolean           mRunWhenCancelled  = false, mRunWhenOutsideWindow = false;

            public synchronized void setToRun( long ns, Runnable r )
            {
                this.setToRun( ns, r, false, false );
            }

            /**
             * Records the start time and the target delay in nanoseconds, and re-arms mShouldRun.
             * The two flags let a run go ahead after cancel() or outside the timing window.
             */
            public synchronized void setToRun( long ns, Runnable r, boolean runWhenCancel, boolean runOutsideWindow )
            {
                this.mWaitTime = ns;
                this.mTimeMeasureStart = System.nanoTime();
                this.mRunnable = r;
                this.mRunWhenCancelled = runWhenCancel;
                this.mRunWhenOutsideWindow = runOutsideWindow;
                this.mShouldRun = true;
            }

            /**
             * Only clears mShouldRun, so a run armed with runWhenCancel still goes ahead.
             */
            public synchronized void cancel()
            {
                mShouldRun = false;
            }

            /**
             * Returns true when the action is armed, or allowed after cancel, and the elapsed time
             * is within mWindow of mWaitTime, unless the window check is turned off.
             */
            public synchronized boolean shouldRun()
            {
                if( mShouldRun || mRunWhenCancelled )
                {
                    long measuredTime = System.nanoTime() - mTimeMeasureStart;
                    // Example: a 1 s wait firing at 1.02 s gives |1.02 − 1.0| = 0.02 s ≤ 0.5 s, so
                    // it runs; firing at 1.7 s gives 0.7 s, so it only logs.
                    if( mRunWhenOutsideWindow || Math.abs( measuredTime - mWaitTime ) <= mWindow )
                        return true;
                    else
                        Log.d( "TIMED", "Time outside of window" );
                }

                return false;
            }

            /**
             * Posted through a Handler, so it runs on the UI thread; a missing runnable or a
             * failed shouldRun check turns the call into a no-op.
             */
            @Override
            public void run()
            {
                if( mRunnable != null )
                {
                    if( shouldRun() )
                        mRunnable.run();
                }
            }

            public void setAndRunOnUIThread( long ns, Runnable r )
            {
                this.setAndRunOnUIThread( ns, r, false, false );
            }

            /**
             * Arms the action at once, then posts it from the UI thread, where new Handler() binds
             * to the main looper.
             */
            public void setAndRunOnUIThread( final long ns, Runnable r, boolean runWhenCancelled, boolean runOutsideWindow )
            {
                this.setToRun( ns, r, runWhenCancelled, runOutsideWindow );

                FaceVoiceFragment.this.getActivity().runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Converts nanoseconds to milliseconds: 1000 × NANOS_PER_MILLI ns /
                        // NANOS_PER_MILLI = 1000 ms.
                        new Handler().postDelayed( TimedRunnable.this, TimedRunnable.this.mWaitTime / NANOS_PER_MILLI );
                    }
                } );
            }
        }

        /**
         * The per-state look: first and second lines above the preview, center text visibility,
         * and whether the bottom button shows restart or continue and is enabled. Strings are
         * resolved once, when the config is built.
         */
        protected class StateConfig
        {
            public String mAboveTextRes;
            public String mAboveSecondLineRes;

            public int     mCenterTextVisibility;

            public boolean mRestartMode;
            public boolean mRestartEnabled;

            /**
             * A null or blank id yields an empty string, so a state without a second line clears
             * that line when applied.
             */
            private String __getResString( String resId )
            {
                String retStr = "";
                if( resId != null && !resId.trim().isEmpty() )
                    retStr = IMSR.getRString( FaceVoiceFragment.this.getActivity(), resId );
                return retStr;
            }

            public StateConfig( String aboveResId, String aboveTextSecondLine, int centerTextVisibility, boolean restartMode,
                    boolean restartEnabled )
            {
                this.mAboveTextRes = __getResString( aboveResId );
                this.mAboveSecondLineRes = __getResString( aboveTextSecondLine );
                this.mCenterTextVisibility = centerTextVisibility;
                this.mRestartMode = restartMode;
                this.mRestartEnabled = restartEnabled;
            }
        }

        /**
         * Starts a face centering looper and adds it to the camera. Changes to
         * the given state when the face is centered
         *
         * @param nextState this should be the next state that loads the correct views
         */
        protected void startAndAddFaceCenteringLooper( final S nextState )
        {
            //add a face centered looper
            FaceBufferLooper looper = new FaceBufferLooper();
            // Watches every face update until the face is centered. A gap of FACE_TIMEOUT seconds
            // with no face cancels the capture.
            looper.start( false, new FaceBufferLooper.Listener()
            {

                @Override
                public void onUpdate( Face face, FaceBufferLooper thisLooper )
                {
                    //face detection
                    mFTimer.faceEvent( face );

                    // The timer is updated first, so a detected face resets the gap before it is
                    // measured; the value is -1 only if the timer was cleared and no face has
                    // arrived since.
                    long faceTimer = mFTimer.secondsSinceLastFace();
                    // Example: 15 s without a face gives 15 ≥ 15 and cancels; 14.9 s truncates to
                    // 14 and keeps waiting.
                    if( faceTimer >= FACE_TIMEOUT )
                        faceTimeoutCancel();
                    else
                    {
                        // A cleared timer is started on the first faceless update, so the 15 s
                        // count begins then rather than never.
                        if( faceTimer == -1 )
                            mFTimer.startTimer();

                        if( face != null )
                        {
                            // Draws the face's box in screen coordinates so the user can see where
                            // the face sits against the outline; without a face the box is
                            // cleared.
                            mRectView.setRect( getFaceBoundsInScreenCoords( face ) );
                            // On a centered face the looper removes itself and stops before the
                            // state change is posted, so one centering leads to only one
                            // transition.
                            if( isFaceCentered( face ) )
                            {
                                mCamera.removeObserver( thisLooper );
                                thisLooper.stop( false );

                                getActivity().runOnUiThread( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        mState = nextState;
                                        onStateChange();
                                    }
                                } );
                            }
                        }
                        else
                            mRectView.setRect( null );
                    }
                }
            } );
            mCamera.addObserver( looper );
        }

        /**
         * Draws the ready_question text centered on the ring's center, in the same size as the
         * above text.
         */
        protected class CenterTextDrawer implements NumericRingView.DrawListener
        {
            Paint  mPaint    = new Paint();
            Rect   mTextSize = new Rect();
            String mText;

            public CenterTextDrawer()
            {
                this.mPaint.setTextAlign( Paint.Align.CENTER );
                this.mPaint.setStyle( Paint.Style.FILL );

                mText = IMSR.getRString( FaceVoiceFragment.this.getActivity(), "ready_question" );
                // The text bounds are measured once here; onDraw uses them to center the text
                // vertically.
                this.mPaint.getTextBounds( mText, 0, mText.length(), mTextSize );
                this.mPaint.setColor( Color.WHITE );
            }

            @Override
            public void onDraw( Canvas c )
            {
                this.mPaint.setTextSize( FaceVoiceFragment.this.mAboveText.getTextSize() );
                PointF p = FaceVoiceFragment.this.mRingView.getCenter();
                // Puts the baseline so the text's bounds are centered on p.y. Example: bounds with
                // top −20 and bottom 5 (height 25) give y = p.y + 12.5 − 5 = p.y + 7.5, so the
                // text spans p.y − 12.5 to p.y + 12.5.
                float y = p.y + (mTextSize.height() / 2.0f) - mTextSize.bottom;
                c.drawText( mText, p.x, y, mPaint );
            }
        }
    }

    /**
     * Spoken-digits flow. After the face is centered it waits 1 s, shows the ready text, waits 0.5
     * s more, plays the beep, then records once per digit for 1000 ms. When enough samples arrive
     * it bundles the audio and the last face file, shows a checkmark for 0.5 s and reports
     * completion.
     */
    class NumericController extends Controller<NumericStates>
    {
        private List<CaptureSample> mSamples;
        /**
         * The click handler of the current state. onClick forwards non-exit taps to it, and it is
         * replaced or nulled as states change.
         */
        private View.OnClickListener                 mCurrentListener       = null;
        /**
         * Times both the ready and beep steps and the final checkmark pause.
         */
        private TimedRunnable       mTimedRunnable    = new TimedRunnable();
        private boolean             mStatesConfigured = false;
        /**
         * Guards startPreview and stopPreview so each runs at most once per start.
         */
        boolean mPreviewStarted = false;

        /**
         * Runs on the UI thread: startPreview, changeState and every looper callback reach it
         * through runOnUiThread.
         */
        @Override
        protected void onStateChange()
        {
            switch( mState )
            {
            case WAITING_TO_START_PREVIEW:
                this.applyStateConfig( this.mState );
                break;
            // Resets the screen to the uncentered outline, shows the first row of digits on the
            // ring, and restarts the microphone preview. startCamera then moves to
            // WAITING_TO_BEGIN on the first camera update.
            case STARTING_PREVIEW:
                this.applyStateConfig( this.mState );

                mFaceOutline.setSrc( getUncenteredOutlineResId() );
                mFaceOutline.setBlocking( true );

                positionViews();

                // The camera is restarted here and the microphone below, so a restart from
                // CENTERING_FACE gets fresh devices.
                __initCameraPreview();

                mCenterText.setVisibility( View.INVISIBLE );
                mAboveText.setVisibility( View.INVISIBLE );
                mAboveTextSecondLine.setVisibility( View.INVISIBLE );
                mBottomText.setText( R.string.gmi_align_face );
                mBottomText.setVisibility( View.VISIBLE );

                mContController.setToRestart( getActivity() );
                mContController.setEnabled( false );

                int c = Color.argb( 0x99, 0x66, 0x66, 0x66 );

                mRingView.setActiveColor( c );
                mRingView.setActiveColor( c );
                mRingView.setDisplayBorder( true );
                mRingView.setDisplayOutline( false );
                mRingView.setDisplaySegments( false );
                mRingView.setRatioFilled( 0 );
                mRingView.setBorderColor( NumericRingView.CIRCLE_OUTLINE );
                mRingView.setDrawMode( NumericRingView.MODE_NUMBERS );
                // Row 0 of the digits is shown; it also sets the recording length in
                // START_RECORDING.
                mRingView.setStrings( mVoiceDigits[ 0 ] );
                mRingView.setActivationState( true );

                // The microphone is destroyed before it is initialized, so entering this state
                // twice does not leave an earlier session open.
                mMic.destroy();
                mMic.initialize( getActivity(), null );
                mMic.startPreview();

                break;
            // No user action is needed here: the first camera update moves straight on to
            // centering.
            case WAITING_TO_BEGIN:
                this.changeState( NumericStates.CENTERING_FACE );
                break;
            // Clears the face timer, then starts the centering looper and lets taps reach the
            // outline area again.
            case CENTERING_FACE:
                this.applyStateConfig( mState );

                mFTimer.clear();

                this.startAndAddFaceCenteringLooper( NumericStates.WAIT_TO_START_CAPTURE );

                mFaceOutline.setBlocking( false );
                mCenterText.setVisibility( View.GONE );

                // Restart: cancels pending timed steps and the ready text, then replays
                // STARTING_PREVIEW. mPreviewStarted stays true, so the startPreview guard is not
                // involved.
                this.mCurrentListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        if( v != null )
                        {
                            if( mContController.isClickedView( v ) )
                            {
                                mTimedRunnable.cancel();
                                mRingView.setDrawListener( null );
                                mContController.setEnabled( false );
                                mCurrentListener = null;

                                // The state is set directly and its handler called on the UI
                                // thread, where click callbacks already run.
                                mState = NumericStates.STARTING_PREVIEW;

                                onStateChange();
                            }
                        }
                    }
                };

                break;
            // The face is centered: the outline turns to the centered image, the box is cleared
            // and the bottom text asks the user to stay still and say each number.
            case WAIT_TO_START_CAPTURE:
                this.applyStateConfig( this.mState );

                mFaceOutline.setSrc( getCenteredOutlineResId() );
                mRectView.setRect( null );

                //the ready text is drawn on the ring view
                mBottomText.setText( R.string.gmi_stay_still_say_each_number );

                //wait one second and then display the center text. Wait a half second and play the beep
                mTimedRunnable.setAndRunOnUIThread( TimedRunnable.NANOS_PER_MILLI * 1000, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Each delayed step re-checks the state, so after a restart or cancel a
                        // late post does nothing.
                        if( mState == NumericStates.WAIT_TO_START_CAPTURE )
                        {

                            mRingView.setDrawListener( new CenterTextDrawer() );

                            // The same TimedRunnable is re-armed from inside its own run, which is
                            // already executing, so the 500 ms step replaces the 1 s step.
                            mTimedRunnable.setAndRunOnUIThread( TimedRunnable.NANOS_PER_MILLI * 500, new Runnable() {
                                @Override public void run() {
                                    if( mState == NumericStates.WAIT_TO_START_CAPTURE ) {
                                        mBottomText.setVisibility( View.INVISIBLE );

                                        //register the listener to start recording on completion
                                        mMediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
                                            @Override public void onCompletion( MediaPlayer mp ) {
                                                // Recording starts only when the beep finishes and
                                                // the state is still unchanged, so the beep is not
                                                // captured.
                                                if( mState == NumericStates.WAIT_TO_START_CAPTURE )
                                                    changeState( NumericStates.START_RECORDING );
                                            }
                                        } );

                                        // The ring border turns green while the beep plays,
                                        // signalling that recording is about to begin.
                                        mRingView.setBorderColor( 0xff0ba14b );
                                        mMediaPlayer.start();
                                    }
                                }
                            } );
                        }
                    }
                } );
                break;
            // Counts microphone samples until the required length is reached, fills the ring in
            // step, and turns on face auto-capture so a face file is taken while the user speaks.
            case START_RECORDING:
                this.applyStateConfig( this.mState );
                final AudioBufferLooper al = new AudioBufferLooper();

                al.start( false, new AudioBufferLooper.Listener()
                {
                    long mNeededSamples;
                    long mTotalSamples = 0;
                    // One second per digit: 6 digits give 6000 ms.
                    long mTimeToRecord = mVoiceDigits[ 0 ].length * 1000;
                    final long mSampleRate = mMic.getParams().sampleRate;
                    boolean mCalledBefore = false;
                    boolean mFinished = false;

                    @Override
                    public void onUpdate( ShortBuffer buffer )
                    {
                        if( !this.mCalledBefore )
                        {
                            mCalledBefore = true;
                            // Computed on the first buffer. Example: 6000 ms at 16,000 Hz gives
                            // 6000 × (16000 / 1000) = 96,000 samples.
                            this.mNeededSamples = this.mTimeToRecord * (this.mSampleRate / 1000);
                        }

                        if( buffer != null )
                        {
                            long amt = buffer.position();
                            this.mTotalSamples += amt;

                            // Example: after 48,000 of 96,000 samples the ring shows 0.5 filled.
                            mRingView.setRatioFilled( (mTotalSamples * 1.0f) / (this.mNeededSamples * 1.0f) );

                            // mFinished makes the transition happen once, even if more buffers
                            // arrive before the looper stops.
                            if( this.mTotalSamples >= this.mNeededSamples && !this.mFinished )
                            {
                                this.mFinished = true;

                                FaceVoiceFragment.this.getActivity().runOnUiThread( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        mState = NumericStates.ALL_NUMBERS_DISPLAYED;
                                        onStateChange();
                                    }
                                } );

                                // The looper stops and leaves the microphone on the audio thread,
                                // while the state change is posted to the UI thread.
                                al.stop( false );
                                mMic.removeObserver( al );
                            }
                        }
                    }
                } );
                mMic.addObserver( al );

                // Restart during recording: drops the microphone, resets the ring and timers, then
                // runs a full stop and start of the preview.
                this.mCurrentListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        if( mContController.isClickedView( v ) )
                        {
                            mMic.destroy();
                            mRingView.stopAnimation();
                            mRingView.setRatioFilled( 0 );
                            mTimedRunnable.cancel();
                            mRingView.setDrawListener( null );
                            mContController.setEnabled( false );
                            mCurrentListener = null;

                            // stopPreview passes its guard because the preview is running, and
                            // startPreview then re-enters STARTING_PREVIEW.
                            stopPreview();

                            startPreview();
                        }
                    }
                };

                // Capture starts after the observer is added, so the first buffer is counted.
                mMic.startCapture();
                mRingView.setDrawListener( null );
                mRingView.setActivationState( true );
                mRingView.startAnimation( 30, true );

                // Auto-capture is turned on only at this point, so the face file reported at the
                // end comes from the speaking phase.
                this.createAndSetAutoCaptureControllers();

                break;
            // Stops the microphone, waits for pending face captures, and packages the audio and
            // the last face file. With no face file the capture is cancelled with
            // sdk.face_timed_out.
            case ALL_NUMBERS_DISPLAYED:
                final CapturedFile pf = stopRecordingAndPopCapturedFile();

                mCamera.waitForFinishingCaptures();
                // Checked only after waitForFinishingCaptures, so a capture still being written
                // when recording ends is counted.
                if( mCamera.getCapturedFiles().size() == 0 )
                    cancel( new SDKErrorCodeException( new IMSJSResponse( "cancelled", "gmi.client.cancelled", "sdk.face_timed_out" ) ) );
                else
                {
                    //gather the face and the recording into a list and hand off to the capture listener
                    mSamples = new ArrayList<>();

                    Exception ex = null;
                    try
                    {
                        // The audio goes first and the face second in the list the listener
                        // receives.
                        mSamples.add( capturedFileToSample( pf, CaptureAlgorithm.get( "passphrase" ).getBioType() ) );

                        CapturedFile cf = null;
                        cf = mCamera.getCapturedFiles().lastElement();

                        mSamples.add( capturedFileToSample( cf, CaptureAlgorithm.get( "face" ).getBioType() ) );
                    }
                    catch( Exception e )
                    {
                        ex = e;
                    }
                    finally
                    {
                        // Devices are released and the temporary audio file deleted whether or not
                        // reading the files failed; the bytes were already copied into the
                        // samples.
                        this.stopPreview();

                        if( pf != null && pf.exists() )
                            pf.delete();
                    }

                    //If we exited cleanly (without ex) then go to the next stage, else cancel immediately
                    if( ex == null )
                    {
                        // The checkmark is shown at full alpha with the ring full, then
                        // onCaptureComplete follows after 500 ms.
                        this.applyStateConfig( this.mState );
                        mRingView.setRatioFilled(1.0f);

                        // Replaces the digits with the checkmark drawable only, unlike the legacy
                        // flow, which keeps its wave.
                        displayCheckmark( NumericRingView.MODE_DRAWABLE, 0xff );

                        //wait so that the user can see the checkmark
                        this.mTimedRunnable.setAndRunOnUIThread( 500 * TimedRunnable.NANOS_PER_MILLI, new Runnable() {
                            @Override public void run() {
                                // Armed with both flags set, so this step still runs even if the
                                // timer is cancelled meanwhile or fires late.
                                stopPreview();
                                getCaptureListener().onCaptureComplete( mSamples );
                            }
                        }, true, true );
                        this.mCurrentListener = null;
                    }
                    else
                        getCaptureListener().onCaptureCancelled( ex );
                }
                break;
            }
        }

        /**
         * Releases the camera and the microphone and cancels any pending timed action
         */
        @Override
        public void stopPreview()
        {
            // Skipped when the preview is not running, so repeated stops do not destroy the
            // devices twice.
            if( this.mPreviewStarted )
            {
                this.mPreviewStarted = false;
                mCamera.destroy();
                mMic.destroy();
                this.mTimedRunnable.cancel();
            }
        }

        /**
         * Always enters STARTING_PREVIEW; the guard stops a second surfaceChanged or permission
         * callback from restarting a capture already running.
         */
        @Override
        public void startPreview()
        {
            if( !this.mPreviewStarted )
            {
                this.mPreviewStarted = true;
                this.mState = NumericStates.STARTING_PREVIEW;
                onStateChange();
            }
        }

        private void __initCameraPreview()
        {
            this.startCamera( NumericStates.WAITING_TO_BEGIN );
        }

        /**
         * The exit button cancels with a null cause; any other tap goes to the current state's
         * listener, if it has one.
         */
        @Override
        public void onClick( View v )
        {
            if( v != null )
            {
                // Its result is not used here; the state listeners call it again to test the view.
                mContController.isClickedView( v );

                if( v.equals( mExitButton ) )
                    cancel( null );
                else if( this.mCurrentListener != null )
                    this.mCurrentListener.onClick( v );
            }
        }

        /**
         * Builds the state configs once under this controller's lock, since applyStateConfig
         * reaches here both directly and from UI-thread runnables.
         */
        @Override protected void __ensureStatesConfigured() {
            synchronized( this ) {
                if( !this.mStatesConfigured ) {
                    this.mStateConfigs.put( NumericStates.WAITING_TO_START_PREVIEW, new StateConfig( "center_face_in_guide", null, View.VISIBLE, true, false ) );
                    // STARTING_PREVIEW and WAITING_TO_BEGIN share the WAITING_TO_START_PREVIEW
                    // config object, so they look the same.
                    this.mStateConfigs.put( NumericStates.STARTING_PREVIEW, this.mStateConfigs.get( NumericStates.WAITING_TO_START_PREVIEW ) );
                    this.mStateConfigs.put( NumericStates.WAITING_TO_BEGIN, this.mStateConfigs.get( NumericStates.STARTING_PREVIEW ) );
                    this.mStateConfigs.put( NumericStates.CENTERING_FACE, new StateConfig( "center_face_in_guide", null, View.GONE, true, true ) );
                    this.mStateConfigs.put( NumericStates.WAIT_TO_START_CAPTURE, new StateConfig( "keep_centered", "say_each_number", View.GONE, true, true ) );
                    this.mStateConfigs.put( NumericStates.ALL_NUMBERS_DISPLAYED, new StateConfig( "capture_complete", null, View.GONE, true, false ) );

                    this.mStatesConfigured = true;
                }
            }
        }
    }

    /**
     * Maps the detected face into surface-view pixels and rounds it to a Rect. Returns null when
     * there is no face, no surface, no preview size yet, or no mapping from FaceUtil.
     */
    private Rect getFaceBoundsInScreenCoords( Face f )
    {
        Rect r = null;

        if( f != null )
        {
            FaceCaptureDevice cam = this.mCamera;
            if( this.mSurfaceView != null && cam != null && cam.getPreviewSize() != null )
            {
                RectF br = FaceUtil.getFaceInScreenCoordinates( cam.getPreviewSize(),
                        new Size( mSurfaceView.getWidth(), mSurfaceView.getHeight() ), f );
                if( br != null )
                {
                    r = new Rect();
                    br.round( r );
                }
            }
        }

        return r;
    }

    /**
     * Looks up the checkmark by name and applies the given alpha (0–255) to it before returning
     * it.
     */
    private Drawable getCheckmarkDrawable(int alpha)
    {
        int resId = IMSR.getRDrawable( getActivity(), "checkmark" );
        Drawable res = getActivity().getResources().getDrawable( resId );
        res.setAlpha(alpha);
        return res;
    }

    /**
     * Stops the preview and reports the cancellation to the capture listener
     *
     * @param t cause passed to the listener
     */
    private void cancel( Throwable t )
    {
        // Devices are released before the listener hears of the cancel, so the listener never sees
        // a running capture.
        this.stopPreview();
        this.getCaptureListener().onCaptureCancelled( t );
    }

    /**
     * Back cancels with a null cause, the same as the exit button, and consumes the key; every
     * other key goes to the superclass.
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        boolean ret = false;

        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            this.cancel( null );
            ret = true;
        }
        else
            ret = super.onKeyDown( keyCode, event );

        return ret;
    }

    /**
     * Passphrase flow. The user taps to begin, centers the face, and recording starts 2 s later.
     * The ring shows a wave from the audio average, a faint checkmark appears after 4 s, and
     * recording ends after 15 s or on a continue tap. It then reports the audio and the last face
     * file.
     */
    class LegacyController extends Controller<LegacyStates>
    {
        List<CaptureSample> mSamples           = new ArrayList<>( 2 );

        private boolean     mPreviewStarted    = false;
        private TimedRunnable    mTimedRunnable     = new TimedRunnable();

        private boolean     mConfigured        = false;
        /**
         * Fed by the audio callback on the microphone thread and read by the ring view for its
         * wave; updates are locked on the averager itself.
         */
        private AudioAverager mAverager           = new AudioAverager();
        private View.OnClickListener mCurrentListener;

        /**
         * The flag is set before the map is filled, but the whole block runs under the lock, so no
         * other thread sees a half-filled map.
         */
        @Override protected void __ensureStatesConfigured() {
            synchronized( this ) {
                if( !this.mConfigured ) {
                    this.mConfigured = true;

                    this.mStateConfigs.put( LegacyStates.WAITING_TO_START_PREVIEW, new StateConfig( "center_face_in_guide", null, View.VISIBLE, true, false ) );
                    // STARTING_PREVIEW and WAITING_TO_BEGIN share the WAITING_TO_START_PREVIEW
                    // config; MIN_RECORD_TIME_PASSED and RECORDING_FINISHED show continue instead
                    // of restart.
                    this.mStateConfigs.put( LegacyStates.STARTING_PREVIEW, this.mStateConfigs.get( LegacyStates.WAITING_TO_START_PREVIEW ) );
                    this.mStateConfigs.put( LegacyStates.WAITING_TO_BEGIN, this.mStateConfigs.get( LegacyStates.STARTING_PREVIEW ) );
                    this.mStateConfigs.put( LegacyStates.CENTERING_FACE, new StateConfig( "center_face_in_guide", null, View.GONE, true, true ) );
                    this.mStateConfigs.put( LegacyStates.WAIT_TO_START_CAPTURE, new StateConfig( "keep_centered", "speak_your_passphrase", View.GONE, true, true ) );
                    this.mStateConfigs.put( LegacyStates.MIN_RECORD_TIME_PASSED, new StateConfig( "keep_centered", "speak_your_passphrase", View.GONE, false, true ) );
                    this.mStateConfigs.put( LegacyStates.RECORDING_FINISHED, new StateConfig( "keep_centered", "speak_your_passphrase", View.GONE, false, true ) );
                }
            }
        }

        /**
         * Always enters STARTING_PREVIEW, and only once until stopPreview clears the flag.
         */
        @Override
        public void startPreview()
        {
            if( !this.mPreviewStarted )
            {
                this.mPreviewStarted = true;
                this.mState = LegacyStates.STARTING_PREVIEW;
                onStateChange();
            }
        }

        /**
         * Releases the camera and the microphone, cancels any pending timed action and stops the best face looper
         */
        @Override
        public void stopPreview()
        {
            // Not guarded, unlike the numeric controller, so every call destroys the camera and
            // microphone and cancels the timer, even when nothing is running.
            this.mPreviewStarted = false;
            mCamera.destroy();
            mMic.destroy();
            mTimedRunnable.cancel();

            // Stops and drops the fragment's best-face looper, if one is set.
            if( FaceVoiceFragment.this.mBestFaceLooper != null )
                FaceVoiceFragment.this.mBestFaceLooper.stop( false );

            FaceVoiceFragment.this.mBestFaceLooper = null;
        }

        /**
         * The exit button cancels with a null cause; other taps go to the current state's
         * listener.
         */
        @Override
        public void onClick( View v )
        {
            if( v != null )
            {
                mContController.isClickedView( v );

                if( v.equals( mExitButton ) )
                    cancel( null );
                else if( this.mCurrentListener != null )
                    this.mCurrentListener.onClick( v );
            }
        }

        private void __initCameraPreview()
        {
            this.startCamera( LegacyStates.WAITING_TO_BEGIN );
        }

        /**
         * Resets the outline, texts, button and ring to their pre-capture look, with the ring in
         * wave mode. It then opens the microphone preview and restarts the camera, which moves to
         * WAITING_TO_BEGIN on its first update.
         */
        private void onStartingPreview()
        {
            this.applyStateConfig( mState );

            mFaceOutline.setSrc( getUncenteredOutlineResId() );
            mFaceOutline.setBlocking( true );

            mCenterText.setVisibility( View.VISIBLE );
            mAboveTextSecondLine.setText( "" );
            mAboveText.setText( IMSR.getRString( FaceVoiceFragment.this.getActivity(), "center_face_in_guide" ) );

            mContController.setToRestart( getActivity() );
            mContController.setEnabled( false );

            mBottomText.setVisibility( View.GONE );

            FaceVoiceFragment.this.positionViews();

            int c = Color.argb( 0x99, 0x66, 0x66, 0x66 );

            mRingView.setActiveColor( c );
            mRingView.setActiveColor( c );
            mRingView.setDisplayBorder( true );
            mRingView.setDisplayOutline( false );
            mRingView.setDisplaySegments( false );
            mRingView.setRatioFilled( 0 );
            mRingView.setDrawMode( NumericRingView.MODE_WAVE );
            mRingView.setActivationState( true );

            // Unlike the numeric flow, the microphone is not destroyed first; restart paths call
            // stopPreview before coming back here.
            mMic.initialize( getActivity(), null );

            mMic.startPreview();
            // Any best-face looper left from an earlier attempt is stopped and cleared before the
            // camera restarts.
            if( FaceVoiceFragment.this.mBestFaceLooper != null )
                FaceVoiceFragment.this.mBestFaceLooper.stop( false );
            FaceVoiceFragment.this.mBestFaceLooper = null;

            this.__initCameraPreview();
        }

        /**
         * Clears the face timer and lets taps reach the outline again. Restart replays
         * STARTING_PREVIEW, and the centering looper moves on to WAIT_TO_START_CAPTURE.
         */
        private void onCenteringFace()
        {
            this.applyStateConfig( mState );
            mFTimer.clear();

            mFaceOutline.setBlocking( false );
            mCenterText.setVisibility( View.GONE );

            // The restart listener is set before the looper starts, so a tap during centering is
            // handled at once.
            this.mCurrentListener = new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    if( v != null )
                    {
                        if( mContController.isClickedView( v ) )
                        {
                            mTimedRunnable.cancel();
                            mRingView.setDrawListener( null );
                            mContController.setEnabled( false );
                            mCurrentListener = null;

                            mState = LegacyStates.STARTING_PREVIEW;

                            onStateChange();
                        }
                    }
                }
            };

            this.startAndAddFaceCenteringLooper( LegacyStates.WAIT_TO_START_CAPTURE );
        }

        /**
         * Runs on the UI thread: transitions from loopers and timers are all posted there first.
         */
        @Override
        protected void onStateChange()
        {
            switch( mState )
            {
            case WAITING_TO_START_PREVIEW:
                this.applyStateConfig( this.mState );
                break;
            case STARTING_PREVIEW:
                this.onStartingPreview();
                break;
            case WAITING_TO_BEGIN:
                // Any tap on any forwarded view, apart from the exit button, starts centering; the
                // view is not checked.
                this.mCurrentListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        mState = LegacyStates.CENTERING_FACE;
                        LegacyController.this.onStateChange();
                    }
                };
                break;
            case CENTERING_FACE:
                this.onCenteringFace();
                break;
            // Shows the centered outline and the ready text, then starts recording 2 s later
            // through the timer.
            case WAIT_TO_START_CAPTURE:
                this.applyStateConfig( this.mState );

                mFaceOutline.setSrc( getCenteredOutlineResId() );

                mRectView.setRect( null );

                mRingView.setDrawListener( new CenterTextDrawer() );
                // Armed with a 2000 ms target. Since the post below also uses 2000 ms, the timing
                // window passes unless the UI thread is delayed by more than 0.5 s.
                mTimedRunnable.setToRun( 2000 * TimedRunnable.NANOS_PER_MILLI, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mState = LegacyStates.START_RECORDING;
                        onStateChange();
                    }
                } );

                FaceVoiceFragment.this.getActivity().runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Posted from the UI thread so the Handler binds to the main looper; a
                        // restart or stop cancels the timer before it fires.
                        new Handler().postDelayed( mTimedRunnable, 2000 );
                    }
                } );
                break;
            // Feeds every buffer to the averager for the ring's wave and counts samples against
            // the minimum and maximum lengths. It also turns on face auto-capture so a face file
            // is taken during the recording.
            case START_RECORDING:
                this.applyStateConfig( this.mState );

                final AudioBufferLooper al = new AudioBufferLooper();
                al.start( false, new AudioBufferLooper.Listener()
                {
                    long mTotalSamples = 0;
                    // Limits in milliseconds: at least 4 s before continue is offered, and at most
                    // 15 s before recording ends by itself.
                    long mMinTime      = 4000, mMaxTime = 15000;
                    boolean mFinished  = false, mPassedMax = false, mPassedMin = false;
                    // Example: at 16,000 Hz the minimum is 4000 × 16 = 64,000 samples and the
                    // maximum is 15000 × 16 = 240,000.
                    final long mMinSamples = this.mMinTime * (mMic.getParams().sampleRate / 1000),
                            mMaxSamples = this.mMaxTime * (mMic.getParams().sampleRate / 1000);

                    @Override
                    public void onUpdate( ShortBuffer buffer )
                    {
                        // buffer.position() counts the samples written into the buffer by the
                        // microphone.
                        if( buffer != null && !this.mFinished )
                        {
                            long amt = buffer.position();
                            this.mTotalSamples += amt;

                            // Copies the samples out: flip sets the limit to the current position
                            // and the position to 0, so get reads exactly the new samples.
                            short[] c = new short[ buffer.position() ];
                            ((Buffer) buffer).flip();
                            buffer.get( c );

                            // Locked because the ring view reads this averager from the UI side.
                            synchronized( mAverager )
                            {
                                mAverager.update( c );
                            }

                            // The maximum is checked first, so a buffer that crosses both limits
                            // at once goes straight to RECORDING_FINISHED. The pass flags keep
                            // each transition from being posted again.
                            if( this.mTotalSamples >= this.mMaxSamples && !this.mPassedMax )
                            {
                                this.mPassedMax = true;

                                FaceVoiceFragment.this.getActivity().runOnUiThread( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        mState = LegacyStates.RECORDING_FINISHED;
                                        LegacyController.this.onStateChange();
                                    }
                                } );
                            }
                            else if( this.mTotalSamples >= this.mMinSamples && !this.mPassedMin )
                            {
                                // Passing the minimum only unlocks the continue button; recording
                                // goes on until the maximum or a tap.
                                this.mPassedMin = true;

                                FaceVoiceFragment.this.getActivity().runOnUiThread( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        mState = LegacyStates.MIN_RECORD_TIME_PASSED;
                                        LegacyController.this.onStateChange();
                                    }
                                } );
                            }
                        }
                    }
                } );
                mMic.addObserver( al );

                // Restart during recording: stopPreview releases the devices first, then the ring
                // and timers are reset and the preview starts again from STARTING_PREVIEW.
                this.mCurrentListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        if( mContController.isClickedView( v ) )
                        {
                            stopPreview();
                            mRingView.stopAnimation();
                            mRingView.setRatioFilled( 0 );
                            mRingView.setAudioAverager( null );
                            mTimedRunnable.cancel();
                            mRingView.setDrawListener( null );
                            mContController.setEnabled( false );
                            mCurrentListener = null;

                            startPreview();
                        }
                    }
                };

                // The running average is reset before the ring is given it, so the wave does not
                // start from an earlier attempt's audio.
                this.mAverager.getAndResetAverage();
                mRingView.setAudioAverager( this.mAverager );
                mMic.startCapture();
                mRingView.setDrawListener( null );
                mRingView.setActivationState( true );
                mRingView.startAnimation( 30, true );

                // Face files are produced only from here until RECORDING_FINISHED removes the
                // controller.
                this.createAndSetAutoCaptureControllers();
                break;
            // Shows a faint checkmark at alpha 0x99 over the wave and arms the continue button to
            // end the recording early.
            case MIN_RECORD_TIME_PASSED:
                this.applyStateConfig( this.mState );

                // The current draw mode is OR-ed with MODE_DRAWABLE, so the wave stays on while
                // the checkmark is drawn.
                this.displayCheckmark( mRingView.getDrawMode() | NumericRingView.MODE_DRAWABLE, 0x99 );

                // A tap on continue ends the recording; other views are ignored.
                this.mCurrentListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        if( v != null )
                        {
                            if( mContController.isClickedView( v ) )
                            {
                                mState = LegacyStates.RECORDING_FINISHED;
                                LegacyController.this.onStateChange();
                            }
                        }
                    }
                };

                break;
            // Ends recording by any path: the listener is dropped, the audio file is popped,
            // auto-capture is stopped, and the audio and face samples are built in that order.
            case RECORDING_FINISHED:
                this.mCurrentListener = null;
                // Runs outside the try, so any failure while stopping the microphone is not turned
                // into onCaptureCancelled.
                final CapturedFile pf = stopRecordingAndPopCapturedFile();
                this.removeAutoCaptureControllers();

                this.mSamples = new ArrayList<>();
                Exception ex = null;
                try
                {
                    // The audio is read before the camera is waited on; a failure in either step
                    // ends up in ex and cancels the capture.
                    mSamples.add( capturedFileToSample( pf, CaptureAlgorithm.get( "passphrase" ).getBioType() ) );
                    // Waiting for the camera happens after the audio sample is read. If the camera
                    // has no file, lastElement throws, and the capture is cancelled below.
                    mCamera.waitForFinishingCaptures();

                    CapturedFile c = null;
                    c = mCamera.getCapturedFiles().lastElement();

                    mSamples.add( capturedFileToSample( c, CaptureAlgorithm.get( "face" ).getBioType() ) );
                }
                catch( Exception e )
                {
                    ex = e;
                }
                finally
                {
                    this.stopPreview();

                    if( pf != null && pf.exists() )
                        pf.delete();
                }

                // Only a capture with both samples read reports completion; otherwise the
                // exception is passed to onCaptureCancelled.
                if( ex == null )
                {
                    //show the ring as completely filled
                    mRingView.setRatioFilled( 1 );
                    mRingView.setDisplayBorder( false );
                    mRingView.setFilledOutlineColor( Color.WHITE );
                    mRingView.setDisplayOutline( true );

                    // Listeners receive the same list held in mSamples: audio first, then face.
                    getCaptureListener().onCaptureComplete( mSamples );
                }
                else
                    getCaptureListener().onCaptureCancelled( ex );

                break;
            }
        }
    }

    /**
     * Tracks the last time a face was seen, in nanoTime, so the centering looper can time out
     * after a long gap.
     */
    class FaceFindTimer
    {
        /**
         * -1 means cleared or not yet started; otherwise a System.nanoTime reading.
         */
        long mLastDetected = -1L;

        /**
         * Only a non-null face refreshes the time; a null face leaves the gap growing.
         */
        void faceEvent( Object face ){
            if( face != null )
                mLastDetected = System.nanoTime();
        }
        void startTimer(){ mLastDetected = System.nanoTime();}
        void clear() { mLastDetected = -1L; }
        /**
         * Returns whole seconds since the last face, truncated, or -1 when cleared. Example: 2.7e9
         * ns gives 2.
         */
        long secondsSinceLastFace()
        {
            long lastDetected = mLastDetected;
            if( lastDetected != -1L )
            {
                long diff = System.nanoTime() - lastDetected;
                // Integer division truncates, so 14.9 s reads as 14 and the 15 s timeout fires
                // only at a full 15 s.
                long seconds = diff / 1000000000L;
                return seconds;
            }
            return -1L;
        }
    }

    /**
     * The plain outline shown while the face is not yet centered.
     */
    private int getUncenteredOutlineResId()
    {
        return IMSR.getRDrawable( getActivity(), "face_template_base" );
    }

    /**
     * The outline shown once the face is centered.
     */
    private int getCenteredOutlineResId()
    {
        return IMSR.getRDrawable( getActivity(), "face_template_green_one" );
    }

    /**
     * Called from the centering looper's callback thread, and locked on the fragment. It stops the
     * preview and reports sdk.face_timed_out to the listener.
     */
    protected synchronized void faceTimeoutCancel()
    {
        this.cancel( new SDKErrorCodeException(
                new IMSJSResponse( "cancelled", "gmi.client.cancelled", "sdk.face_timed_out" ) ) );
    }

    /**
     * True only for a non-null face that FaceUtil also finds centered in the surface view.
     */
    private boolean isFaceGoodEnough( Face f )
    {
        return ( f != null ) && this.isFaceCentered( f );
    }

    /**
     * Reads the whole file into a new sample with the given type and the file's media type.
     * Returns null when cf is null.
     */
    CaptureSample capturedFileToSample( CapturedFile cf, int biometricType ) throws IOException
    {
        CaptureSample ret = null;

        if( cf != null )
        {
            ret = new CaptureSample();
            ret.mBioType = biometricType;
            ret.mContentType = cf.getMediaType();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BufferedInputStream in = null;
            try
            {
                in = new BufferedInputStream( new FileInputStream( cf ) );

                // Copies in chunks of up to 1024 bytes until read returns -1.
                byte[] contents = new byte[1024];

                int bytesRead = 0;
                while( ( bytesRead = in.read(contents) ) != -1)
                    out.write(contents, 0, bytesRead);
            }
            finally
            {
                // Assigned in finally, so the bytes read so far are stored even when a read fails,
                // though the IOException still reaches the caller.
                ret.mContent = out.toByteArray();
                out.close();

                if( in != null )
                    in.close();
            }
        }
        return ret;
    }

    /**
     * Stops the microphone, waits for its file to be written, and returns the file this recording
     * added. The device's list of captured files is then emptied.
     */
    CapturedFile stopRecordingAndPopCapturedFile()
    {
        // Taken before stop, so it is the index the new file will get. Example: with no earlier
        // files the count is 0, and get(0) returns this recording.
        int startIdx = mMic.getCapturedFileCount();
        this.mMic.stop();
        //wait for the mic to finish
        this.mMic.waitForRecordingToFinish();
        //get pf after recording finished
        CapturedFile pf = this.mMic.getCapturedFiles().get( startIdx );
        // Emptying the list makes the next recording's file land at index 0 again, and the caller
        // becomes the only holder of this file.
        this.mMic.getCapturedFiles().clear();
        return pf;
    }

    /**
     * Maps the face into surface-view coordinates with the camera's preview size, then asks
     * FaceUtil whether it is centered on that screen; without a camera it returns false.
     */
    boolean isFaceCentered( Face f )
    {
        FaceCaptureDevice cam = this.mCamera;

        boolean ret = false;

        if( cam != null )
        {
            Size scrSize = new Size( this.mSurfaceView.getWidth(), this.mSurfaceView.getHeight() );
            RectF faceBounds = FaceUtil.getFaceInScreenCoordinates( cam.getPreviewSize(), scrSize, f );
            // Centering is judged against the surface view's size, so the face box and the outline
            // on screen use the same coordinates.
            ret = FaceUtil.isFaceCentered( scrSize, faceBounds );
        }

        return ret;
    }
}
