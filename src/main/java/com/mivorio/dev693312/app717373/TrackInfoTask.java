/*
 * Base for tasks that produce TrackMetadata. A subclass supplies doInBackground, which can call
 * readTags, and onPostExecute passes the result on. Only the background step runs off the main
 * thread; listener calls happen on the main thread.
 */
package com.mivorio.dev693312.app717373;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Finds a track's metadata off the main thread and hands it to the listener on the main thread.
 * A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    public interface Listener {
        void onTrackInfo(TrackMetadata metadata);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // A task built without a listener runs but drops its result.
        if (listener != null)
            listener.onTrackInfo(metadata);
    }

    /**
     * Reads the title and bitrate tags of the file at path, or of the asset when afd is given.
     * A file that can't be read, or has neither tag, gives TrackMetadata.empty().
     */
    static TrackMetadata readTags(String path, AssetFileDescriptor afd) {
        // One retriever per call, released in the finally block below.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can point into a larger file, so only its offset and length are
            // read.
            if (afd != null)
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            else
                retriever.setDataSource(path);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // The empty result is returned only when both tags are missing; a file with just a
            // bitrate gets title "".
            if (title == null && bitrate == null)
                return TrackMetadata.empty();
            TrackMetadata metadata = new TrackMetadata(title);
            if (bitrate != null)
                metadata.bitrate = Integer.parseInt(bitrate) / 1000;
            return metadata;
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            try {
                // Runs on every path, including the early returns; a failure to release is only
                // printed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
