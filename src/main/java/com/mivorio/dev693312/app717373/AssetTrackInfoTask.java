/*
 * Reads track tags from an asset descriptor on the TrackInfoTask background thread, passing null
 * as the first readTags argument, and always closes the descriptor afterwards.
 */
package com.mivorio.dev693312.app717373;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset opened with AssetManager.openFd, and closes it.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        try {
            return readTags(null, afd);
        } finally {
            // The close runs whether readTags returns or throws, and a failing close is only
            // printed, so tags already read are still returned.
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
