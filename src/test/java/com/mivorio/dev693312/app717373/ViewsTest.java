/*
 * Unit-tests custom views inside a plain Activity. It covers TintableImageView's state-driven
 * color filter, SlidingPanel's duration attribute, layout rule and visibility, and WebViewPager
 * deferring to ExtendedWebView before paging. It also covers ColumnGridLayoutManager choosing a
 * column count from the view's width, both on first attach and on reattach.
 */
package com.mivorio.dev693312.app717373;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The views and helpers that the screens use.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void tintableImageViewTintsByState() {
        TintableImageView view = new TintableImageView(activity, null);
        ColorStateList tint = new ColorStateList(
                new int[][] { { android.R.attr.state_pressed }, {} }, new int[] { Color.RED, Color.BLUE });
        view.setTint(tint, PorterDuff.Mode.SRC_IN);
        // Unpressed, the filter uses the default blue with the given mode.
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setPressed(true);
        // Pressing alone changes the filter to red with no further setTint call, so the view
        // follows its drawable state.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        // A null tint clears the filter entirely.
        assertEquals(null, view.getColorFilter());
    }

    @Test
    public void slidingPanelReadsItsDurationAndSlides() {
        // slideDuration is given as the string 120 and read as the animation length in
        // milliseconds.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.slideDuration, "120").build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);
        RelativeLayout parent = new RelativeLayout(activity);
        // Adding the panel to a RelativeLayout gives it RelativeLayout.LayoutParams, which the
        // cast below relies on.
        parent.addView(panel);
        // An animated expansion makes the panel visible, runs a 120 ms animation and aligns it to
        // the parent's bottom.
        panel.setExpanded(true, true);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(120, panel.getAnimation().getDuration());
        assertEquals(RelativeLayout.TRUE,
                ((RelativeLayout.LayoutParams) panel.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        // Collapsing without animation hides it at once, as GONE rather than INVISIBLE.
        panel.setExpanded(false, false);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void webViewPagerAsksTheWebViewBeforePaging() {
        WebViewPager pager = new WebViewPager(activity, null);
        // One-element array so the anonymous subclass can record the direction it was asked about.
        final int[] asked = new int[1];
        ExtendedWebView web = new ExtendedWebView(activity) {
            @Override
            public boolean canScrollHorizontal(int direction) {
                asked[0] = direction;
                return direction > 0;
            }
        };
        pager.addView(web);
        // Dragging 10 pixels to the left asks whether the page can scroll toward its right edge.
        assertTrue(pager.canScroll(web, true, -10, 0, 0));
        assertEquals(10, asked[0]);
        // Dragging right asks about direction -10, which the stub refuses, so the pager reports
        // that the child can't scroll.
        assertFalse(pager.canScroll(web, true, 10, 0, 0));
    }

    @Test
    public void columnGridPicksTheColumnCountNearestTheTargetWidthEachTimeItIsAttached() {
        RecyclerView recycler = new RecyclerView(activity);
        // 2 is the base column count from which the width target is derived.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(manager);
        // The default 320 pixel screen gives a target of 160 for two columns: a 500 pixel view
        // has 3 columns of 166.
        recycler.layout(0, 0, 500, 100);
        // Called by hand, since the recycler is never attached to a window here.
        manager.onAttachedToWindow(recycler);
        assertEquals(3, manager.getSpanCount());
        // Attached again, it starts from the base count of 2, not the 3 it chose.
        manager.onDetachedFromWindow(recycler, null);
        manager.onAttachedToWindow(recycler);
        // The width is unchanged, so recomputing from the base count of 2 again gives 3.
        assertEquals(3, manager.getSpanCount());
    }
}
