package com.zalrerel.Elissa;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads the theme colours that tint the player controls: the toolbar theme's text colours and
 * the app's colours.
 */
public class ThemeUtils {
	/**
	 * The colour of a theme attribute, 0 when the theme has none.
	 */
	public static int resolveColor(Context context, int attr) {
		return colorOf(context, attr, 0);
	}

	/**
	 * The resource a theme attribute refers to, 0 when the theme has none.
	 */
	public static int resolveResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}

	public static Context obtainTheme(Context context, int styleRes) {
		return new ContextThemeWrapper(context, styleRes);
	}

	/**
	 * The theme's primary text colour.
	 */
	public static int getPrimaryColor(Context themed) {
		return colorOf(themed, android.R.attr.textColorPrimary, 0);
	}

	/**
	 * The theme's secondary text colour, or primary when the theme has none.
	 */
	public static int getSecondaryColor(Context themed, int primary) {
		return colorOf(themed, android.R.attr.textColorSecondary, primary);
	}

	private static int colorOf(Context context, int attr, int defaultColor) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		int color = a.getColor(0, defaultColor);
		a.recycle();
		return color;
	}
}
