/*
 * Decodes an image asset in two passes, first reading only its bounds and then reading it with a
 * sample size chosen from them. It puts the result in the ImageLoader cache, then sets it on the
 * view only if the view's tag still equals the path. A view reused for another path therefore
 * keeps its newer image.
 */
package com.mivorio.dev693312.app717373;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Decodes an asset off the main thread, scaled down to the view's size (or the screen's), and
 * sets it on the view while the view's tag still names that path.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {
    /**
     * A weak reference, so a pending task does not keep a detached view in memory.
     */
    private final WeakReference<ImageView> viewRef;
    private final String path;
    private final ImageLoader loader;
    private final int maxSize;

    public ImageLoadTask(ImageView view, String path) {
        this.viewRef = new WeakReference<ImageView>(view);
        this.path = path;
        this.loader = ImageLoader.getInstance(view.getContext());
        int size = view.getLayoutParams() != null ? view.getLayoutParams().width : 0;
        // MATCH_PARENT and WRAP_CONTENT are negative and a missing layout gives 0, so those cases
        // fall back to the screen width.
        this.maxSize = size > 0 ? size : DisplayUtils.getScreenWidth(view.getContext());
    }

    /**
     * The power of two by which an image of the given size is sampled to fit maxSize.
     */
    static int sampleSize(int width, int height, int maxSize) {
        int sample = 1;
        // Doubles only while the halved long side stays at least maxSize, so the result is never
        // smaller than maxSize. Example: 4000x3000 with maxSize 1080 gives 2, since 4000/2 = 2000
        // ≥ 1080 but 4000/4 = 1000 < 1080. The decode is then 2000x1500.
        while (Math.max(width, height) / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        return sample;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = loader.context.getAssets().open(path);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxSize);
            options.inJustDecodeBounds = false;
            in = loader.context.getAssets().open(path);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            // Data that cannot be decoded gives a null bitmap, which returns null like a read
            // error.
            return bitmap == null ? null : new BitmapDrawable(loader.context.getResources(), bitmap);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        // On failure nothing is cached, so a later loadDrawable for the path starts a new load.
        if (drawable == null) {
            return;
        }
        // Cached even when the view is gone, so the next request for this path needs no decoding.
        loader.put(path, drawable);
        ImageView view = viewRef.get();
        if (view != null && path.equals(view.getTag())) {
            view.setImageDrawable(drawable);
            // The tag is cleared so the finished load is not treated as pending.
            view.setTag(null);
        }
    }
}
