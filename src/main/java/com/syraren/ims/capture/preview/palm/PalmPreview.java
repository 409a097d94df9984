package com.syraren.ims.capture.preview.palm;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanvinex.palm.PalmBiometrics;
import com.lanvinex.palm.PalmFrame;
import com.lanvinex.palm.PalmMessage;
import com.lanvinex.palm.PalmModelingResultMessage;
import com.lanvinex.palm.PalmStatus;
import com.lanvinex.palm.PalmsDetectedMessage;
import com.syraren.ims.IMSR;
import com.syraren.ims.IWSException;
import com.syraren.ims.R;
import com.syraren.ims.capture.CaptureAlgorithm;
import com.syraren.ims.capture.CaptureListener;
import com.syraren.ims.capture.CaptureSample;
import com.syraren.ims.capture.CaptureTypes;
import com.syraren.ims.capture.preview.CapturePreview;
import com.syraren.ims.capture.preview.PalmVerifyCaptureSetView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Palm capture screen. Camera preview frames go to the palm engine, a thread waits on the engine's
 * messages (palms detected, models), and each model of the palm becomes a sample of the palm's bio
 * type (150 right, 151 left). An engine error status cancels the capture with an IWSException
 * naming it; the back key cancels it with none.
 */
public class PalmPreview extends CapturePreview implements Camera.PreviewCallback
{
    /**
     * Engine messages and finish run through this handler, so their state changes happen on the
     * main thread.
     */
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final List<CaptureSample> mSamples = new ArrayList<>();

    /**
     * Right palm and one sample until setParameters says otherwise.
     */
    private int mBioType = CaptureTypes.BIOTYPE_PALM_RIGHT;
    private int mRequiredSamples = 1;

    Camera mCamera;
    private Camera.Size mPreviewSize;
    private PalmBiometrics mEngine;
    /**
     * Grows by one for each frame handed to the engine. stopPreview does not reset it.
     */
    private long mFrameId = 0;
    /**
     * True while a Model request waits for its result. A modeling result or stopPreview clears it.
     */
    private boolean mModeling = false;
    private boolean mActive = false;
    /**
     * Set only in finish and never cleared, so a finished preview never starts again.
     */
    private boolean mFinishing = false;

    private SurfaceView mSurfaceView;
    private TextView mGuidance;

    @Override
    public void setParameters(JsonObject parameters)
    {
        // The current bio type is passed as the default for a missing "biotype".
        mBioType = __getFromParameters("biotype", parameters, new JsonPrimitive(mBioType)).getAsInt();
        mRequiredSamples = __parseRequiredSamples(parameters);
    }

    /**
     * The side the user shows: here the one the bio type names.
     */
    protected boolean isLeftPalm()
    {
        return mBioType == CaptureTypes.BIOTYPE_PALM_LEFT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View ret = inflater.inflate(R.layout.palm_preview, container, false);
        mSurfaceView = findTypedView(ret, R.id.preview);
        mGuidance = findTypedView(ret, R.id.bottom_text);
        // The bar shows Left and Right, the side to show highlighted.
        PalmVerifyCaptureSetView sets = findTypedView(ret, R.id.set_view);
        sets.setSets(2);
        sets.setFinished(isLeftPalm() ? 0 : 1);
        showPlacePalm();
        return ret;
    }

    private void showPlacePalm()
    {
        mGuidance.setText(isLeftPalm() ? R.string.palm_place_left : R.string.palm_place_right);
    }

