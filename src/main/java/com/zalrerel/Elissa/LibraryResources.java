package com.zalrerel.Elissa;

/**
 * The app's styleables under the name the library views read them by.
 */
final class LibraryResources {
	static final class styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
