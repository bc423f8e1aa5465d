/*
 * An ImageView that tints its drawable with a color filter taken from a ColorStateList. The list
 * is read from the tint attribute when the view is built, can be replaced with setTint, and is
 * re-applied whenever the drawable state changes, so pressed or selected states get their own
 * color.
 */
package com.mivorio.dev693312.app717373;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
	/**
	 * When null, no tint is applied and the color filter is left as it is.
	 */
	private ColorStateList tintList;
	/**
	 * Used with every tint color. It defaults to SRC_IN, so the color keeps the shape of the
	 * drawable's opaque pixels.
	 */
	private Mode tintMode = Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributes(context, attrs, defStyleAttr);
	}

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	private void applyTint()
	{
		if (tintList != null)
		{
			// Uses the color for the current drawable state, or transparent when no state matches.
			setColorFilter(tintList.getColorForState
					(getDrawableState(), Color.TRANSPARENT), tintMode);
		}
	}

	/**
	 * A missing resource throws NotFoundException. That is caught, leaving tintList null and the
	 * image untinted.
	 */
	private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr)
	{
		if (context != null)
		{
			try
			{
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs,
						R.styleable.TintableImageView, defStyleAttr, 0);

				// The tint can be a color resource, loaded through AppCompatResources, or an
				// inline color.
				int resource = a.getResourceId(R.styleable.TintableImageView_tint, 0);
				// A resource id of 0 means the attribute is not a reference, so it is read as an
				// inline color or color list.
				if (resource != 0)
				{
					tintList = AppCompatResources.getColorStateList(context, resource);
				}
				else
				{
					tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
				}

				a.recycle();
				applyTint();
			}
			catch (Resources.NotFoundException ex)
			{
				// If the resource wasn't found, do nothing
			}
		}
	}

	/**
	 * Passing null removes the filter. The mode is stored either way and is used by later tint
	 * updates.
	 */
	public final void setTint(ColorStateList tint, Mode mode)
	{
		tintList = tint;
		tintMode = mode;

		if (tint != null)
		{
			super.setColorFilter(tint.getColorForState(getDrawableState(),
					Color.TRANSPARENT), mode);
			invalidate();
		}
		else
		{
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		// Only lists whose color depends on state need re-applying. A single-color list stays as
		// it was first set.
		if (tintList != null && tintList.isStateful())
		{
			applyTint();
		}
	}
}
