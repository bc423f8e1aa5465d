/*
 * Reads the tags of a local file in the background from the given path.
 */
package com.mivorio.dev693312.app717373;

/**
 * Reads the tags of a file from its path.
 */
public class LocalTrackInfoTask extends TrackInfoTask<String> {

    public LocalTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... paths) {
        // Only the first path is read.
        return readTags(paths[0], null);
    }
}
