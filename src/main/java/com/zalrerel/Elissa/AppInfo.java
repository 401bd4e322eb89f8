package com.zalrerel.Elissa;

import android.content.Context;

/**
 * The app's display name, for the share text when no track is known.
 */
public class AppInfo {
	/**
	 * The string resource of the application's label.
	 */
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int resId) {
		return context.getString(resId);
	}
}
