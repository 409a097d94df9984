/*
 * Stand-in for Google Play services vision's Tracker: follows one detected item through the
 * frames; every method does nothing unless overridden.
 */
package com.google.android.gms.vision;

public class Tracker<T> {
    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
