/*
 * Static checks and launching for the wallpaper path. hasPicker asks the package manager through
 * the application instance, so no activity is needed.
 */
package com.mivorio.dev693312.app717373;

import android.app.Activity;
import android.content.Intent;

/**
 * How a photo becomes the wallpaper: through a "set as" chooser, else through the system's
 * wallpaper picker.
 */
public final class WallpaperSupport {
    private WallpaperSupport() {
    }

    public static boolean prefersChooser() {
        // Returns true on every call.
        return true;
    }

    public static boolean hasPicker() {
        return new Intent(Intent.ACTION_SET_WALLPAPER)
                .resolveActivity(MivorioApplication.getInstance().getPackageManager()) != null;
    }

    /**
     * hasPicker tells in advance whether any app handles the action this chooser wraps.
     */
    public static void showPicker(Activity activity) {
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
                activity.getString(R.string.set_as_chooser_title)));
    }
}
