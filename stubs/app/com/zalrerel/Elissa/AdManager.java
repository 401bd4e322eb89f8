/*
 * Stand-in: the ad service. It shows no ads; the screens' ad container stays empty.
 */
package com.zalrerel.Elissa;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Loads the screens' content ads into their ad container.
 */
public class AdManager {
	public static void loadContentAd(Activity activity, LinearLayout container) {
	}

	public static void resume() {
	}
}
