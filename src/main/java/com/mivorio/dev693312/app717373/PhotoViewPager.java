/*
 * A ViewPager that adds only the public activeView field and the (Context, AttributeSet)
 * constructor that layout inflation uses; paging itself is ViewPager's own.
 */
package com.mivorio.dev693312.app717373;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The photo viewer's pager; activeView is the page's view being touched, if any.
 */
public class PhotoViewPager extends ViewPager {
    public View activeView;

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
