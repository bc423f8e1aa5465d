/*
 * Reads the calling screen's own manifest entry through PackageManager, keyed by the context's
 * runtime class. It falls back to app defaults when the entry or the attribute is missing. Each
 * lookup asks the package manager afresh.
 */
package com.mivorio.dev693312.app717373;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Looks up a screen's theme and title as the manifest declares them.
 */
public final class ThemeResolver {
    private ThemeResolver() {
    }

    private static ActivityInfo getActivityInfo(Context context) {
        try {
            // The context must be the activity itself, because its class names the component; any
            // other context finds no entry and gets null.
            return context.getPackageManager().getActivityInfo(
                    new android.content.ComponentName(context, context.getClass()), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The screen's theme from the manifest, else the app's unpinned detail style.
     */
    public static int getThemeId(Context context) {
        ActivityInfo info = getActivityInfo(context);
        // A theme of 0 means the manifest sets none for this screen.
        return info != null && info.theme != 0 ? info.theme : R.style.DetailOverrides_UnpinnedNoImage;
    }

    /**
     * The screen's label from the manifest, else the app name.
     */
    public static int getTitleResId(Context context) {
        ActivityInfo info = getActivityInfo(context);
        return info != null && info.labelRes != 0 ? info.labelRes : R.string.app_name;
    }

    /**
     * Resolves whatever id it is given; getTitleResId supplies one that always exists.
     */
    public static String getActivityTitle(Context context, int titleResId) {
        return context.getString(titleResId);
    }
}
