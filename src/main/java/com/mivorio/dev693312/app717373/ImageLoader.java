/*
 * A single shared cache of decoded asset images. loadDrawable returns a hit, or starts the given
 * ImageLoadTask on a miss, and that task stores its result back here through put.
 */
package com.mivorio.dev693312.app717373;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * Keeps the decoded photos of the assets in memory, up to an eighth of the app's heap.
 */
public final class ImageLoader {
    private static ImageLoader instance;

    /**
     * The application context, which outlives any activity, is what the singleton keeps.
     */
    final Context context;
    private final LruCache<String, BitmapDrawable> cache;

    private ImageLoader(Context context) {
        this.context = context;
        // The limit is counted in bytes, matching sizeOf. Example: a 256 MB heap allows 32 MB of
        // bitmaps.
        cache = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return value.getBitmap().getByteCount();
            }
        };
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The cached drawable of an asset path, or null after starting the task that loads it.
     */
    public BitmapDrawable loadDrawable(String path, ImageLoadTask task) {
        BitmapDrawable drawable = cache.get(path);
        if (drawable == null) {
            // Runs on the shared thread pool, so several images decode at once. A task can run
            // only once, so each call needs a new one.
            task.executeOnExecutor(ImageLoadTask.THREAD_POOL_EXECUTOR);
        }
        return drawable;
    }

    void put(String path, BitmapDrawable drawable) {
        cache.put(path, drawable);
    }
}
