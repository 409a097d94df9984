/*
 * Wraps fingerprint authentication behind one authenticate call set up through BiometricBuilder,
 * whose texts are copied into final fields at build. authenticate runs its capability checks in
 * order and reports the first failure to the BiometricCallback. Only when every check passes does
 * it choose the platform BiometricPrompt on API 28 and later, or a FingerprintManager scan paired
 * with an AlertDialog below that. Both paths keep the current CancellationSignal in
 * mCancellationSignal, which the dialog's negative button cancels, and forward each platform
 * result to the same callback methods.
 */
package com.syraren.ims.api.androidbiometric;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

/**
 * Asks the user for a fingerprint and reports the outcome to a BiometricCallback: through the
 * platform's BiometricPrompt on Android 9.0 (API 28) and later, through FingerprintManager with a
 * dialog of its own below that. The negative button cancels.
 */
public class BiometricManager {
    private final Activity mActivity;
    private final String mTitle;
    private final String mSubtitle;
    private final String mDescription;
    private final String mNegativeButtonText;
    /**
     * Signal of the authentication in progress; it is replaced by each prompt and stays null until
     * the first one. The older-style dialog's button cancels it, and the FingerprintManager error
     * handler reads it to tell a user cancel from a real error.
     */
    private CancellationSignal mCancellationSignal;

    private BiometricManager(BiometricBuilder builder) {
        mActivity = builder.mActivity;
        mTitle = builder.mTitle;
        mSubtitle = builder.mSubtitle;
        mDescription = builder.mDescription;
        mNegativeButtonText = builder.mNegativeButtonText;
    }

    /**
     * Checks what the device offers, then starts the authentication; each check that fails is
     * reported to the callback instead.
     */
    public void authenticate(BiometricCallback callback) {
        // The version check comes first because the later checks go through getFingerprintManager,
        // which yields a manager only from API 23. The callback hears just the first reason that
        // applies.
        if (!BiometricUtils.isSdkVersionSupported()) {
            callback.onSdkVersionNotSupported();
        } else if (!isPermissionGranted()) {
            callback.onBiometricAuthenticationPermissionNotGranted();
        } else if (!BiometricUtils.isHardwareSupported(mActivity)) {
            callback.onBiometricAuthenticationNotSupported();
        } else if (!BiometricUtils.isFingerprintAvailable(mActivity)) {
            callback.onBiometricAuthenticationNotAvailable();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            displayBiometricPrompt(callback);
        } else {
            displayBiometricPromptV23(callback);
        }
    }

    /**
     * Shows the pre-9.0 style dialog with the error as its message; the caller dismisses it. Its
     * negative button cancels.
     */
    public Dialog displayBiometricErrorPromptV23(BiometricCallback callback, String error) {
        // Builds the same dialog shown while scanning, with error as its last message line. It
        // starts no scan, so its button only cancels whatever mCancellationSignal holds from an
        // earlier prompt and reports a cancel.
        return showDialogV23(callback, error);
    }

    private boolean isPermissionGranted() {
        // USE_BIOMETRIC is checked from API 28, the level at which authenticate picks
        // BiometricPrompt; below that the FingerprintManager path needs USE_FINGERPRINT.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? Manifest.permission.USE_BIOMETRIC : Manifest.permission.USE_FINGERPRINT;
        return mActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void displayBiometricPrompt(final BiometricCallback callback) {
        // The main executor delivers the button click and every authentication callback on the UI
        // thread.
        Executor executor = mActivity.getMainExecutor();
        mCancellationSignal = new CancellationSignal();
        new BiometricPrompt.Builder(mActivity)
                .setTitle(mTitle)
                .setSubtitle(mSubtitle)
                .setDescription(mDescription)
                .setNegativeButton(mNegativeButtonText, executor, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button is reported as a cancel, never as an authentication
                        // error.
                        callback.onAuthenticationCancelled();
                    }
                })
                .build()
                .authenticate(mCancellationSignal, executor, new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        callback.onAuthenticationError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                        callback.onAuthenticationHelp(helpCode, helpString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        // The AuthenticationResult is dropped; the callback learns only that an
                        // enrolled biometric matched.
                        callback.onAuthenticationSuccessful();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // Called for a fingerprint that was read but not recognised; the prompt
                        // stays up, so this can come several times before success or an error.
                        callback.onAuthenticationFailed();
                    }
                });
    }

    private void displayBiometricPromptV23(final BiometricCallback callback) {
        // The dialog is shown before the scan starts, and a null status leaves its message to
        // subtitle and description alone.
        final Dialog dialog = showDialogV23(callback, null);
        mCancellationSignal = new CancellationSignal();
        FingerprintManager manager = BiometricUtils.getFingerprintManager(mActivity);
        // No CryptoObject is passed and the flags are 0, so the scan shows only that an enrolled
        // finger matched.
        manager.authenticate(null, mCancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // An error ends the scan, so the dialog is dismissed on every error, whether
                // cancelled or not.
                dialog.dismiss();
                // A cancel from the dialog's button was already reported as such.
                if (!mCancellationSignal.isCanceled()) {
                    callback.onAuthenticationError(errorCode, errString);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                callback.onAuthenticationHelp(helpCode, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                dialog.dismiss();
                callback.onAuthenticationSuccessful();
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger that does not match leaves both the scan and the dialog running.
                callback.onAuthenticationFailed();
            }
        }, null);
    }

    /** The pre-9.0 prompt: title, subtitle, description and an optional status line. */
    private Dialog showDialogV23(final BiometricCallback callback, String status) {
        // Joins the non-empty lines with newlines: subtitle "Sign in", a null description and
        // status "Try again" give "Sign in\nTry again".
        StringBuilder message = new StringBuilder();
        for (String line : new String[] { mSubtitle, mDescription, status }) {
            if (line != null && !line.isEmpty()) {
                message.append(message.length() == 0 ? "" : "\n").append(line);
            }
        }
        // Not cancelable, so back or a touch outside cannot close it; only the negative button,
        // success or a scan error dismisses it.
        return new AlertDialog.Builder(mActivity)
                .setCancelable(false)
                .setTitle(mTitle)
                .setMessage(message)
                .setNegativeButton(mNegativeButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Null only if no prompt has run yet, as when an error dialog is shown
                        // first. Cancelling makes FingerprintManager report an error, which
                        // onAuthenticationError above keeps from the callback.
                        if (mCancellationSignal != null) {
                            mCancellationSignal.cancel();
                        }
                        callback.onAuthenticationCancelled();
                    }
                })
                .show();
    }

    /**
     * Collects the prompt texts; build copies them as they are, without checks, and the platform
     * BiometricPrompt needs a title and negative button text.
     */
    public static class BiometricBuilder {
        private final Activity mActivity;
        private String mTitle;
        private String mSubtitle;
        private String mDescription;
        private String mNegativeButtonText;

        public BiometricBuilder(Activity activity) {
            mActivity = activity;
        }

        public BiometricBuilder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public BiometricBuilder setSubtitle(String subtitle) {
            mSubtitle = subtitle;
            return this;
        }

        public BiometricBuilder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public BiometricBuilder setNegativeButtonText(String negativeButtonText) {
            mNegativeButtonText = negativeButtonText;
            return this;
        }

        public BiometricManager build() {
            return new BiometricManager(this);
        }
    }
}
