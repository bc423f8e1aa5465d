/*
 * Reads display facts from a context's resources.
 */
package com.mivorio.dev693312.app717373;

import android.content.Context;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static int getScreenWidth(Context context) {
        // Given in pixels, for the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Whether grids add columns on wide views (R.bool.adaptive_columns).
     */
    public static boolean hasAdaptiveColumns(Context context) {
        // Read from resources, so the value can vary by resource qualifier.
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }
}
