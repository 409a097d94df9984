/*
 * Single callback, doneToasting, that an implementer gets when toasting ends.
 */
package com.syraren.gvid.ui;

public interface ToastBack {
	public void doneToasting();
}
