/*
 * Runs the device fingerprint prompt and turns its outcome into a one-byte CaptureSample for the
 * CaptureListener. onCreateView marks the view as created, and startPreview then calls
 * BiometricManager.authenticate with this object as the callback. A successful match reports byte
 * 0. An error reports byte 1, or hands off to device-credential confirmation, whose result comes
 * back through onActivityResult. A click on the blocking dialog reports byte 2, and cancellation
 * calls onCaptureCancelled. PreviewStateManager flags decide whether a prompt may start and
 * whether a result is delivered; a static counter of failed matches is shared by every instance.
 */
package com.syraren.ims.capture.preview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syraren.ims.IMSR;
import com.syraren.ims.R;
import com.syraren.ims.api.androidbiometric.BiometricCallback;
import com.syraren.ims.api.androidbiometric.BiometricManager;
import com.syraren.ims.api.androidbiometric.BiometricUtils;
import com.syraren.ims.api.androidbiometric.SimpleBiometricCallback;
import com.syraren.ims.capture.CaptureAlgorithm;
import com.syraren.ims.capture.CaptureListener;
import com.syraren.ims.capture.CaptureSample;

import java.util.Arrays;

/**
 * One instance takes dialog clicks, surface events and biometric results, so all of them meet in
 * the same state flags.
 */
