/*
 * Stand-in for Google Play services vision's CameraSource (the served library needs Google Play
 * services on a phone). Like the real one it opens android.hardware.Camera with the facing asked
 * for, shows the preview on the given surface, feeds a frame to its Detector at the requested
 * rate, and takes JPEG pictures through the camera. Frames carry only size, rotation and time (the
 * stand-in detector reads no pixels). When the camera hands back no JPEG bytes, as a camera
 * without a sensor does, the picture is a plain grey JPEG of the preview size.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.common.images.Size;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraSource {
    private static final String TAG = "CameraSource";
    private static final long RELEASE_WAIT_MS = 500;

    private final Context mContext;
    private final Detector<?> mDetector;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private float mRequestedFps = 30.0f;
    private int mRequestedWidth = 1024;
    private int mRequestedHeight = 768;
    private boolean mAutoFocus = false;

    private final Object mCameraLock = new Object();
    /** The open camera; users of the library reach it by reflection. */
    private Camera mCamera;
    private Size mPreviewSize;
    private int mRotation;
    private Thread mFrameThread;
    private volatile boolean mRunning;

    private CameraSource(Context context, Detector<?> detector) {
        mContext = context;
        mDetector = detector;
    }

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    public Size getPreviewSize() {
        return mPreviewSize;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        synchronized (mCameraLock) {
            if (mCamera != null) {
                return this;
            }
            int id = findCamera(mFacing);
            if (id == -1) {
                throw new IOException("No camera facing " + mFacing);
            }
            Camera camera = Camera.open(id);
            Camera.Parameters params = camera.getParameters();
            Size size = choosePreviewSize(params.getSupportedPreviewSizes());
            params.setPreviewSize(size.getWidth(), size.getHeight());
            if (mAutoFocus && params.getSupportedFocusModes() != null
                    && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            // The requested rate only paces the frame thread here; the real source also sets the
            // camera's preview frame-rate range from it.
            camera.setParameters(params);
            setRotation(camera, id);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            mCamera = camera;
            mPreviewSize = size;
            mRunning = true;
            mFrameThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    feedFrames();
                }
            }, "CameraSource frames");
            mFrameThread.setDaemon(true);
            mFrameThread.start();
        }
        return this;
    }

    /** Stops the frames and closes the camera; the source can be started again. */
    public void stop() {
        Thread frameThread;
        synchronized (mCameraLock) {
            mRunning = false;
            frameThread = mFrameThread;
            mFrameThread = null;
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        }
        if (frameThread != null && frameThread != Thread.currentThread()) {
            try {
                frameThread.join(RELEASE_WAIT_MS);
                // A frame can be stuck handing its result to a full buffer nobody reads any more.
                frameThread.interrupt();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void release() {
        stop();
        mDetector.release();
    }

    public void takePicture(final ShutterCallback shutter, final PictureCallback jpeg) {
        Camera camera;
        synchronized (mCameraLock) {
            camera = mCamera;
        }
        if (camera == null) {
            return;
        }
        // Called outside the lock: the callbacks may come at once, on this thread.
        camera.takePicture(shutter == null ? null : new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                shutter.onShutter();
            }
        }, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                if (jpeg != null) {
                    jpeg.onPictureTaken(data != null && data.length > 0 ? data : greyPicture());
                }
            }
        });
    }

    private byte[] greyPicture() {
        Bitmap bitmap = Bitmap.createBitmap(mPreviewSize.getWidth(), mPreviewSize.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    private void feedFrames() {
        long periodMs = Math.max(1L, (long) (1000 / mRequestedFps));
        while (mRunning) {
            Frame frame = new Frame.Builder()
                    .setSize(mPreviewSize.getWidth(), mPreviewSize.getHeight())
                    .setRotation(mRotation)
                    .setTimestampMillis(System.nanoTime() / 1000000L)
                    .build();
            try {
                mDetector.receiveFrame(frame);
                Thread.sleep(periodMs);
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                // A detector user that fails on one frame does not stop the preview.
                Log.w(TAG, "frame dropped", e);
            }
        }
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /** The supported size nearest the requested one, or the requested one if the camera lists none. */
    private Size choosePreviewSize(List<Camera.Size> supported) {
        Size best = new Size(mRequestedWidth, mRequestedHeight);
        if (supported != null) {
            int bestDiff = Integer.MAX_VALUE;
            for (Camera.Size s : supported) {
                int diff = Math.abs(s.width - mRequestedWidth) + Math.abs(s.height - mRequestedHeight);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    best = new Size(s.width, s.height);
                }
            }
        }
        return best;
    }

    /** Turns the on-screen preview upright and records the frames' rotation. */
    private void setRotation(Camera camera, int id) {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int degrees = wm != null ? wm.getDefaultDisplay().getRotation() * 90 : 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        int angle;
        int displayAngle;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360; // the front preview is mirrored
        } else {
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        mRotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
    }

    public static class Builder {
        private final CameraSource mSource;

        public Builder(Context context, Detector<?> detector) {
            mSource = new CameraSource(context, detector);
        }

        public Builder setRequestedFps(float fps) {
            mSource.mRequestedFps = fps;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocus) {
            mSource.mAutoFocus = autoFocus;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            mSource.mRequestedWidth = width;
            mSource.mRequestedHeight = height;
            return this;
        }

        public Builder setFacing(int facing) {
            mSource.mFacing = facing;
            return this;
        }

        public CameraSource build() {
            return mSource;
        }
    }
}