    @Override
    public void startPreview()
    {
        // mSurfaceView is null before onCreateView has run. mActive stops a second start while one
        // is running.
        if (mFinishing || mActive || mSurfaceView == null)
        {
            return;
        }
        // Starts once the camera permission is held; onPermissionsResult calls back here.
        if (checkAndRequestPermissions(new String[] { "android.permission.CAMERA" },
                new String[] { IMSR.getRString(getActivity(), "camera_permissions_request") }, true) != ALL_PERMISSIONS_GRANTED)
        {
            return;
        }
        // Set before opening. If opening fails, finish clears it again through stopPreview.
        mActive = true;
        try
        {
            // The engine is made before the camera. If Camera.open then throws, stopPreview in
            // finish still disposes it.
            mEngine = new PalmBiometrics(CaptureAlgorithm.get(CaptureTypes.CAPTURE_TYPE_PALM).getLicenseData());
            Camera.CameraInfo info = new Camera.CameraInfo();
            // getFrontCameraId fills info for the chosen camera, and its orientation is passed to
            // the engine below.
            mCamera = Camera.open(getFrontCameraId(info));
            mPreviewSize = mCamera.getParameters().getPreviewSize();
            // A setting: its status goes unchecked, the frames' status tells whether the engine runs.
            mEngine.SetCameraOrientation(info.orientation);
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        }
        catch (IOException | RuntimeException e)
        {
            finish(e);
            return;
        }
        // The thread keeps its own reference, because stopPreview nulls mEngine.
        final PalmBiometrics engine = mEngine;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Ends when the engine is disposed: WaitMessage then gives null.
                PalmMessage message;
                while ((message = engine.WaitMessage()) != null)
                {
                    final PalmMessage m = message;
                    // Each message is handed to the main thread, in the order received.
                    mMain.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onMessage(m);
                        }
                    });
                }
            }
        }, "PalmMessages").start();
    }

    /**
     * The front camera, else the first; info is left holding the chosen camera's.
     */
    private static int getFrontCameraId(Camera.CameraInfo info)
    {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++)
        {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                return i;
            }
        }
        // No front camera: info is read again for camera 0, since the loop left it holding the
        // last camera's.
        Camera.getCameraInfo(0, info);
        return 0;
    }

    @Override
    public void stopPreview()
    {
        // May run more than once, from finish and from onFinished. Nulling the fields makes repeat
        // calls do nothing.
        mActive = false;
        mModeling = false;
        if (mCamera != null)
        {
            // The callback is removed first, so no frame reaches onPreviewFrame after the camera
            // is released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if (mEngine != null)
        {
            mEngine.dispose();
            mEngine = null;
        }
    }

    @Override
    public void onPermissionsResult(boolean allPermissionsGranted, boolean autoFailed)
    {
        // A refusal leaves the screen without a camera and reports nothing to the listener.
        if (allPermissionsGranted)
        {
            startPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        // Read once, so the check and both engine calls below use the same engine even if
        // stopPreview nulls the field.
        PalmBiometrics engine = mEngine;
        if (engine == null || mFinishing)
        {
            return;
        }
        // The frame's luminance plane (the first width * height bytes) as an 8 bit image.
        IWSException error = engineError(engine.ProcessFrame(new PalmFrame(mFrameId++, engine.Now(), 0, mPreviewSize.width, mPreviewSize.height, 8, data)));
        // A model of the palm is asked for once the engine has frames, one at a time.
        if (error == null && !mModeling)
        {
            // Set before asking, so the frames that follow don't ask again before the result
            // comes.
            mModeling = true;
            error = engineError(engine.Model());
        }
        if (error != null)
        {
            // mFinishing is set only when the posted finish runs, so later frames may call finish
            // again. Only the first call acts.
            finish(error);
        }
    }

    void onMessage(PalmMessage message)
    {
        // Messages posted before the capture ended may still arrive. They are dropped.
        if (mFinishing)
        {
            return;
        }
        // The status is checked before the message type, so an error ends the capture whatever the
        // message.
        IWSException error = engineError(message.status);
        if (error != null)
        {
            finish(error);
        }
        else if (message instanceof PalmsDetectedMessage)
        {
            // With no palm in view, the guidance goes back to asking for one.
            if (((PalmsDetectedMessage) message).palms.length == 0)
            {
                showPlacePalm();
            }
            else
            {
                mGuidance.setText(R.string.palm_hold_still);
            }
        }
        else if (message instanceof PalmModelingResultMessage)
        {
            CaptureSample sample = new CaptureSample();
            sample.mBioType = mBioType;
            sample.mContentType = "application/octet-stream";
            sample.mContent = ((PalmModelingResultMessage) message).data;
            mSamples.add(sample);
            // Lets the next frame ask for the next model.
            mModeling = false;
            // With 3 samples required, the third model result ends the capture.
            if (mSamples.size() >= mRequiredSamples)
            {
                finish(null);
            }
        }
    }

    /**
     * The error an engine status gives: none for Success and Timeout, an IWSException naming the
     * status for those from 0x8000 (UnknownError for a code the engine's Java side doesn't list).
     */
    static IWSException engineError(PalmStatus status)
    {
        // A missing status counts as an error.
        if (status == null)
        {
            status = PalmStatus.UnknownError;
        }
        // Any status whose value is at least UnknownError's is an error. Lower ones give null.
        return status.value >= PalmStatus.UnknownError.value
                ? new IWSException("cancelled", new String[] { "gmi.client.cancelled", status.name() })
                : null;
    }

    /**
     * Ends the capture once, on the main thread: complete with the samples when all were taken and
     * no error came, else cancelled with the error.
     */
    private void finish(final Throwable error)
    {
        // Posted, so that whichever thread reports, the check, the stop and the listener call all
        // happen on the main thread, one at a time.
        mMain.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mFinishing)
                {
                    return;
                }
                mFinishing = true;
                // Camera and engine are released before the listener hears of the end.
                stopPreview();
                CaptureListener listener = getCaptureListener();
                if (listener != null)
                {
                    // The back key and finish(null) with too few samples both end as cancelled
                    // with a null error.
                    if (error == null && mSamples.size() >= mRequiredSamples)
                    {
                        // The listener gets a copy, not mSamples itself.
                        listener.onCaptureComplete(new ArrayList<>(mSamples));
                    }
                    else
                    {
                        listener.onCaptureCancelled(error);
                    }
                }
            }
        });
    }

    @Override
    public void onFinished()
    {
        // Releases camera and engine when the screen ends without finish. After an earlier stop it
        // does nothing.
        stopPreview();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Returns true, so the back key goes no further than this screen.
            finish(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
