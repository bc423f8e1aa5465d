/*
 * Reports whether the device refuses any wallpaper change.
 */
package com.mivorio.dev693312.app717373;

import android.app.WallpaperManager;
import android.os.Build;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    /**
     * True when the device, for instance through a policy of its owner, lets no app set the
     * wallpaper.
     */
    public static boolean isWallpaperDisabled() {
        // These WallpaperManager checks need API level N or later, so older devices always answer
        // false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        WallpaperManager manager = WallpaperManager.getInstance(MivorioApplication.getInstance());
        // Either no wallpaper support at all or a ban on setting one counts as disabled.
        return !manager.isWallpaperSupported() || !manager.isSetWallpaperAllowed();
    }
}
