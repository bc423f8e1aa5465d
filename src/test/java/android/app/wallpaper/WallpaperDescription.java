package android.app.wallpaper;

/**
 * Robolectric 4.18's wallpaper shadow names this Android 16 class in its methods; SDK 35 lacks it,
 * so the tests supply an empty one for WallpaperManager to load.
 */
public final class WallpaperDescription {
}
