/*
 * Provides the base fragment for capture previews, together with a permission-request flow and
 * helpers for finding views and reading JSON parameters. Subclasses supply setParameters,
 * startPreview and stopPreview, and they may override canCapture, the key hooks and the two
 * permission callbacks. A permission request runs in two steps. checkAndRequestPermissions records
 * a random request code under mPermissionsLock and hands the missing permissions to the capture
 * listener. onRequestPermissionsResult later matches that code, clears the pending state and
 * reports the outcome. At most one request can be pending at a time, and a capture listener must
 * be set before one is sent.
 */
package com.syraren.ims.capture.preview;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.syraren.ims.IMSR;
import com.syraren.ims.api.IMSJSResponse;
import com.syraren.ims.api.SDKErrorCodeException;
import com.syraren.ims.capture.CaptureListener;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public abstract class CapturePreview extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback {

    protected CaptureListener mCaptureListener = null;

    /**
     * Defaults to true, so a subclass that does not override this reports every capture type as
     * capturable.
     */
    public boolean canCapture(Context appContext, String captureType) {
        return true;
    }

    public void setCaptureListener(CaptureListener listener) {
        mCaptureListener = listener;
    }

    public CaptureListener getCaptureListener() {
        return mCaptureListener;
    }

    public abstract void setParameters(JsonObject parameters);

    public abstract void startPreview();

    public abstract void stopPreview();

    /**
     * The key hooks all return false by default, which means the event is not handled, so
     * subclasses override only the keys they use.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }

    public void onFinished() {}

    //region Permissions
    private boolean mPermissionsRequestActive = false;
    /**
     * When set, a denied result also cancels the capture through the listener. It applies only to
     * the request that is currently pending.
     */
    private boolean mPermissionsAutoFailRequested = false;

    /**
     * Holds -1 while no request is pending. Generated codes run from 1 to Integer.MAX_VALUE - 1,
     * so a pending code can never equal this reset value.
     */
    private int mPermissionsRequestCode = -1;
    /**
     * Guards the three pending-request fields, so that sending a request and receiving its result
     * cannot interleave.
     */
    private final Object mPermissionsLock = new Object();

    public static final int ALL_PERMISSIONS_GRANTED = 0;
    public static final int PERMISSIONS_REQUEST_STARTED = 1;
    public static final int PERMISSIONS_REQUEST_ALREADY_IN_PROGRESS = -1;

    public static final String PERMISSIONS_DENIED_ERROR_CODE = "sdk.granular_permissions_denied";

    /**
     * Returns ALL_PERMISSIONS_GRANTED when nothing is missing and no request is sent. It returns
     * PERMISSIONS_REQUEST_STARTED when the listener was asked, or
     * PERMISSIONS_REQUEST_ALREADY_IN_PROGRESS while an earlier request is still waiting for its
     * result.
     */
    public int checkAndRequestPermissions(String[] permissions, String[] requestStrings, boolean autoFail) {
        int ret = PERMISSIONS_REQUEST_STARTED;
        synchronized (mPermissionsLock) {
            if (permissions == null) throw new IllegalArgumentException("'permissions' array cannot be null");
            if (permissions.length == 0) throw new IllegalArgumentException("'permissions' array cannot be of zero length");
            // A null requestStrings becomes an array of nulls, so each permission is requested
            // without an explanation string.
            if (requestStrings == null) requestStrings = new String[permissions.length];
            if (requestStrings.length != permissions.length) throw new IllegalArgumentException("'requestStrings' array length must match the 'permissions' argument length.");
            if (mPermissionsRequestActive) {
                ret = PERMISSIONS_REQUEST_ALREADY_IN_PROGRESS;
            } else {
                List<String> neededPermissions = new ArrayList<>(permissions.length);
                List<String> permissionRequestStrings = new ArrayList<>(permissions.length);
                // Only permissions that are not yet granted are forwarded, and each keeps its
                // paired request string. For example, with [CAMERA, RECORD_AUDIO] and only CAMERA
                // granted, the request carries just RECORD_AUDIO and its string.
                for (int i = 0; i < permissions.length; ++i) {
                    String permission = permissions[i];
                    int result = ContextCompat.checkSelfPermission(getActivity(), permission);
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        neededPermissions.add(permission);
                        permissionRequestStrings.add(requestStrings[i]);
                    }
                }
                if (neededPermissions.size() == 0) {
                    ret = ALL_PERMISSIONS_GRANTED;
                } else {
                    String[] ungrantedPermissions = neededPermissions.toArray(new String[neededPermissions.size()]);
                    String[] ungrantedPermissionsRequestStrings = permissionRequestStrings.toArray(new String[neededPermissions.size()]);
                    // The code and flags are set before the request, so a result that arrives
                    // synchronously can already match it. They are set only when a request is
                    // actually sent. When everything is already granted, no result is expected.
                    mPermissionsRequestCode = generateRequestCode();
                    mPermissionsRequestActive = true;
                    mPermissionsAutoFailRequested = autoFail;
                    // There is no null check here, so the capture listener must already be set.
                    getCaptureListener().requestPermissions(ungrantedPermissions, ungrantedPermissionsRequestStrings, mPermissionsRequestCode);
                }
            }
            return ret;
        }
    }

    private int generateRequestCode() {
        SecureRandom random = new SecureRandom();
        // nextInt(Integer.MAX_VALUE - 1) yields 0 to MAX_VALUE - 2, and adding 1 shifts this to 1
        // to MAX_VALUE - 1. The result is never 0 and never -1.
        return random.nextInt(Integer.MAX_VALUE - 1) + 1;
    }

    /**
     * This is called for every result that reaches this fragment, including results whose code
     * does not match the pending request.
     */
    public void onRawPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
    /**
     * Called only for the result that matches the pending request, after the state is cleared and
     * after any auto-fail cancellation has been sent.
     */
    public void onPermissionsResult(boolean allPermissionsGranted, boolean autoFailed) {}

    @Override
    final public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        synchronized (mPermissionsLock) {
            // A result with a stale or foreign code leaves the pending request untouched. Only the
            // raw callback below sees it.
            if ((mPermissionsRequestActive) && (requestCode == mPermissionsRequestCode)) {
                // Clearing the state first lets a new request be started as soon as this one is
                // reported, including from inside the callbacks.
                mPermissionsRequestActive = false;
                mPermissionsRequestCode = -1;
                // An empty grantResults array means the request was interrupted, so it counts
                // as not granted.
                boolean allPermissionsGranted = grantResults.length > 0;
                boolean autoFailed = false;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        break;
                    }
                }
                // The auto-fail flag is consumed whatever the outcome, so it cannot carry over to
                // the next request.
                if (mPermissionsAutoFailRequested) {
                    mPermissionsAutoFailRequested = false;
                    if (!allPermissionsGranted) {
                        autoFailed = true;
                        CaptureListener listener = getCaptureListener();
                        if (listener != null) {
                            listener.onCaptureCancelled(new SDKErrorCodeException(new IMSJSResponse(PERMISSIONS_DENIED_ERROR_CODE)));
                        }
                    }
                }
                onPermissionsResult(allPermissionsGranted, autoFailed);
            }
            onRawPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    //endregion

    //region View Helpers
    public View findView(View parent, String id_name) {
        View ret = null;
        if ((parent != null) && (id_name != null)) {
            int id = IMSR.getRID(getActivity(), id_name);
            if (id != 0) ret = parent.findViewById(id);
        }
        return ret;
    }

    public View findView(View parent, int id) {
        return (((id == 0) || (parent == null)) ? null : parent.findViewById(id));
    }

    /**
     * The cast is unchecked, so a wrong target type only fails with ClassCastException where the
     * caller assigns the result.
     */
    public <V> V findTypedView(View parent, String id_name) { return (V)findView(parent, id_name); }
    public <V> V findTypedView(View parent, int id) { return (V)findView(parent, id); }

    /**
     * A null varargs array and null entries are skipped, so optional views can be passed without
     * checks.
     */
    public static void setOnClickListeners(View.OnClickListener listener, View ... views) {
        if (views != null) {
            for (View view : views) {
                if (view != null) view.setOnClickListener(listener);
            }
        }
    }
    //endregion

    //region Parameter helpers
    protected JsonElement __getFromParameters(String field, JsonObject parameters, JsonElement def) {
        JsonElement ret = def;
        if ((field != null) && (parameters != null)) {
            ret = parameters.get(field);
            if (ret == null) {
                JsonElement reqParams = parameters.get("request_parameters");
                ret = ((reqParams != null) && reqParams.isJsonObject()) ? reqParams.getAsJsonObject().get(field) : def;
                if (ret == null) ret = def;
            }
        }
        return ret;
    }

    /**
     * Non-numeric values and numbers below 1 give 1, and fractions are truncated. For example, 2.7
     * gives 2 and 0 gives 1.
     */
    public int __parseRequiredSamples(JsonObject parameters) {
        if (parameters != null) {
             JsonElement elem = __getFromParameters("required_samples", parameters, new JsonPrimitive(Integer.valueOf(1)));
            if ((elem != null) && (elem.isJsonPrimitive()) && (elem.getAsJsonPrimitive().isNumber())) {
                int num = elem.getAsJsonPrimitive().getAsNumber().intValue();
                if (num >= 1) return num;
            }
        }
        return 1;
    }

    /**
     * Returns null when "voiceDigits" is absent or is not an array. Elements that are not arrays
     * are dropped, and inner primitives become strings. For example, [["1","2"],[3],"x"] gives
     * {{"1","2"},{"3"}}.
     */
    public String[][] __parseVoiceDigits(JsonObject parameters) {
        if (parameters != null) {
            JsonElement elem = __getFromParameters("voiceDigits", parameters, null);
            if ((elem != null) && (elem.isJsonArray())) {
                List<String[]> voiceDigits = new ArrayList<>(elem.getAsJsonArray().size());
                for (JsonElement e : elem.getAsJsonArray()) {
                    if ((e != null) && (e.isJsonArray())) {
                        List<String> subDigits = new ArrayList<>(e.getAsJsonArray().size());
                        for (JsonElement e2 : e.getAsJsonArray()) {
                            if ((e2 != null) && (e2.isJsonPrimitive())) {
                                subDigits.add(e2.getAsJsonPrimitive().getAsString());
                            }
                        }
                        voiceDigits.add(subDigits.toArray(new String[subDigits.size()]));
                    }
                }
                return voiceDigits.toArray(new String[voiceDigits.size()][]);
            }
        }
        return null;
    }
    //endregion
}
