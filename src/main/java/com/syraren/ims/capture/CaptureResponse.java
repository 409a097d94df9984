/*
 * Declares an empty public class that holds no state and defines no behaviour.
 */
package com.syraren.ims.capture;

public class CaptureResponse {
}
