/*
 * Small static helpers that read values through the context's current theme. A ContextThemeWrapper
 * overlays another theme for code that needs one.
 */
package com.mivorio.dev693312.app717373;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the theme points to, or 0.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed to the final resource; an attribute that
        // is missing or holds a plain value gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context wrapTheme(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // An attribute the theme lacks gives 0, which is fully transparent black.
        int color = a.getColor(0, 0);
        // The colour is read before recycle, because recycle hands the array back for reuse.
        a.recycle();
        return color;
    }

    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    public static int getSecondaryTextColor(Context context, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        // Unlike resolveColor, a missing attribute gives the caller's default.
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
