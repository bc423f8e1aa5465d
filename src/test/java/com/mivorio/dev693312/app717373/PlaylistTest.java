/*
 * Unit tests for Playlist navigation and for the playlist manager service. walk sets the current
 * index and then collects what successive next calls return, which shows next moves the current
 * index forward as it goes. The cases cover the repeat modes, the manual versus completed reasons,
 * and a fixed shuffle order. run builds a load intent from the manager's action and extra prefixes
 * and registers a local receiver for every manager broadcast. It then calls onHandleIntent
 * directly and returns the last broadcast received.
 */
package com.mivorio.dev693312.app717373;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Next and previous under the repeat and shuffle modes, and the age limit on the playlist file the
 * manager loads.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * These prefixes are joined with "action.", "broadcast." or an extra name to form the
     * manager's full action, broadcast and extra keys.
     */
    static final String P = "com.mivorio.dev693312.app717373.Audio234711.PlaylistManager.";
    static final String X = "com.mivorio.dev693312.app717373.PlaylistManager.extra.";

    static Playlist threeTracks() {
        Playlist.ExpandTask task = new Playlist.ExpandTask("id", "title");
        String[] s = {"a.wav", "b.wav", "c.wav"};
        // The same three names serve as files, titles and descriptions, and every track has type
        // FILE.
        task.addTracks(s, s, s, new String[]{"FILE", "FILE", "FILE"});
        return task.build();
    }

    /** Steps through next(reason) from the current index, and returns the indexes it gave. */
    static List<Integer> walk(Playlist p, int start, Playlist.NextReason reason, int steps) {
        p.setCurrentIndex(start);
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < steps; i++)
            result.add(p.next(reason));
        return result;
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist p = threeTracks();
        Playlist.NextReason manual = Playlist.NextReason.MANUAL, done = Playlist.NextReason.COMPLETED;
        // With repeat OFF, starting at 1 gives 2, and then -1 once there is no track past the end.
        assertEquals(Arrays.asList(2, -1), walk(p, 1, done, 2));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps around, so starting at 1 gives 2, 0, 1.
        assertEquals(Arrays.asList(2, 0, 1), walk(p, 1, done, 3));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, a completed track replays itself, but a manual skip still advances and
        // wraps, giving 2 then 0.
        assertEquals(Arrays.asList(1, 1), walk(p, 1, done, 2));
        assertEquals(Arrays.asList(2, 0), walk(p, 1, manual, 2));
        p.setCurrentIndex(0);
        // previous from 0 wraps to 2 while a repeat mode is on, but stays at 0 once repeat is OFF.
        assertEquals(2, p.previous());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        assertEquals(0, p.previous());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        // With shuffle order [2, 0, 1] and track 2 first in that order, next follows the order to
        // 0 and 1, then returns -1 at the order's end.
        assertEquals(Arrays.asList(0, 1, -1), walk(p, 2, done, 3));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Starting from track 1, the last in the order, ALL_TRACKS wraps back to 2 and then 0.
        // previous then walks back to 2 and wraps again to 1.
        assertEquals(Arrays.asList(2, 0), walk(p, 1, manual, 2));
        assertEquals(2, p.previous());
        assertEquals(1, p.previous());
        p.setCurrentIndex(1);
        // Reshuffling must put the current track, 1, first in the new order and keep all three
        // tracks.
        p.shuffle();
        assertEquals(1, (int) p.shuffleOrder.get(0));
        assertEquals(3, p.shuffleOrder.size());
    }

    static Intent run(Audio234711_PlaylistManager manager, String action, long maxAge) {
        Intent intent = new Intent(P + "action." + action).putExtra(X + "FILENAME", "Audio234711_playlist.json")
                .putExtra(X + "MAX_AGE_MILLISECS", maxAge)
                .putExtra(X + "FILES_RES_ID", R.array.Audio234711_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio234711_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio234711_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio234711_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
        // A one-element array lets the anonymous receiver store the intent; because each delivery
        // overwrites it, run returns the last broadcast.
        final Intent[] last = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                last[0] = intent;
            }
        };
        IntentFilter filter = new IntentFilter(P + "broadcast.ERROR");
        // Adding the default category keeps broadcasts that carry it matching, since a filter must
        // list every category an intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"})
            filter.addAction(P + "broadcast." + a);
        LocalBroadcastManager.getInstance(manager).registerReceiver(receiver, filter);
        // Calling onHandleIntent directly runs the load synchronously, and the idle that follows
        // delivers the queued local broadcasts.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering keeps a later call to run from also being fed by this receiver.
        LocalBroadcastManager.getInstance(manager).unregisterReceiver(receiver);
        return last[0];
    }

    @Test
    public void managerReportsAFileOlderThanItsLimitStaleAndZeroLiftsTheLimit() throws Exception {
        Audio234711_PlaylistManager manager = Robolectric.buildService(Audio234711_PlaylistManager.class).create().get();
        // A file stamped two days ago is stale for a one-day limit.
        Playlist old = threeTracks();
        // 2 * 86,400,000 ms is two days, twice the one-day limit used for the first load.
        old.timestamp = System.currentTimeMillis() - 2 * 86400000L;
        try (DataOutputStream out = new DataOutputStream(manager.openFileOutput("Audio234711_playlist.json", 0))) {
            // The playlist is written through Request.save, so the file is in the format the
            // manager reads back.
            new Playlist.Request(old).save(out);
        }
        assertEquals("STALE", run(manager, "LOAD", 86400000L).getStringExtra(X + "STATUS"));
        // A limit of 0 turns the age check off, so the same two-day-old file now loads.
        assertEquals(P + "broadcast.PLAYLIST_LOADED", run(manager, "LOAD", 0).getAction());
    }
}
