/*
 * Stand-in for Google Play services vision's MultiProcessor: only its Factory, which makes a
 * Tracker for each new item, is used here.
 */
package com.google.android.gms.vision;

public class MultiProcessor<T> {
    private MultiProcessor() {
    }

    public interface Factory<T> {
        Tracker<T> create(T item);
    }
}
