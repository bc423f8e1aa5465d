/*
 * A ViewPager that lets an ExtendedWebView inside it consume horizontal drags while that view can
 * still scroll. Only when it cannot does the pager take the swipe and change pages.
 */
package com.mivorio.dev693312.app717373;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WebViewPager extends ViewPager
{
	public WebViewPager(Context context,
						AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected final boolean canScroll(
			View v,
			boolean checkV,
			int dx,
			int x,
			int y)
	{
		// Let the web view decide whether it can scroll horizontally
		if (v instanceof ExtendedWebView)
		{
			// dx is negated, following ViewPager's convention that a positive dx means content
			// moving toward lower scroll positions.
			return ((ExtendedWebView)v).canScrollHorizontal(-dx);
		}
		else
		{
			return super.canScroll(v, checkV, dx, x, y);
		}
	}
}
