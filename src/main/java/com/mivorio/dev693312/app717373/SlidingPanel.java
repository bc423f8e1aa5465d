/*
 * A LinearLayout that shows and hides itself by sliding up and down. setExpanded decides what to
 * do and starts the animation. When it expands, the panel is docked to the bottom of its parent
 * and slides up from below. When it collapses while on screen, it slides down and fades, and
 * hideListener sets it to GONE only after that animation ends. The slide duration comes from the
 * slideDuration styled attribute.
 */
package com.mivorio.dev693312.app717373;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SlidingPanel extends LinearLayout
{
	/**
	 * Slide time in milliseconds. It is 300 unless the slideDuration attribute overrides it in the
	 * constructor.
	 */
	private int duration = 300;
	/**
	 * Holds the requested state, not the drawn one. It flips as soon as setExpanded runs, even
	 * while a hide animation is still playing.
	 */
	private boolean expanded = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		duration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);
		a.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * Does nothing when expand already matches the current state, so calling it twice in a row
	 * never restarts an animation.
	 */
	public final void setExpanded(boolean expand, boolean animate)
	{
		if (expand != expanded)
		{
			RelativeLayout.LayoutParams params;
			Rect outRect = new Rect();
			// This is read before any layout or visibility change, so it tells whether the panel
			// was on screen when the call began.
			boolean isVisible = getLocalVisibleRect(outRect);
			TranslateAnimation translate = null;
			AnimationSet animations = new AnimationSet(true);
			expanded = expand;

			if (expanded)
			{
				params	= new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				// Full width with wrap-content height, aligned to the parent's bottom edge, so the
				// slide starts from the bottom of the parent.
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				setLayoutParams(params);
				setVisibility(View.VISIBLE);

				if (animate)
				{
					// The panel starts one full height below its resting place and moves to offset
					// 0. With a height of 120 px it starts 120 px lower. The height used is the
					// one from the last layout.
					translate = new TranslateAnimation(0, 0, getHeight(), 0);
				}
			}
			else
			{
				// If no part of the panel is visible, there is nothing to animate, so it goes to
				// GONE at once.
				if (animate && isVisible)
				{
					translate = new TranslateAnimation(0, 0, 0, getHeight());
					// Visibility is left alone until the slide finishes. The listener sets GONE
					// afterwards, so the panel stays drawn while it moves.
					translate.setAnimationListener(hideListener);
					animations.addAnimation(fadeAnimation);
				}
				else
				{
					setVisibility(View.GONE);
				}
			}

			if (animate && translate != null)
			{
				animations.addAnimation(translate);
				// setDuration on the set is applied to every child, so the fade loaded from
				// resources runs for the same time as the slide.
				animations.setDuration(duration);
				animations.setInterpolator(new AccelerateInterpolator(1.0f));
				startAnimation(animations);
			}
		}
	}

	/**
	 * Attached only to the collapse slide. It hides the panel once that slide completes.
	 */
	Animation.AnimationListener hideListener = new Animation.AnimationListener()
	{
		public void onAnimationStart(Animation animation)
		{
		}

		public void onAnimationRepeat(Animation animation)
		{
		}

		public void onAnimationEnd(Animation animation)
		{
			setVisibility(View.GONE);
		}
	};

	/**
	 * Saved state of a sliding panel.
	 */
	static class SavedState extends BaseSavedState
	{
		/**
		 * The single integer that is written after the base state and read back in the same order.
		 */
		int value;

		private SavedState(Parcel in)
		{
			// The base state must be read first because writeToParcel writes the base state before
			// the int.
			super(in);
			value = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			out.writeInt(value);
		}

		/**
		 * Lets the framework rebuild a SavedState from a Parcel when view state is restored.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>()
				{
					public SavedState createFromParcel(Parcel in)
					{
						return new SavedState(in);
					}

					public SavedState[] newArray(int size)
					{
						return new SavedState[size];
					}
				};
	}
}
