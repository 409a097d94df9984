/*
 * Holds process-wide static UI state: the current activity, read and written through synchronized
 * accessors, plus two rendering flags, where clearing the main flag also clears the message flag.
 */
package com.syraren.gvid.activity;

import android.app.Activity;
import android.view.View;

import com.syraren.gvid.MainActivity;

public class ActivityHelper {

	public static Activity activity = null;

	public static boolean rendering = false;
	public static boolean renderingMsg = false;

	/**
	 * Returns null when the activity is null or the lookup throws, so callers must null-check the
	 * result.
	 */
	public static View findViewById(Activity activity, int viewId) {
		View view = null;
		if (activity != null) {
			try {
				view = activity.findViewById(viewId);
			} catch (Exception ignore) {
			}
		}
		return view;
	}

	public static boolean isRenderingMsg() {
		return renderingMsg;
	}

	public static void setRenderingMsg(boolean renderingMsg) {
		ActivityHelper.renderingMsg = renderingMsg;
	}

	public static boolean isRendering() {
		return rendering;
	}

	public static boolean inMain() {
		// This is also true when no activity has been registered yet.
		return activity == null || activity instanceof MainActivity;
	}

	public static void setRendering(boolean rendering) {
		ActivityHelper.rendering = rendering;
		if (!rendering) {
			setRenderingMsg(false);
		}
	}

	public synchronized static void setActivity(Activity activity) {
		ActivityHelper.activity = activity;
	}

	public synchronized static Activity getActivity() {
		return activity;
	}

}
