/*
 * Measures an AspectRatioImageView holding a 100 by 50 drawable, so every expected size follows
 * from a 2:1 ratio. view() builds the view from attributes as inflation would, optionally naming
 * an ancestor and a width fraction, and measure() offers it AT_MOST limits on both axes.
 */
package com.zalrerel.Elissa;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AspectRatioImageView's measuring: the drawable's aspect ratio fitted into the spec and into a
 * fraction of a chosen ancestor.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private AspectRatioImageView view(String mode, String widthRatio) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode);
		if (widthRatio != null) {
			// A width ratio is only given together with the ancestor it is taken from, here the
			// layout that fitsIntoAFractionOfTheAncestor gives the id recycler.
			attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentId, "@id/recycler");
		}
		AttributeSet set = attrs.build();
		AspectRatioImageView v = new AspectRatioImageView(activity, set);
		BitmapDrawable d = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
		d.setTargetDensity(activity.getResources().getDisplayMetrics().densityDpi);
		v.setImageDrawable(d);
		return (v);
	}

	private static void measure(View v, int width, int height) {
		v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
	}

	@Test
	public void followsTheDrawablesAspectRatio() {
		AspectRatioImageView v = view("heightFollowsWidth", null);
		// Width 300 gives height 300 / 2 = 150, inside the 1000 allowed; below, height 150 gives
		// width 150 * 2 = 300.
		measure(v, 300, 1000);
		assertEquals(150, v.getMeasuredHeight());

		v = view("widthFollowsHeight", null);
		measure(v, 1000, 150);
		assertEquals(300, v.getMeasuredWidth());

		v = view("heightFollowsWidth|widthFollowsHeight", null);
		// With both modes and a 300 by 200 limit the width binds first: 300 wide needs only 150
		// high, so nothing shrinks.
		measure(v, 300, 200);
		assertEquals(300, v.getMeasuredWidth());
		assertEquals(150, v.getMeasuredHeight());
	}

	@Test
	public void fitsIntoAFractionOfTheAncestor() {
		FrameLayout parent = new FrameLayout(activity);
		parent.setId(R.id.recycler);
		// Half of this ancestor's 400 px width caps the view at 200 though the spec allows 1000,
		// and the 2:1 drawable then makes it 100 high.
		parent.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
		AspectRatioImageView v = view("heightFollowsWidth|widthFollowsHeight", "0.5");
		parent.addView(v);
		measure(v, 1000, 1000);
		assertEquals(200, v.getMeasuredWidth());
		assertEquals(100, v.getMeasuredHeight());
	}
}
