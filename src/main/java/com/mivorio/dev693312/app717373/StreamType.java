/*
 * A plain two-value enum with no fields or behaviour of its own.
 */
package com.mivorio.dev693312.app717373;

/**
 * Whether remote tracks are streamed or downloaded first (PodcastPreferences).
 */
enum StreamType {
    STREAM, DOWNLOAD
}
