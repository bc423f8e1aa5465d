/*
 * Checks AudioService on its own, built by Robolectric and driven by intents sent through
 * SoundboardServiceTest.send. One test plays the bundled playlist and checks which track is
 * current, or whether playback stopped, once a track has ended under each repeat mode. The other
 * writes a playlist file and passes the service a PLAY intent that names that playlist's id and
 * carries a pending load intent. It runs the manager on that load, then checks that the service
 * plays the requested index from the loaded playlist.
 */
package com.mivorio.dev693312.app717373;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The audio service moves on when a track ends as the repeat mode says, and loads a saved
 * playlist through the manager before playing a track of it (download and play).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the PLAY intent's extras.
     */
    static final String E = "com.mivorio.dev693312.app717373.extra.";
    static final String PLAY = "com.mivorio.dev693312.app717373.audio.action.PLAY";

    @Test
    public void completedTrackFollowsRepeatMode() {
        SoundboardServiceTest.describeEverySource();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(SoundboardServiceTest.bundled());
        // Track index 1 was started, yet tone_e.wav is current afterwards, so playback has moved
        // past the track that was started.
        SoundboardServiceTest.send(service, new Intent(PLAY).putExtra(E + "TRACK_INDEX", 1), 2100);
        assertEquals("tone_e.wav", service.getCurrentItem().uri);
        // Without an index, play continues, and in the default repeat mode playback ends Stopped.
        SoundboardServiceTest.send(service, new Intent(PLAY), 2100);
        assertEquals(AudioService.State.Stopped, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK keeps tone_a.wav playing, near 100 ms, after it has ended rather than moving
        // on.
        SoundboardServiceTest.send(service, new Intent(PLAY).putExtra(E + "TRACK_INDEX", 0), 2100);
        assertEquals("tone_a.wav", service.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(100, service.getPosition(), 50);
    }

    @Test
    public void loadsTheSavedPlaylistBeforePlaying() throws Exception {
        SoundboardServiceTest.describeEverySource();
        Application app = RuntimeEnvironment.getApplication();
        Playlist saved = SoundboardServiceTest.bundled();
        // Written with Playlist.Request in the format the manager loads.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio234711_playlist.json", 0))) {
            new Playlist.Request(saved).save(out);
        }
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Intent load = Audio234711_PlaylistManager.createLoadIntent(app, "Audio234711_playlist.json");
        // The playlist id and the pending load intent let the service ask for the playlist before
        // it plays index 2.
        Intent play = new Intent(PLAY).putExtra(E + "TRACK_INDEX", 2).putExtra(E + "PLAYLIST_ID", saved.id)
                .putExtra(E + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        SoundboardServiceTest.send(service, play, 0);
        // Nothing plays until the playlist is loaded; the pending intent has started the manager.
        assertEquals(AudioService.State.Stopped, service.getState());

        Intent started = shadowOf(app).getNextStartedService();
        // Runs the manager's load, which hands the playlist to the service.
        Robolectric.buildService(Audio234711_PlaylistManager.class).create().get().onHandleIntent(started);
        // An empty intent with 100 passed to send lets the service act on the loaded playlist.
        SoundboardServiceTest.send(service, new Intent(), 100);
        assertEquals(AudioService.State.Playing, service.getState());
        // Index 2 of the saved playlist is tone_e.wav.
        assertEquals("tone_e.wav", service.getCurrentItem().uri);
        assertEquals(true, service.getPlaylist().isSameAs(saved));
    }
}
