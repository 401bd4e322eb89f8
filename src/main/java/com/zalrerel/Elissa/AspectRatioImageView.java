/*
 * An ImageView whose measured size follows its drawable's intrinsic aspect ratio. The constructor
 * reads two mode flags, two ratios and an ancestor id from styled attributes. onMeasure takes
 * padding off the offered size, may cap it at a fraction of a chosen ancestor's size, then picks
 * one path: both flags fit the drawable inside both limits, the width flag derives height from
 * width, and the height flag derives width from height. With no drawable, no flag, or no usable
 * intrinsic size it falls back to the normal ImageView measurement.
 */
package com.zalrerel.Elissa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView 
{
	/**
	 * Fractions of the ancestor's width and height used as caps; both default to 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * Taken from bits 0x1 and 0x2 of attribute 0, so a value of 3 sets both.
	 */
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	/**
	 * Id of the ancestor whose size caps this view; -1 turns the cap off.
	 */
	private final int parentId;

	public AspectRatioImageView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, LibraryResources.styleable.AspectRatioImageView, defStyle, 0);
		useWidthRatio = ((a.getInt(0, 0) & 0x1) == 0x1);
		useHeightRatio = ((a.getInt(0, 0) & 0x2) == 0x2);
		parentId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1.0f);
		heightRatio = a.getFloat(1, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int measureWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int measureHeightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		final int widthPadding = getPaddingLeft() + getPaddingRight();
		final int heightPadding = getPaddingTop() + getPaddingBottom();
		
		// Limits are content sizes, so padding is removed here and added back when the final spec
		// is built.
		double widthLimit = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
		double heightLimit = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;
		
		// Limit the available size by a ratio of the size of the ancestor with the given id
		if (parentId != -1 && ((widthRatio != 1.0 || heightRatio != 1.0)))
		{
			ViewParent v = getParent();
			while (v != null)
			{
				View vi = (View)v;
				if (vi.getId() == parentId)
				{
					ViewGroup.LayoutParams lp = vi.getLayoutParams();
					if (lp != null)
					{
						// An explicit positive layout size wins; otherwise the ancestor's last
						// measured size is used. Example: lp.width 400, widthRatio 0.5,
						// widthPadding 20 gives 180.
						double w = lp.width > 0 ? lp.width : vi.getMeasuredWidth();
						double parentWidthLimit = w * widthRatio;
						parentWidthLimit -= widthPadding;
						double h = lp.height > 0 ? lp.height : vi.getMeasuredHeight();
						double parentHeightLimit = h * heightRatio;
						parentHeightLimit -= heightPadding;
						// The cap can only lower a limit, and a non-positive cap is ignored.
						if (parentWidthLimit > 0 && widthLimit > parentWidthLimit)
							widthLimit = parentWidthLimit;
						if (parentHeightLimit > 0 && heightLimit > parentHeightLimit)
							heightLimit = parentHeightLimit;
					}
					// The search ends at the first ancestor with the id, even when it has no
					// layout params.
					break;
				}
				v = v.getParent();
			}
		}
		
		Drawable d = getDrawable();

		if (d != null) 
		{
			if (useWidthRatio && useHeightRatio)
			{
				double intrisicWidth = d.getIntrinsicWidth();
				double intrisicHeight = d.getIntrinsicHeight();

				if (intrisicWidth > 0 && intrisicHeight > 0) 
				{
					// Math.abs keeps the scale positive when padding exceeds the spec size and a
					// limit goes negative.
					final double wR = Math.abs(widthLimit / intrisicWidth);
					final double hR = Math.abs(heightLimit / intrisicHeight);

					// The smaller scale keeps the drawable inside both limits. Example: limits
					// 300x200 and intrinsic 100x50 give wR 3 and hR 4, so sF is 3 and the content
					// is 300x150.
					final double sF = Math.min(wR, hR);
					intrisicWidth = (intrisicWidth * sF);
					intrisicHeight = (intrisicHeight * sF);

					// Adding .5 before the int cast rounds to the nearest pixel, and EXACTLY
					// forces the result.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(intrisicWidth + .5) + widthPadding, MeasureSpec.EXACTLY),
								    MeasureSpec.makeMeasureSpec((int)(intrisicHeight + .5) + heightPadding, MeasureSpec.EXACTLY));
					return;
				}
				
				// Drawables that report no intrinsic size (-1) end up here.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			else if (useWidthRatio)
			{
				double intrisicWidth = d.getIntrinsicWidth();
				double intrisicHeight = d.getIntrinsicHeight();

				if (intrisicWidth > 0) 
				{
					// Example: widthLimit 300 and intrinsic 100x50 give a height of 150. The width
					// spec is passed on unchanged.
					final int hSF = (int)((widthLimit * intrisicHeight / intrisicWidth) + .5);

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(hSF + heightPadding, MeasureSpec.EXACTLY));
					return;
				}
				
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			else if (useHeightRatio)
			{
				double intrisicWidth = d.getIntrinsicWidth();
				double intrisicHeight = d.getIntrinsicHeight();

				if (intrisicHeight > 0) 
				{
					// Mirror of the width case: width follows heightLimit and the height spec is
					// passed on unchanged.
					final int wSF = (int)((heightLimit * intrisicWidth / intrisicHeight) + .5);

					super.onMeasure(MeasureSpec.makeMeasureSpec(wSF + widthPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
				
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
