/*
 * Returns the device's Settings.Secure ANDROID_ID as the install id.
 */
package com.syraren.ims.api;

import android.content.Context;

public class Settings {
	public static String  getInstallId(Context context) {
		return android.provider.Settings.Secure.getString(context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
	}

}
