/*
 * A WebView that exposes its horizontal-scroll test so a pager can decide whether a sideways swipe
 * belongs to the page or to the pager.
 */
package com.mivorio.dev693312.app717373;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that tells a pager whether its page can still scroll sideways.
 */
public class ExtendedWebView extends WebView {
    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Whether the page can scroll in the direction's sign: negative toward the left edge,
     * positive toward the right.
     */
    public boolean canScrollHorizontal(int direction) {
        // Example: at the page's left edge, canScrollHorizontal(-1) is false, so the pager may
        // take a swipe toward the previous page.
        return canScrollHorizontally(direction);
    }
}
