package com.lanvinex.palm;

/**
 * Native entry points of the palm camera. The handle is the long returned by Create and must be
 * released exactly once with Destroy.
 */
public class PalmCameraJNI {
    protected static final native long Now();
    protected static final native long Create();
    protected static final native void Destroy(long handle);

  	static {
  	       try {
  	           // Loaded in the static initializer so the native methods resolve before their first
  	           // call.
  	           System.loadLibrary("PalmAPI");
  	       } catch (UnsatisfiedLinkError	e) {
  	           System.err.println("Native code library failed to load.\n" + e);
  	           // Without the library every native call would fail, so the process ends here with
  	           // status 1.
  	           System.exit(1);
  	       }
  	}
}
