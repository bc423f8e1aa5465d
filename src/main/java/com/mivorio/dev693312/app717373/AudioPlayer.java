/*
 * Adds a live-stream flag to MediaPlayer: hasCapability denies SEEK_TO, and nothing else, for live
 * streams, and AudioService skips seeking there.
 */
package com.mivorio.dev693312.app717373;

import android.media.MediaPlayer;

/**
 * The service's MediaPlayer; a live stream can't seek.
 */
class AudioPlayer extends MediaPlayer {
    enum Capability { SEEK_TO }

    boolean liveStream;

    boolean hasCapability(Capability capability) {
        return capability != Capability.SEEK_TO || !liveStream;
    }
}
