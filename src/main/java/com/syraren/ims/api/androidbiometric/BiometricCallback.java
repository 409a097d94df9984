package com.syraren.ims.api.androidbiometric;

/**
 *
 * In case of using this api for biometric authentication on Android, this interface represents the callbacks of the Biometric API.
 */
public interface BiometricCallback {

    /**
     * Callback called if the android sdk version is not supported for biometric authentication.
     */
    void onSdkVersionNotSupported();
    
    /**
     * Callback called if the biometric authentication for android is not supported for this device.
     */
    void onBiometricAuthenticationNotSupported();
    
    /**
     * Callback called if the biometric authentication for android is not available for this device.
     */
    void onBiometricAuthenticationNotAvailable();
    
    /**
     * Callback called if the biometric authentication for android permission are not granted.
     */
    void onBiometricAuthenticationPermissionNotGranted();
    
    /**
     * Callback called if biometric authentication for android returned an internal error.
     *
     * @param error the texttual error message
     */
    void onBiometricAuthenticationInternalError(String error);
    
    /**
     * Callback called if the fingerprint/biometric authentication failed.
     */
    void onAuthenticationFailed();

    /**
     * Callback called if the fingerprint/biometric authentication has been cancelled.
     */
    void onAuthenticationCancelled();

    /**
     * Callback called if the fingerprint/biometric authentication has been captured and authenticated.
     */
    void onAuthenticationSuccessful();

    /**
     * Callback called if the fingerprint/biometric authentication returned a help code.
     *
     * @param helpCode an id that give more information about this error
     * @param helpString a text that give more information about this error
     */
    void onAuthenticationHelp(int helpCode, CharSequence helpString);
    
    /**
     * Callback called if the fingerprint/biometric authentication returned an error.
     *
     * @param errorCode an id that give more information about this error
     * @param errString a text that give more information about this error
     */
    void onAuthenticationError(int errorCode, CharSequence errString);

}
