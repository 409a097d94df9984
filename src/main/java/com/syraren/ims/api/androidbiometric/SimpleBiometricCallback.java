/*
 * Implements every BiometricCallback method by printing the method's name to System.out, so the
 * order of callbacks in an authentication attempt can be followed in the console. Methods with
 * arguments print them after the name, for example onAuthenticationError(7, "Locked") prints
 * "onAuthenticationError(errorCode: 7, errString: Locked". No state is kept.
 */
package com.syraren.ims.api.androidbiometric;

/**
 *
 * This implementation of {@link BiometricCallback} can be used to forward all callbacks into
 * the standard {@code System.out}.
 */
public class SimpleBiometricCallback implements BiometricCallback {
    
    public void onSdkVersionNotSupported() {
        System.out.println("onSdkVersionNotSupported");
    }
    
    public void onBiometricAuthenticationNotSupported() {
        System.out.println("onBiometricAuthenticationNotSupported");
    }
    
    public void onBiometricAuthenticationNotAvailable() {
        System.out.println("onBiometricAuthenticationNotAvailable");
    }
    
    public void onBiometricAuthenticationPermissionNotGranted() {
        System.out.println("onBiometricAuthenticationPermissionNotGranted");
    }
    
    /**
     * String concatenation prints a null error as the word null instead of failing.
     */
    public void onBiometricAuthenticationInternalError(String error) {
        System.out.println("onBiometricAuthenticationInternalError(error: "+error+")");
    }
    
    public void onAuthenticationFailed() {
        System.out.println("onAuthenticationFailed");
    }
    
    public void onAuthenticationCancelled() {
        System.out.println("onAuthenticationCancelled");
    }    

    public void onAuthenticationSuccessful() {
        System.out.println("onAuthenticationSuccessful");
    }    

    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        System.out.println("onAuthenticationHelp(helpCode: "+helpCode+", helpString: "+helpString);
    }

    public void onAuthenticationError(int errorCode, CharSequence errString) {
        System.out.println("onAuthenticationError(errorCode: "+errorCode+", errString: "+errString);
    }
}
