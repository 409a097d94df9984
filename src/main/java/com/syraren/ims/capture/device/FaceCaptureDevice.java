/*
 * Camera capture device that runs a face detector over live preview frames, feeds each tracked
 * face to the buffers of registered observers, and takes still pictures that are rotated, scaled
 * and saved as PNG or JPEG files in the app cache directory. The expected order is initialize
 * (parse the JSON config, pick a camera by facing preference, build the detector and
 * CameraSource), then setSurfaceView, then startPreview, then startCapture. startCapture is either
 * called directly or triggered from the tracker by an AutoCaptureController. Each capture moves
 * the state from preview started to capture started and back in onPictureTaken, while a one-permit
 * semaphore held across the picture lets waitForFinishingCaptures block until it completes.
 * destroy releases the camera and deletes every captured file.
 */
package com.syraren.ims.capture.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Detector.Detections;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.LargestFaceFocusingProcessor;
import com.syraren.ims.capture.ImageHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceCaptureDevice extends CaptureDevice implements CameraSource.PictureCallback {

    /**
     * One permit, taken by startCapture before takePicture and given back at the end of
     * onPictureTaken, so at most one picture is in flight and waitForFinishingCaptures can wait on
     * it.
     */
    Semaphore mCaptureLock = new Semaphore(1);

    /**
     * Holds the application context set by initialize; initCameraInfo and onPictureTaken
     * dereference it, so initialize must run first.
     */
    WeakReference<Context> mContext = null;

    /**
     * These initializers only hold before initialize, because setInitParameters resets most of
     * them; mFaceDetection and mFlash keep these values unless the config sets them, and
     * mCompressFormat stays PNG only when the config is null.
     */
    Size mRequestedPreviewSize = new Size(640, 480);
    float mRequestedPreviewFPS = 30.0f;
    boolean mSpeedOverAccuracy = false;
    boolean mAllLandmarks = true;
    boolean mAllClassifications = true;
    boolean mFaceDetection = true;
    /**
     * Order matters: initCameraInfo tries facings in list order, so front is preferred over back.
     */
    List<String> mPrefCameraFacing = Arrays.asList(CAMERA_FACING_FRONT, CAMERA_FACING_BACK);
    int mJPEGQuality = 75;
    boolean mAutoFocus = false;
    boolean mScaleImage = true;
    boolean mFlash = false;
    CompressFormat mCompressFormat = CompressFormat.PNG;

    /**
     * The camera chosen by initCameraInfo, or null when no camera matches; initialize only
     * succeeds when this is set.
     */
    Camera.CameraInfo mProbableCameraInfo = null;
    /**
     * Display rotation in degrees (0, 90, 180 or 270), from the window manager's 0..3 rotation
     * constant times 90.
     */
    int mGraphicsRotationClockwise = 0;
    /**
     * Sensor mounting orientation of the chosen camera in degrees, as reported by
     * CameraInfo.orientation.
     */
    int mPreviewRotationClockwise = 0;
    
    /**
     * Listener used by the no-argument startCapture, including the call the tracker makes for auto
     * capture.
     */
    PictureListener mAutoListener = null;
    private boolean mAutoCapture = false;
    private boolean mRotateCapturedPicture = true;

    public static final String CONFIG_FIELD_PREVIEW_SIZE = "preview_size";
    public static final String CONFIG_FIELD_PREVIEW_FPS = "preview_fps";
    public static final String CONFIG_FIELD_SPEED_OVER_ACCURACY = "speed_over_accuracy";
    public static final String CONFIG_FIELD_ALL_LANDMARKS = "all_landmarks";
    public static final String CONFIG_FIELD_ALL_CLASSIFICATIONS = "all_classifications";
    public static final String CONFIG_FIELD_FACE_DETECTION = "face_detection";
    public static final String CONFIG_FIELD_CAMERA_FACING = "camera_facing";
    public static final String CONFIG_FIELD_JPEG_QUALITY = "jpeg_quality";
    public static final String CONFIG_FIELD_AUTO_FOCUS = "auto_focus";
    public static final String CONFIG_FIELD_SCALE_IMAGE = "scale_image";
    public static final String CONFIG_FIELD_FLASH = "flash";
    public static final String CONFIG_FIELD_COMPRESS_FORMAT = "compress_format";
    public static final String CONFIG_FIELD_SHOULD_AUTO_CAPTURE = "should_auto_capture";
    public static final String CONFIG_FIELD_SHOULD_ROTATE_CAPTURED_PICTURE = "should_rotate_picture";

    public static final String COMPRESS_FORMAT_PNG = "png";
    public static final String COMPRESS_FORMAT_JPG = "jpg";
    public static final String COMPRESS_FORMAT_DEFAULT = COMPRESS_FORMAT_JPG;

    /**
     * MIME type recorded on each saved file, looked up by the compress format in use.
     */
    private static final HashMap<Bitmap.CompressFormat, String> COMPRESS_FORMAT_MIME_TYPES = new HashMap<Bitmap.CompressFormat, String>();
    /**
     * Maps config strings to formats; a compress_format value that is not a key here falls back to
     * JPEG.
     */
    private static final HashMap<String, Bitmap.CompressFormat> COMPRESS_FORMAT_HASH_MAP = new HashMap<String, Bitmap.CompressFormat>();

    static {
        COMPRESS_FORMAT_MIME_TYPES.put(CompressFormat.PNG, "image/png");
        COMPRESS_FORMAT_MIME_TYPES.put(CompressFormat.JPEG, "image/jpeg");

        COMPRESS_FORMAT_HASH_MAP.put(COMPRESS_FORMAT_PNG, CompressFormat.PNG);
        COMPRESS_FORMAT_HASH_MAP.put(COMPRESS_FORMAT_JPG, CompressFormat.JPEG);
    }
    
    public static final String CAMERA_FACING_FRONT = "front";
    public static final String CAMERA_FACING_BACK = "back";
    
    private static final Set<String> CAMERA_FACING_VALUES = new HashSet<String>(
            Arrays.asList(new String[] { CAMERA_FACING_FRONT, CAMERA_FACING_BACK }));

    /**
     * Resets the defaults, then overrides each one from the JSON config; a missing or mistyped key
     * keeps its default because the opt getters return the fallback. Only the JSONObject
     * constructor can throw here, so malformed JSON leaves every default in place and is only
     * printed.
     */
    private void setInitParameters(String config) {
        // Initialize default values.
        mRequestedPreviewSize = new Size(640, 480);
        mRequestedPreviewFPS = 24.0f;
        mSpeedOverAccuracy = true;
        mAllLandmarks = true;
        mAllClassifications = true;
        mPrefCameraFacing = Arrays.asList(CAMERA_FACING_FRONT, CAMERA_FACING_BACK);
        mJPEGQuality = 75;
        mAutoFocus = false;
        mScaleImage = true;
        mAutoCapture = false;
        mRotateCapturedPicture = true;

        if (config != null) {
            JSONObject configObj;
            try {
                configObj = new JSONObject(config);
                JSONArray szArray = configObj.optJSONArray(CONFIG_FIELD_PREVIEW_SIZE);
                // Needs at least two entries; each non-integer entry falls back to its default
                // dimension, e.g. [1280, "x"] gives 1280x480.
                if (szArray != null && szArray.length() > 1) {
                    mRequestedPreviewSize = new Size(szArray.optInt(0, mRequestedPreviewSize.getWidth()),
                            szArray.optInt(1, mRequestedPreviewSize.getHeight()));
                }

                mRequestedPreviewFPS = (float) configObj.optDouble(CONFIG_FIELD_PREVIEW_FPS, mRequestedPreviewFPS);
                mSpeedOverAccuracy = configObj.optBoolean(CONFIG_FIELD_SPEED_OVER_ACCURACY, mSpeedOverAccuracy);
                mAllLandmarks = configObj.optBoolean(CONFIG_FIELD_ALL_LANDMARKS, mAllLandmarks);
                mAllClassifications = configObj.optBoolean(CONFIG_FIELD_ALL_CLASSIFICATIONS, mAllClassifications);
                mAutoFocus = configObj.optBoolean(CONFIG_FIELD_AUTO_FOCUS, mAutoFocus);
                mFaceDetection = configObj.optBoolean(CONFIG_FIELD_FACE_DETECTION, mFaceDetection);

                // Values other than "front" or "back" are dropped; if nothing valid remains, the
                // default front-then-back order is kept.
                JSONArray facingArr = configObj.optJSONArray(CONFIG_FIELD_CAMERA_FACING);
                if (facingArr != null && facingArr.length() != 0) {
                    List<String> list = new ArrayList<String>();
                    String facing = null;
                    for (int i = 0; i < facingArr.length(); i++) {
                        facing = facingArr.optString(i);
                        if (facing != null && CAMERA_FACING_VALUES.contains(facing)) {
                            list.add(facing);
                        }
                    }
                    if (list.size() != 0) {
                        mPrefCameraFacing = list;
                    }
                }

                // Passed later to Bitmap.compress, which ignores quality for PNG.
                mJPEGQuality = configObj.optInt(CONFIG_FIELD_JPEG_QUALITY, mJPEGQuality);
                mScaleImage = configObj.optBoolean(CONFIG_FIELD_SCALE_IMAGE, mScaleImage);
                mFlash = configObj.optBoolean(CONFIG_FIELD_FLASH, mFlash);
                mAutoCapture = configObj.optBoolean(CONFIG_FIELD_SHOULD_AUTO_CAPTURE, mAutoCapture);
                mRotateCapturedPicture = configObj.optBoolean(CONFIG_FIELD_SHOULD_ROTATE_CAPTURED_PICTURE,
                        mRotateCapturedPicture);

                // With a config present the format becomes JPEG unless compress_format is "png" or
                // "jpg".
                String format = configObj.optString(CONFIG_FIELD_COMPRESS_FORMAT, COMPRESS_FORMAT_DEFAULT);
                mCompressFormat = COMPRESS_FORMAT_HASH_MAP.get(COMPRESS_FORMAT_DEFAULT);
                if (COMPRESS_FORMAT_HASH_MAP.containsKey(format)) {
                    mCompressFormat = COMPRESS_FORMAT_HASH_MAP.get(format);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any requested value other than "front" counts as back; callers only pass values already
     * checked against CAMERA_FACING_VALUES.
     */
    private boolean satisfiesPref(int foundDir, String requestedDir) {
        return requestedDir.equals(CAMERA_FACING_FRONT) ? foundDir == Camera.CameraInfo.CAMERA_FACING_FRONT
                : foundDir == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * Picks the first camera that matches the preferences in their order: for ["back", "front"], a
     * back camera wins even if a front one has a lower index. Also records the sensor and display
     * rotations that initialize uses to orient the preview size.
     */
    private void initCameraInfo() {
        mGraphicsRotationClockwise = 0;
        mPreviewRotationClockwise = 0;
        mProbableCameraInfo = null;

        Camera.CameraInfo tempInfo = new Camera.CameraInfo();
        for (String pref : mPrefCameraFacing) {
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, tempInfo);
                if (satisfiesPref(tempInfo.facing, pref)) {
                    // tempInfo is reused for every query, so breaking right after the match is
                    // what keeps it describing the chosen camera.
                    mProbableCameraInfo = tempInfo;
                    break;
                }
            }

            if (mProbableCameraInfo != null) {
                break;
            }
        }

        if (mProbableCameraInfo != null) {
            this.mPreviewRotationClockwise = mProbableCameraInfo.orientation;
        }

        WindowManager winMan = (WindowManager) this.mContext.get().getSystemService(Context.WINDOW_SERVICE);

        if (winMan != null) {
            // Example: ROTATION_90 has the value 1, which gives 90 degrees.
            this.mGraphicsRotationClockwise = winMan.getDefaultDisplay().getRotation() * 90;
        }
    }

    /**
     * Sets the facing from the chosen camera so CameraSource opens the same kind of camera that
     * initCameraInfo found; without a chosen camera the builder's default facing is used.
     */
    private CameraSource buildCameraSource(Context ctx, Detector<Face> detector, Size previewSize) {
        CameraSource.Builder builder = new CameraSource.Builder(ctx, detector);
        builder.setRequestedFps(this.mRequestedPreviewFPS).setAutoFocusEnabled(mAutoFocus)
                .setRequestedPreviewSize(previewSize.getWidth(), previewSize.getHeight());
        if(this.mProbableCameraInfo != null) {
            if (this.mProbableCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                builder.setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
            } else if (this.mProbableCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                builder.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
            }
        }
        return builder.build();
    }

    /**
     * Notified when a picture has been taken.
     */
    public interface PictureListener {
        public void onPictureTaken();
    }

    private class FaceTrackerFactory implements MultiProcessor.Factory<Face> {

        @Override
        public Tracker<Face> create(Face face) {
            // A new tracker per face; each one feeds the same observers and the same auto capture
            // controller.
            return new FaceTracker();
        }
    }

    /**
     * Feeds tracked faces to the observers' buffers and drives auto capture.
     */
    private class FaceTracker extends Tracker<Face> {

        FaceTracker() {

        }

        @Override
        public void onNewItem(int faceId, Face item) {
        }

        /**
         * Called for each frame in which the tracked face is updated.
         */
        @Override
        public void onUpdate(Detections<Face> detectionResults, Face face) {
            try {
                for (CaptureObserver observer : mObservers) {
                    if(observer.getCaptureBuffer() != null) {
                        // put may block on a full buffer; the InterruptedException is caught
                        // below, so an interrupt skips the remaining observers and auto capture
                        // for that frame.
                        observer.getCaptureBuffer().put(face);
                    }
                }

                if (mAutoCapture) {
                    // Copied to a local so a concurrent setAutoCaptureController(null) cannot null
                    // it between the check and the calls.
                    AutoCaptureController controller = mAutoController;
                    if (controller != null) {
                        controller.onFaceUpdate(detectionResults, face);
                        if (controller.shouldAutoCapture()) {
                            // Clearing the controller makes auto capture fire once; a new
                            // controller must be set to arm it again.
                            mAutoController = null;
                            // Goes through startCapture(mAutoListener), which does nothing unless
                            // the preview has started.
                            startCapture();
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMissing(Detections<Face> detectionResults) {
        }

        @Override
        public void onDone() {
        }
    }

    protected CameraSource mCameraSource = null;
    protected SurfaceView mSurfaceView = null;

    public FaceCaptureDevice() {
    }

    @SuppressLint("InlinedApi")
    @Override
    public boolean initialize(Context ctx, String config) {
        if (ctx == null) { throw new IllegalArgumentException("Context parameter cannot be null."); }

        // Only the application context is kept, and only through a weak reference.
        this.mContext = new WeakReference<Context>(ctx.getApplicationContext());
        setInitParameters(config);

        // Must follow setInitParameters, which sets the facing preferences, and the mContext
        // assignment, because it reads the window manager.
        initCameraInfo();

        boolean success = false;
        // Without a matching camera nothing is built, the state is left as it was and false is
        // returned.
        if (this.mProbableCameraInfo != null) {

            Detector<Face> detector;
            if (mFaceDetection) {
                // A face detector is used to detect faces
                detector = new FaceDetector.Builder(ctx.getApplicationContext())
                        .setMode(
                                mSpeedOverAccuracy ? FaceDetector.FAST_MODE
                                        : FaceDetector.ACCURATE_MODE)
                        .setProminentFaceOnly(true)
                        .setTrackingEnabled(true)
                        .setLandmarkType(mAllLandmarks ? FaceDetector.ALL_LANDMARKS : FaceDetector.NO_LANDMARKS)
                        .setClassificationType(
                                mAllClassifications ? FaceDetector.ALL_CLASSIFICATIONS
                                        : FaceDetector.NO_CLASSIFICATIONS).build();

                // Tracks only the largest face: the processor hands its updates to a single
                // FaceTracker.
                LargestFaceFocusingProcessor processor = new LargestFaceFocusingProcessor.Builder(detector,
                        new FaceTracker()).build();
                detector.setProcessor(processor);
            }
            else {
                // Detector that reports no faces, so the camera preview still runs but no tracker,
                // observer buffer or auto capture is ever fed.
                detector = new Detector<Face>() {

                    @Override
                    public SparseArray<Face> detect(Frame frame) {
                        return new SparseArray<Face>();
                    }
                };
            }
            

            if (!detector.isOperational()) {
                // The detector may not be usable yet; this is only logged.
                Log.w(TAG, "Face detector dependencies are not yet available.");
            }

            Size previewSize = this.mRequestedPreviewSize;
            // Combined sensor and display rotation; an odd multiple of 90 means the preview is
            // sideways, so width and height are swapped. Example: sensor 270 plus display 0 gives
            // 270/90 = 3, which is odd, so 640x480 becomes 480x640; sensor 270 plus display 90
            // gives 360, which is even, so the size is unchanged.
            int totalPreviewDisplayOrientation = mPreviewRotationClockwise + mGraphicsRotationClockwise;
            if (totalPreviewDisplayOrientation / 90 % 2 == 1) {
                previewSize = new Size(previewSize.getHeight(), previewSize.getWidth());
            }
            this.mCameraSource = buildCameraSource(ctx, detector, previewSize);
            // Observers and captured files are created only here, so addObserver needs a
            // successful initialize first.
            this.mObservers = new Vector<CaptureObserver>();
            this.mCapturedFiles = new Vector<CapturedFile>();
            success = true;
            this.setState(STATE_INITIALIZED);
        }

        return success;
    }

    /**
     * Returns the preview size that is currently in use by the underlying camera.
     * 
     * @return the size of the preview frames from the camera, in pixels.
     */
    public Size getPreviewSize() {
        // Null before initialize, after destroy, or after a failed startPreview; otherwise the
        // size CameraSource chose, which may differ from the requested one.
        Size size = null;
        CameraSource source = this.mCameraSource;
        if (source != null) {
            size = source.getPreviewSize();
        }

        return size;
    }

    @Override
    public synchronized void addObserver(CaptureObserver observer) throws InvalidDeviceBufferException {
        if (observer != null) {
            Object captureBuffer = observer.getCaptureBuffer();
            try {
                // Class.cast throws only for a non-null buffer of another type; a null buffer
                // passes, and onUpdate later skips it.
                FaceDetectorBuffer.class.cast(captureBuffer);
                mObservers.add(observer);
            } catch (ClassCastException e) {
                String classNames[] = { "com.syraren.capture.device.FaceDetectorBuffer", captureBuffer.getClass().getName() };
                throw new InvalidDeviceBufferException(classNames);
            }
        }
    }
    
    @Override
    public synchronized void destroy() {
        if(this.mCameraSource != null) {
            this.mCameraSource.release();
            this.mCameraSource = null;
        }
        
        this.mSurfaceView = null;
        setState(STATE_UNINITIALIZED);
        this.mObservers = null;
        // Captured files are deleted here, so consumers must read them before calling destroy.
        if(mCapturedFiles != null) {
            for(CapturedFile file : mCapturedFiles) {
                if(file != null) {
                    file.delete();
                }
            }
            mCapturedFiles = null;
        }
        setAutoCaptureController(null);
        setPictureListener(null);
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        this.mSurfaceView = surfaceView;
    }

    @Override
    public void startPreview() {
        // Needs both initialize and setSurfaceView; otherwise this silently does nothing.
        if(this.mCameraSource != null && this.mSurfaceView != null) {
            try {
                this.mCameraSource.start(this.mSurfaceView.getHolder());
                
                // The camera is reached only after start, since getCamera reads the camera that
                // CameraSource opened.
                Camera cam = getCamera();
                if(cam != null) {
                    Parameters params = cam.getParameters();
                    if(params != null) {
                        // The camera produces its JPEG at full quality; the configured
                        // mJPEGQuality is applied later, when the decoded picture is re-encoded.
                        params.setJpegQuality(100);
                        
                        if(mFlash) {
                            // Takes the first of on, torch and auto that the camera supports; if
                            // none is supported, the flash mode is left unchanged.
                            String flashMode = findFirstSupported(params.getSupportedFlashModes(), DESIRED_FLASH_MODES);
                            if(flashMode != null && !flashMode.isEmpty()) {
                                params.setFlashMode(flashMode);
                            }
                        }
                        
                        if(mAutoFocus) {
                            // Prefers continuous video focus, then continuous picture focus, then
                            // auto focus.
                            String focusMode = findFirstSupported(params.getSupportedFocusModes(), DESIRED_FOCUS_MODES);
                            if(focusMode != null && !focusMode.isEmpty()) {
                                params.setFocusMode(focusMode);
                            }
                        }
                        cam.setParameters(params);
                    }
                }
                setState(STATE_PREVIEW_STARTED);
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
                // On failure the source is released and nulled while the state is left unchanged,
                // so preview cannot start again until initialize runs again.
                this.mCameraSource.release();
                this.mCameraSource = null;
                
            }
        }
    }
    
    /**
     * Sets the listener to be notified for taken pictures for auto capture.
     * @param listener the listener notified when the picture is taken.
     */
    public void setPictureListener(PictureListener listener) {
        this.mAutoListener = listener;
    }
    
    /**
     * Sets an {@link AutoCaptureController} that controls whether or not an image is captured.
     * @param controller the controller whose {@link AutoCaptureController#shouldAutoCapture()} method is called to
     * determine whether or not to take the picture.
     */
    public void setAutoCaptureController(AutoCaptureController controller) {
        this.mAutoController = controller;
    }
    

    /**
     * Receives face updates and decides when a picture is taken automatically.
     */
    public interface AutoCaptureController {
        
        /**
         * Checked after each onFaceUpdate call; a true result triggers one capture and detaches
         * the controller.
         */
        public boolean shouldAutoCapture();
        
        void onFaceUpdate(Detections<Face> detectionResults, Face face);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void startCapture() {
        this.startCapture(this.mAutoListener);
    }
    
    private AutoCaptureController mAutoController;
    /**
     * Ordered by preference; findFirstSupported returns the first entry that also appears in the
     * camera's supported list.
     */
    static final String[] DESIRED_FLASH_MODES = {
        Parameters.FLASH_MODE_ON,
        Parameters.FLASH_MODE_TORCH,
        Parameters.FLASH_MODE_AUTO
    };
    static final String[] DESIRED_FOCUS_MODES = {
        Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
        Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
        Parameters.FOCUS_MODE_AUTO
    };
    public AutoCaptureController getAutoCaptureController() {
        return this.mAutoController;
    }
    
    /**
     * Returns the first desired entry present in supported, or null when none is present or either
     * list is null.
     */
    private static String findFirstSupported(List<String> supported, String[] desired) {
        if(supported != null && desired != null) {
            for(String s : desired) {
                if(supported.contains(s)) {
                    return s;
                }
            }
        }
        return null;
    }

    public void startCapture(final PictureListener listener) {
        synchronized (this) {
            // The synchronized check-and-set lets only one caller move from preview started to
            // capture started; any other caller returns at once.
            if (this.getState() != STATE_PREVIEW_STARTED) {
                Log.d("FaceCaptureDevice", "startCapture called but state is not STATE_PREVIEW_STARTED");
                return;
            }
            this.setState(STATE_CAPTURE_STARTED);
        }

        // Released in onPictureTaken, which also restores STATE_PREVIEW_STARTED.
        mCaptureLock.acquireUninterruptibly();
        CameraSource source = mCameraSource;
        if (source != null) {
            source.takePicture(null, new CameraSource.PictureCallback() {

                @Override
                public void onPictureTaken(byte[] bytes) {
                    // Saves the picture and adds it to the captured files before the listener
                    // runs, so the listener can already find the new file.
                    FaceCaptureDevice.this.onPictureTaken(bytes);
                    if (listener != null) {
                        listener.onPictureTaken();
                    }
                }
            });
        }
    }

    @Override
    public String getId() {
        return "com.syraren.capture.FaceCaptureDevice";
    }

    @Override
    public final String getName() {
        return "Face Capture Device";
    }

    @Override
    public String getVersion() {
        return "2.0";
    }

    @Override
    public String getVendor() {
        return "Acme Devices Ltd.";
    }

    @Override
    public String getType() {
        return "CAMERA";
    }
    
    /**
     * Reads the Camera held inside CameraSource by reflection, from the first declared field of
     * type Camera. Returns null if that field is unset or no such field exists; runtime errors
     * such as access failures are swallowed.
     */
    private Camera getCamera() {
        Camera cam = null;
        try {
            Field[] declaredFields = CameraSource.class.getDeclaredFields();
            for (Field field : declaredFields) {
                if (field.getType() == Camera.class) {
                    field.setAccessible(true);
                    try {
                        cam = (Camera) field.get(this.mCameraSource);
                        if (cam != null) {
                            return cam;
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        } catch (RuntimeException e) {
        }
        return null;
    }
    

    /**
     * Returns 0, 90, 180 or 270 clockwise degrees from the EXIF orientation, or -1 when the
     * orientation is unknown; mirrored orientations also give -1.
     */
    protected int getRotationFromExif(byte[] bytes) {
        // Try the ImageHeaderParser first.
        ImageHeaderParser parser = new ImageHeaderParser(
                new ByteArrayInputStream(bytes)
                , null);
        int orientation = -1;
        try {
            orientation = parser.getOrientation();
        } catch (IOException e) {}
        
        // Map a known EXIF orientation to degrees.
        if(orientation != -1) {
            if(orientation == ExifInterface.ORIENTATION_NORMAL) {
                return 0;
            }
            else if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            }
            else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            }
        }
        // Fall back to ExifInterface.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String rotationString = null;
            try {
                ExifInterface exifInterface = new ExifInterface(new ByteArrayInputStream(bytes));
                rotationString = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
                
                if(rotationString != null && !rotationString.isEmpty()) {
                    orientation = Integer.parseInt(rotationString);
                    switch(orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    case ExifInterface.ORIENTATION_NORMAL:
                        return 0;
                    }
                }
                return -1;
            } catch (IOException e) {
                
            } catch(NumberFormatException e) {
                
            }
        }
        
        return -1;
    }
    
    /**
     * Decodes the JPEG, then applies one matrix for the EXIF rotation and a scale to 720 pixels
     * wide that keeps the aspect ratio; returns null if decoding fails. Example: a 1920x1080
     * picture tagged 90 becomes 1080x1920 after rotation, with aspect ratio 0.5625, so the height
     * is 720/0.5625 = 1280 and both scale factors are 720/1080 = 0.667, giving 720x1280.
     */
    protected Bitmap getScaledPicture (byte[] bytes) {
        Bitmap large = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if(large != null) {
            Bitmap small = large;
            Matrix trans = null;
            if(mScaleImage || mRotateCapturedPicture) {
                trans = new Matrix();
                
                boolean switchDims = false;
                if (this.mRotateCapturedPicture) {
                    int orientation = getRotationFromExif(bytes);
                    if(orientation == -1) {
                        // An unknown orientation is treated as no rotation.
                        orientation = 0;
                    }
                    switchDims = (orientation / 90 & 1) == 1;
                    
                    // Rotates about the centre; createBitmap fits its output to the transformed
                    // bounds, so this offset does not shift the result.
                    trans.preRotate(orientation, 0.5f * large.getWidth(), 0.5f * large.getHeight());
                }
                
                if(mScaleImage) {
                    float postRotationWidth = switchDims ? large.getHeight() : large.getWidth();
                    float postRotationHeight = switchDims ? large.getWidth() : large.getHeight();
                    
                    float desiredWidth = 720.0f;
                    float aspectRatio = postRotationWidth / postRotationHeight;
                    float desiredHeight = desiredWidth / aspectRatio;
                    // postScale applies after the rotation, so the factors are in post-rotation
                    // axes; smaller pictures are scaled up to 720 as well.
                    trans.postScale(desiredWidth / postRotationWidth, desiredHeight / postRotationHeight);
                }
                
                // With an identity matrix, e.g. no rotation and a picture already 720 wide, the
                // decoded bitmap is returned as is, without copying or recycling it.
                if(!trans.isIdentity()) {
                    small = Bitmap.createBitmap(large, 0, 0, large.getWidth(), large.getHeight(), trans, true);
                    large.recycle();
                }
            }
            
            return small;
        }
        
        return large;
    }
    

    @Override
    public void onPictureTaken(byte[] bytes) {
        Log.d("CAMERA", "onPictureTaken");
        Bitmap picture = getScaledPicture(bytes);

        if (picture != null) {

            if (this.mContext != null) {
                File cacheDir = mContext.get().getCacheDir();
                if (cacheDir != null) {
                    CapturedFile cacheFile = new CapturedFile(cacheDir, UUID.randomUUID().toString());
                    boolean success = false;
                    try {
                        success = cacheFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (success) {
                        try (FileOutputStream os = new FileOutputStream(cacheFile)) {
                            picture.compress(mCompressFormat, mJPEGQuality, os);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException | IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        cacheFile.setMediaType(COMPRESS_FORMAT_MIME_TYPES.get(mCompressFormat));
                        Vector<CapturedFile> capturedFiles = mCapturedFiles;
                        if (capturedFiles != null) {
                            capturedFiles.add(cacheFile);
                        }
                    }
                }
            }

            picture.recycle();
        }
        // Runs even if decoding or saving failed, so the capture lock and the preview state are
        // always restored.
        mCaptureLock.release();
        this.setState(STATE_PREVIEW_STARTED);
    }

    /**
     * Blocks until no capture is in progress, then gives the permit straight back so later
     * captures can proceed.
     */
    public void waitForFinishingCaptures() {
        mCaptureLock.acquireUninterruptibly();
        mCaptureLock.release();
    }
}
