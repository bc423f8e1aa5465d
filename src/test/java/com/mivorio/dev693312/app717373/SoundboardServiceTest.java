/*
 * Drives SoundboardService through its intent actions against a three-track bundled playlist,
 * checking state, current item, position and player instance after each one. Every action goes
 * through send, which delivers the intent with onStartCommand and then advances the main looper by
 * simulated time. This lets positions be asserted in milliseconds. Since every source is described
 * as 2000 ms, the waits used here never reach the end of a track.
 */
package com.mivorio.dev693312.app717373;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The soundboard's actions on its playlist's bundled sounds; the simulated player knows every
 * source as a two second sound.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Action prefix; each intent appends the action's suffix, such as PLAY or SKIP.
     */
    static final String A = "com.mivorio.dev693312.app717373.soundboard.action.";

    static void describeEverySource() {
        // Every source reports a 2000 ms duration and zero preparation delay, so tracks become
        // playable without extra waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    static Playlist bundled() {
        Playlist.ExpandTask task = new Playlist.ExpandTask("soundboard", "Sounds");
        task.path = "Audio234711/playlist_717373_693312_234711";
        String[] files = {"tone_a.wav", "tone_c.wav", "tone_e.wav"};
        // The same names are passed for the first three arrays, so a track's uri equals its file
        // name, which is what the assertions compare.
        task.addTracks(files, files, files, new String[]{"FILE", "FILE", "FILE"});
        return task.build();
    }

    static void send(AudioService service, Intent intent, long millis) {
        service.onStartCommand(intent, 0, 1);
        // idleFor moves the looper clock, and with it the simulated player's position; 0 only runs
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void actionsDriveThePlayer() {
        describeEverySource();
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(bundled());
        // Index 1 selects the second track, tone_c.wav; after 500 ms the position should be 500,
        // within 50.
        send(service, new Intent(A + "PLAY").putExtra("com.mivorio.dev693312.app717373.extra.TRACK_INDEX", 1), 500);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("tone_c.wav", service.getCurrentItem().uri);
        assertEquals(500, service.getPosition(), 50);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(service.getApplicationContext()
                .getSystemService(AudioManager.class)).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());

        AudioPlayer player = service.player;
        // PLAY while already playing restarts from 0 and keeps the same player instance.
        send(service, new Intent(A + "PLAY"), 0);
        assertEquals(0, service.getPosition());
        assertEquals(player, service.player);

        send(service, new Intent(A + "PAUSE"), 300);
        assertEquals(AudioService.State.Paused, service.getState());
        send(service, new Intent(A + "PAUSE_IF_PLAYING"), 0);
        // The 300 ms spent idle while paused does not advance the position, so after resuming for
        // 300 ms it reads about 300, not 600.
        send(service, new Intent(A + "PLAY_IF_PAUSED"), 300);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(300, service.getPosition(), 50);
        send(service, new Intent(A + "PAUSE_IF_PLAYING"), 0);
        assertEquals(AudioService.State.Paused, service.getState());
        // REWIND while paused resets the position to 0.
        send(service, new Intent(A + "REWIND"), 0);
        assertEquals(0, service.getPosition());

        // SKIP from tone_c.wav moves to tone_e.wav and starts playing even though the player was
        // paused.
        send(service, new Intent(A + "SKIP"), 100);
        assertEquals("tone_e.wav", service.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, service.getState());
        // The URL action carries the track as intent data and selects it by its uri.
        send(service, new Intent(A + "URL", Uri.parse("tone_a.wav")), 100);
        assertEquals("tone_a.wav", service.getCurrentItem().uri);

        send(service, new Intent(A + "STOP"), 0);
        assertEquals(AudioService.State.Stopped, service.getState());
        // STOP releases the player, leaving the field null.
        assertNull(service.player);
    }
}
