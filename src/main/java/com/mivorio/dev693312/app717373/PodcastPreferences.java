/*
 * Reads STREAM_TYPE from the PodcastPreferences preferences, defaulting to STREAM; a stored name
 * that is not a StreamType constant makes valueOf throw IllegalArgumentException.
 */
package com.mivorio.dev693312.app717373;

import android.content.Context;

final class PodcastPreferences {
    static StreamType getStreamType(Context context) {
        return StreamType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("STREAM_TYPE", StreamType.STREAM.name()));
    }
}
