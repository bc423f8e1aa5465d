/*
 * Wraps AudioManager focus calls for AudioService. From Android O the request-object pair is used,
 * before it the stream-type pair, and each returns true only when the system answers granted. The
 * helper is the focus-change listener on both paths and turns changes into the service's gained
 * and lost callbacks.
 */
package com.mivorio.dev693312.app717373;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Asks the AudioManager for audio focus and tells the service when it is gained or lost.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final AudioService service;

    AudioFocusHelper(Context context, AudioService service) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    @TargetApi(Build.VERSION_CODES.O)
    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.O)
    boolean abandonFocusRequest(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Registers this helper as the listener, so abandonFocus releases focus by naming the same
     * object.
     */
    boolean requestStreamFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Every change other than a full gain counts as lost, transient or permanent; only a
        // may-duck loss lets the service lower its volume instead of pausing.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
            service.onGainedAudioFocus();
        else
            service.onLostAudioFocus(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
    }
}