public class AndroidOsFingerprintPreview extends CapturePreview
        implements DialogInterface.OnClickListener, SurfaceHolder.Callback, BiometricCallback {
    private CaptureListener mCaptureListener = null;
    /**
     * Holds the view-created, preview-active, requested, finishing and surface flags that
     * startPreview and the result callbacks read.
     */
    private PreviewStateManager mState = new PreviewStateManager();
    /**
     * The constructor seeds allow_password=true, but setParameters replaces the whole object, so
     * that default is lost unless the caller supplies it.
     */
    private JsonObject mParameters = new JsonObject();
    private SurfaceView mSurfaceView = null;
    /**
     * Per-instance count of failed-match events; in onAuthenticationError, the dialog shown on API
     * 28+ appears only while this is zero.
     */
    private int authFailEventCount = 0;

    /**
     * Static, so it keeps counting across instances for the life of the process; it goes back to 0
     * only after a successful match or a confirmed device credential.
     */
    private static int fingerprintAttemptCountForLockout = 0;
    private static final int NUM_FAILED_FINGERPRINTS_BEFORE_SECONDARY_AUTH = 20;

    /**
     * Tags the device-credential activity so onActivityResult can tell its result apart from other
     * requests.
     */
    private static final int REQUEST_CODE_BACKUP_AUTHENTICATE = 12;
    private static boolean sHaveLoggedFingerprintFailureYet = false;

    public AndroidOsFingerprintPreview() {
        mParameters.addProperty("allow_password", true);
    }

    @Override
    public boolean canCapture(Context ctx, String captureType) {
        // A null context gives false without asking BiometricUtils.
        return ctx != null ? BiometricUtils.isFingerprintAvailable(ctx) : false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears every flag so state from an earlier view doesn't leak into this one.
        mState.clear();
        mState.isCreatingView(true);
        Activity activity = getActivity();
        View ret = inflater.inflate(IMSR.getRLayout(activity, "generic_fingerprint_layout"), container, false);
        activity.setTitle(IMSR.getRID(activity, "string", "fingerprint_title"));
        // startPreview returns early until this flag is set.
        mState.isViewCreated(true);
        return ret;
    }

    private JsonElement getOrDefaultParam(String id, JsonElement def) {
        // Returns def when the parameters were set to null or lack the key.
        return mParameters != null && mParameters.has(id) ? mParameters.get(id) : def;
    }

    @Override
    public void setCaptureListener(CaptureListener listener) {
        mCaptureListener = listener;
    }

    @Override
    public CaptureListener getCaptureListener() {
        return mCaptureListener;
    }

    /**
     * The listener may be null here; then only the preview is stopped.
     */
    private void cancel(Throwable t) {
        stopPreview();
        CaptureListener listener = getCaptureListener();
        if (listener != null) listener.onCaptureCancelled(t);
    }

    @Override
    public void startPreview() {
        // Repeated calls while a prompt is active, finishing, or before the view exists do
        // nothing, so at most one authenticate call is made per active preview.
        if (mState.isFinishing() || mState.isPreviewActive() || !mState.isViewCreated()) return;
        mState.isPreviewActive(true);
        // Clears the pending request so surfaceChanged doesn't start a second prompt.
        mState.isPreviewRequested(false);
        getBiometricManager().authenticate(this);
    }

    /**
     * Builds a new manager on each call, so startPreview and the error-dialog path each get their
     * own instance.
     */
    private BiometricManager getBiometricManager() {
        return new BiometricManager.BiometricBuilder(getActivity())
                .setTitle(getString(R.string.fingerprint_title))
                .setSubtitle(getString(R.string.fingerprint_instructions))
                .setDescription("")
                .setNegativeButtonText(getString(R.string.cancel_button))
                .build();
    }

    void showNoFingerprintsDialog() {
        // Posted with runOnUiThread so callers on any thread can show the dialog; it cannot be
        // cancelled, so the OK button, which reaches onClick, is the only way out.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context ctx = getActivity();
                (new AlertDialog.Builder(ctx)
                        .setCancelable(false)
                        .setMessage(IMSR.getRString(ctx, "fingerprint_no_fingerprints_enrolled"))
                        .setPositiveButton(IMSR.getRString(ctx, "gmi_ok"), AndroidOsFingerprintPreview.this))
                        .show();
            }
        });
    }

    void showGenericFingerprintFailureDialog(final String failureMessage) {
        // The message is the localized prefix, a newline, then the given text.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context ctx = getActivity();
                (new AlertDialog.Builder(ctx)
                        .setCancelable(false)
                        .setMessage(IMSR.getRString(ctx, "fingerprint_generic_error_prefix") + "\n" + failureMessage)
                        .setPositiveButton(IMSR.getRString(ctx, "gmi_ok"), AndroidOsFingerprintPreview.this))
                        .show();
            }
        });
    }

    @Override
    public void stopPreview() {
        // Only clears the flag; nothing here calls into BiometricManager.
        if (mState.isPreviewActive()) {
            mState.isPreviewActive(false);
        }
    }

    private CaptureSample createContent(int status) {
        CaptureSample con = createCaptureSample();
        // The status keeps its low 8 bits as the single content byte, e.g. 2 becomes byte 2.
        con.mContent[0] = Integer.valueOf(status).byteValue();
        return con;
    }

    @Override
    public void setParameters(JsonObject parameters) {
        mParameters = parameters;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Starts a preview that was requested before the surface was ready.
        mState.isSurfaceAvailable(true);
        if (mState.isPreviewRequested()) startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mState.isSurfaceAvailable(false);
        if (mState.isPreviewActive()) stopPreview();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every button of either dialog completes the capture with status byte 2; which is
        // ignored.
        mCaptureListener.onCaptureComplete(Arrays.asList(createContent(2)));
    }

    @Override
    public void onSdkVersionNotSupported() {
        System.out.println("onSdkVersionNotSupported");
    }

    @Override
    public void onBiometricAuthenticationNotSupported() {
        System.out.println("onBiometricAuthenticationNotSupported");
    }

    @Override
    public void onBiometricAuthenticationNotAvailable() {
        System.out.println("onBiometricAuthenticationNotAvailable");
        // Set before the dialog so startPreview won't launch another prompt while it is showing.
        mState.isFinishing(true);
        showNoFingerprintsDialog();
    }

    @Override
    public void onBiometricAuthenticationPermissionNotGranted() {
        System.out.println("onBiometricAuthenticationPermissionNotGranted");
    }

    @Override
    public void onBiometricAuthenticationInternalError(String error) {
        System.out.println("onBiometricAuthenticationInternalError("+error+")");
    }

    @Override
    public void onAuthenticationFailed() {
        // The instance count gates the API 28+ dialog; the static count drives the switch to
        // device-credential confirmation.
        ++authFailEventCount;
        ++fingerprintAttemptCountForLockout;
        System.out.println("onAuthenticationFailed: fingerprintAttemptCountForLockout = " +
                fingerprintAttemptCountForLockout + ", authFailEventCount = " + authFailEventCount);
    }

    @Override
    public void onAuthenticationCancelled() {
        System.out.println("onAuthenticationCancelled");
        mState.isFinishing(false);
        stopPreview();
        mCaptureListener.onCaptureCancelled(null);
    }

    @Override
    public void onAuthenticationSuccessful() {
        System.out.println("onAuthenticationSuccessful");
        // Reset on any success, even when the preview is no longer active.
        fingerprintAttemptCountForLockout = 0;
        // A success that arrives after stopPreview is dropped without a report.
        if (mState.isPreviewActive()) {
            mState.isFinishing(true);
            CaptureSample con = createCaptureSample();
            con.mContent[0] = Integer.valueOf(0).byteValue();
            mState.isFinishing(false);
            stopPreview();
            mCaptureListener.onCaptureComplete(Arrays.asList(con));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.printf("AndroidOsFingerprintPreview.onActivityResult(%d, %d, %s)%n",
                requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_BACKUP_AUTHENTICATE) {
            // The sample is built and the preview stopped before branching, so each branch
            // delivers exactly one sample.
            CaptureSample con = createCaptureSample();
            stopPreview();
            if (resultCode == Activity.RESULT_OK) {
                System.out.println("AndroidOsFingerprintPreview.onActivityResult(" +
                        "REQUEST_CODE_BACKUP_AUTHENTICATE, RESULT_OK) - " +
                        "backup biometric succeeded, verification succeeded.");
                fingerprintAttemptCountForLockout = 0;
                con.mContent[0] = Integer.valueOf(0).byteValue();
                mCaptureListener.onCaptureComplete(Arrays.asList(con));
            } else {
                System.out.println("AndroidOsFingerprintPreview.onActivityResult(" +
                        "REQUEST_CODE_BACKUP_AUTHENTICATE, " + resultCode +
                        ") - " + "backup biometric failed, verification failed.");
                // Every result code other than RESULT_OK, cancel included, reports byte 1.
                con.mContent[0] = Integer.valueOf(1).byteValue();
                mCaptureListener.onCaptureComplete(Arrays.asList(con));
            }
        } else {
            System.out.println("AndroidOsFingerprintPreview.onActivityResult() - " +
                    "unknown requestCode, passing along up the chain.");
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestStrongReAuthorize() {
        final KeyguardManager keyguardManager =
                (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
        // The credential screen is launched only when the keyguard is secure; otherwise the method
        // returns without starting an activity.
        if (keyguardManager.isKeyguardSecure()) {
            Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent(
                    getActivity().getString(R.string.fingerprint_secondary_authentication_title),
                    getActivity().getString(R.string.fingerprint_secondary_authentication_description));
            startActivityForResult(authIntent, REQUEST_CODE_BACKUP_AUTHENTICATE);
        }
    }

    @NonNull
    private static CaptureSample createCaptureSample() {
        CaptureSample con = new CaptureSample();
        // Looks up the bio type from the fingerprint algorithm; the one-byte content holds the
        // status written by callers.
        con.mBioType = CaptureAlgorithm.get("fingerprint").getBioType();
        con.mContentType = "guardian";
        con.mMetadata = new JsonObject();
        con.mContent = new byte[1];
        return con;
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        System.out.println("onAuthenticationHelp " + String.valueOf(helpString));
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        System.out.println("onAuthenticationError " + String.valueOf(errString) +
                " code: " + errorCode);
        // Error code 9, or at least 20 failed matches counted across all instances, sends the user
        // to device-credential confirmation instead of reporting failure; e.g. the error after the
        // 20th failed match goes this way.
        if (errorCode == 9 ||
                fingerprintAttemptCountForLockout >= NUM_FAILED_FINGERPRINTS_BEFORE_SECONDARY_AUTH) {
            requestStrongReAuthorize();
        } else {
            // True only on API 28+ with no failed match in this instance, e.g. SDK 28 and
            // authFailEventCount 0 gives true.
            boolean shouldShowV23CompatDialogForFailureMessage =
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && (authFailEventCount == 0);
            System.out.println("finishAuthenticationWithFailure, shouldShowV23CompatDialogForFailureMessage = " +
                    shouldShowV23CompatDialogForFailureMessage);
            // A failure is reported only while a preview is active.
            if (mState.isPreviewActive()) {
                mState.isFinishing(true);
                final CaptureSample con = createCaptureSample();
                con.mContent[0] = Integer.valueOf(1).byteValue();
                mState.isFinishing(false);
                stopPreview();

                // On 9.0 and later, show the older-style error dialog briefly before reporting the failure.
                if (shouldShowV23CompatDialogForFailureMessage) {
                    final Dialog errorDialog = getBiometricManager().
                            displayBiometricErrorPromptV23(new SimpleBiometricCallback(), errString.toString());
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            errorDialog.dismiss();
                            mCaptureListener.onCaptureComplete(Arrays.asList(con));
                        }
                    }, 2000);
                } else {
                    // Report the failure right away.
                    mCaptureListener.onCaptureComplete(Arrays.asList(con));
                }
            }
        }
    }
}
