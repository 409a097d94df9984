/*
 * Declares the native entry points that PalmBiometrics calls, as static methods that take the
 * instance handle as a plain long. The PalmAPI library is loaded when the class is initialized.
 */
package com.lanvinex.palm;

public class PalmBiometricsJNI {
    protected static final native long Now();
    protected static final native long Create(PalmStatus status);
    protected static final native void Destroy(long handle);

    /**
     * Takes no handle, so the setting is not tied to any one instance.
     */
    protected static final native PalmStatus SetConfig(String name, String value);
    protected static final native PalmStatus ProcessFrame(long handle, PalmFrame frame);
    protected static final native PalmStatus Model(long handle);
    protected static final native PalmStatus LoadModel(long handle, byte[] model, PalmModelID id);
    protected static final native PalmStatus UnloadModel(long handle, PalmModelID id);
    protected static final native PalmStatus AddModel(long handle, PalmModelID id);
    protected static final native PalmStatus RemoveModel(long handle, PalmModelID id);
    protected static final native PalmStatus ExtractModelMask(long handle, PalmModelID id);
    protected static final native PalmStatus Match(long handle, PalmModelID[] ids);
    protected static final native PalmStatus SetCameraOrientation(long handle, int rot);
    protected static final native PalmMessage WaitMessage(long handle);

  	static {
  	       // Runs once at class initialization. If the library cannot be linked, it prints the
  	       // error and ends the process with status 1, so no caller ever sees the link error.
  	       try {
  	           System.loadLibrary("PalmAPI");
  	       } catch (UnsatisfiedLinkError	e) {
  	           System.err.println("Native code library failed to load.\n" + e);
  	           System.exit(1);
  	       }
  	}
}
