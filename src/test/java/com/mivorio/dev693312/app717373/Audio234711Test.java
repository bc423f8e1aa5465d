/*
 * Drives the player screen Audio234711 against real instances of AudioService, AudioCacheService
 * and Audio234711_PlaylistManager held by the test. Robolectric binds the screen to those exact
 * instances, and drain() hands each intent the code starts to the matching instance or to a
 * freshly built IntentService, so the work runs in the order it was started. Each test starts the
 * services first, then the screen, then acts through views, the options menu or the track's
 * context menu. After each step it checks service state, views, saved preferences and cache files.
 * stopAll() tears everything down so that receivers and the HTTP server don't leak into the next
 * test.
 */
package com.mivorio.dev693312.app717373;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The player screen with its services: the first start expands the playlist from the arrays and
 * saves it, the next start loads it back; the controls and the menu act on the audio service and
 * the screen follows its broadcasts; the track menu downloads, plays, cancels, deletes and rewinds
 * through the cache service. Services run what the screen started them with.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio234711Test {
    /**
     * Robolectric's application for this test; its started-service queue is what drain() reads.
     */
    final Application app = RuntimeEnvironment.getApplication();
    AudioService service;
    AudioCacheService cache;
    Audio234711_PlaylistManager manager;
    ActivityController<Audio234711> controller;
    /**
     * Set only by startServed(), so it stays null in the other tests.
     */
    HttpServer server;
    /** Cache file loads kept back while set, for the test to run. */
    List<Intent> heldLoads;
    /** Records the cache's broadcasts and the download notification's progress. */
    final AudioCacheServiceTest cacheEvents = new AudioCacheServiceTest();

    void startServices() {
        SoundboardServiceTest.describeEverySource();
        // Runs before any service is built, so each service is created after this call for the
        // playlist's cache file.
        AudioCacheService.registerCacheMap(AudioService.CACHE_FILE, null);
        service = Robolectric.buildService(AudioService.class).create().get();
        manager = Robolectric.buildService(Audio234711_PlaylistManager.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Makes bindService with this action and component deliver the held service's binder, so
        // the screen talks to the very instance the test inspects instead of a new one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
                "com.mivorio.dev693312.app717373.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), service.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
                "com.mivorio.dev693312.app717373.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // Called after the cache service exists, so its receivers are registered first.
        cacheEvents.listen();
    }

    /** The services' receivers stay in the process-wide LocalBroadcastManager until destroyed. */
    @After
    public void stopAll() {
        // The screen is destroyed before the services it is bound to.
        controller.pause().stop().destroy();
        cache.onDestroy();
        service.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(cacheEvents.receiver);
        if (server != null)
            server.stop(0);
    }

    /**
     * Runs the intents the screen and the services started (the bound cache service has nothing to
     * do on START), then the main looper.
     */
    void drain(long millis) throws Exception {
        // Delivers pending main-looper work first, since it may start further services.
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until the started-service queue is empty; services started while one intent is
        // handled join the queue and run in the same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio234711_PlaylistManager.class.getName()))
                manager.onHandleIntent(intent);
            else if (name.equals(AudioService.class.getName()))
                service.onStartCommand(intent, 0, 1);
            else if (heldLoads != null && name.equals(AudioCacheLoader.class.getName()))
                heldLoads.add(intent);
            else if (!name.equals(AudioCacheService.class.getName()))
                AudioCacheServiceTest.handle(intent);
            // Idling after each intent delivers its broadcasts before the next intent runs, so the
            // order matches the system's.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Advancing the clock by millis lets playback positions and delayed UI updates move on,
        // for example about 500 ms of a playing track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    Audio234711 start() throws Exception {
        // setup() runs create, start, resume and visible; drain(0) then runs what the screen
        // started, such as the playlist expansion or load.
        controller = Robolectric.buildActivity(Audio234711.class).setup();
        drain(0);
        layout(controller.get().findViewById(R.id.recycler));
        return controller.get();
    }

    /** Lays the list out two rows high. */
    static void layout(View list) {
        // With EXACTLY 480×100 only the rows fitting in 100 px get view holders, so a row further
        // down must be scrolled into view before findViewHolderForAdapterPosition returns it.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 100);
    }

    void click(Audio234711 activity, int id, long millis) throws Exception {
        activity.findViewById(id).performClick();
        drain(millis);
    }

    void menu(Audio234711 activity, int id) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        drain(0);
    }

    @Test
    public void controlsPlayTheListedTracks() throws Exception {
        startServices();
        Audio234711 activity = start();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Five rows come from the arrays on this first start.
        assertEquals(5, list.getAdapter().getItemCount());
        menu(activity, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        // A tap on row 1 plays that track; drain(500) lets the service prepare it and start
        // playing.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        drain(500);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone C", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // The play button is hidden while playing and shown again on pause.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        click(activity, R.id.pause, 0);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(activity, R.id.play, 0);
        assertEquals(AudioService.State.Playing, service.getState());
        click(activity, R.id.next, 0);
        assertEquals("tone_e.wav", service.getCurrentItem().uri);
        click(activity, R.id.prev, 0);
        assertEquals("tone_c.wav", service.getCurrentItem().uri);
        // The scroll request only takes effect on the next layout, so the list is laid out again
        // before the first visible row is read.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        layout(list);
        assertEquals(1, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 1500 ms would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        drain(0);
        // Allows 100 ms of drift between the seek and the read.
        assertEquals(1500, service.getPosition(), 100);
        // 1500 ms is shown as whole seconds, 0:01.
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

        menu(activity, R.id.share);
        assertEquals("Listening to Tone C",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Stop resets the shown time to 0:00 as well as the service state.
        menu(activity, R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void modesAndPlaylistAreKeptAcrossStarts() throws Exception {
        startServices();
        Audio234711 first = start();
        // SAVED here shows that the first start expanded the playlist and wrote it.
        assertEquals(PlaylistStatus.SAVED.name(), app.getSharedPreferences(
                "com.mivorio.dev693312.app717373.Audio234711.PlaylistManager", 0).getString("STATUS", null));
        // One shuffle click gives SHUFFLE; two repeat clicks end at ALL_TRACKS, which is checked
        // after the restart.
        click(first, R.id.indicator_shuffle, 0);
        click(first, R.id.indicator_repeat, 0);
        click(first, R.id.indicator_repeat, 0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, first.playlist.shuffleMode);

        // The next start loads the saved file: an expansion would stamp the playlist anew.
        long stamp = first.playlist.timestamp;
        controller.pause().stop().destroy();
        // Runs what the screen started on its way out, with one second of clock, before the second
        // start.
        drain(1000);
        Audio234711 next = start();
        assertEquals(stamp, next.playlist.timestamp);
        // The loaded playlist keeps its five tracks and both modes.
        assertEquals(5, next.playlist.size());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, next.playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, next.playlist.repeatMode);

        // Refresh saves the playlist again without resetting the repeat mode.
        menu(next, R.id.refresh);
        assertEquals(PlaylistStatus.SAVED.name(), app.getSharedPreferences(
                "com.mivorio.dev693312.app717373.Audio234711.PlaylistManager", 0).getString("STATUS", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, next.playlist.repeatMode);
    }

    @Test
    public void playAfterTheScreenIsReopenedResumesThePausedTrack() throws Exception {
        startServices();
        Audio234711 first = start();
        ((RecyclerView) first.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // 800 ms of playback makes the paused position clearly above zero, which is asserted
        // below.
        drain(800);
        click(first, R.id.pause, 0);
        int paused = service.getPosition();
        controller.pause().stop().destroy();
        // The service outlives the screen, so the paused track and position stay in it.
        drain(0);
        Audio234711 next = start();
        click(next, R.id.play, 0);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("tone_c.wav", service.getCurrentItem().uri);
        assertTrue(paused > 0);
        // Play on the new screen resumes within 100 ms of where it paused, not from the start.
        assertEquals(paused, service.getPosition(), 100);
        click(next, R.id.next, 0);
        // Moving to the next track starts it at about 0.
        assertEquals(0, service.getPosition(), 100);
    }

    /** Starts the screen with its remote track (index 3) served from 127.0.0.1; returns its address. */
    String startServed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Serves every path with the test audio on a free local port.
        server = AudioCacheServiceTest.serve();
        startServices();
        // Chained assignment: item 3's uri is rewritten on the live playlist and that same string
        // is returned for the test's lookups.
        return start().playlist.getItem(3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/talk.mp3";
    }

    /** The remote track's menu entry of the group, as a long press on its row offers it, or null. */
    MenuItem entry(int group) {
        // A fresh menu each call, so entries reflect the track's current cache state; group ids
        // identify the actions.
        ContextMenuBuilder menu = new ContextMenuBuilder(app);
        // Index 3 is the track whose uri startServed() rewrote.
        controller.get().onCreateTrackMenu(menu, 3);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        // Null when the screen left that action out, for example the download entry once the file
        // is cached.
        return null;
    }

    void select(int group) throws Exception {
        // Runs the action as a context-menu choice, then drains the services it started.
        controller.get().onContextItemSelected(entry(group));
        drain(0);
    }

    /** The drawable shown on the remote track's row, 0 for none. */
    int mark() {
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Row 3 lies below the two visible rows, so it is scrolled in and laid out before its
        // holder is read.
        list.scrollToPosition(3);
        layout(list);
        ImageView mark = list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.row_state);
        // getCreatedFromResId gives the drawable resource the ImageView was set from; a hidden
        // mark counts as 0.
        return mark.getVisibility() == View.VISIBLE ? shadowOf(mark.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void trackMenuDownloadsMarksTheRowThenDeletes() throws Exception {
        String uri = startServed();
        assertEquals(0, mark());
        // Group 12 downloads; the whole chain runs inside drain().
        select(12);
        // The notification's progress reached the full length of the served bytes, and the cache
        // both recorded and saved the download.
        assertTrue(cacheEvents.seen.containsAll(Arrays.asList("notified " + AudioCacheServiceTest.AUDIO.length,
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.SAVED")));
        File file = new File(cache.getCachedPath(uri));
        assertEquals(AudioCacheServiceTest.AUDIO.length, file.length());
        // Read back from disk, so the saved file itself lists the uri, not only the in-memory map.
        assertTrue(AudioCacheServiceTest.loadSaved(AudioService.CACHE_FILE).isCached(uri));
        assertEquals(R.drawable.ic_file_download_black_24dp, mark());
        // Once cached, the download entry is no longer offered.
        assertNull(entry(12));

        // Group 19 deletes; the file is removed off the main thread, so the test waits for the
        // cache to report it gone.
        select(19);
        AudioCacheServiceTest.await(() -> !cache.isCached(uri));
        assertFalse(file.exists());
        assertEquals(0, mark());
        // Deleting offers download again.
        assertNotNull(entry(12));
    }

    @Test
    public void downloadAndPlayPlaysTheFileWhenItEndsAndRestartRewindsIt() throws Exception {
        String uri = startServed();
        // Group 11 downloads and plays row 3.
        select(11);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        // The player's source is the cached file path rather than the remote URL.
        assertEquals(DataSource.toDataSource(cache.getCachedPath(uri)), shadowOf(service.player).getDataSource());

        // One second of playback before the next action.
        drain(1000);
        // Group 16 stores the playback position in the cache item's value, about 1000 ms.
        select(16);
        assertEquals(1000, cache.getItem(uri).value, 100);
        // Group 18 rewinds both the stored value and the player to 0.
        select(18);
        assertEquals(0, cache.getItem(uri).value);
        assertEquals(0, service.getPosition());
    }

    @Test
    public void cancelStopsTheQueuedDownload() throws Exception {
        String uri = startServed();
        // Group 12 starts a download request, which the test keeps without running.
        controller.get().onContextItemSelected(entry(12));
        Intent request = shadowOf(app).getNextStartedService();
        // Group 13 cancels; its intent is the next started service.
        controller.get().onContextItemSelected(entry(13));
        // The downloader hears of the cancel before its worker reaches the queued request.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // onStartCommand runs on the main thread before an IntentService's worker takes queued
        // intents, so the cancel is delivered first, as the system would order it.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        downloader.onHandleIntent(request);
        drain(0);
        // The held request then ends CANCELLED, leaves no file and makes download available again.
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache.getItem(uri).status);
        assertFalse(new File(cache.getCachedPath(uri)).exists());
        assertNotNull(entry(12));
    }

    @Test
    public void rowsDrawnBeforeTheCacheFilesLoadShowTheMergedDownload() throws Exception {
        // An empty file stands in for the older cache file's downloaded track.
        File file = new File(app.getFilesDir(), "talk.mp3");
        file.createNewFile();
        AudioCacheMap old = new AudioCacheMap();
        old.setDownloaded("https://example.com/audio/talk.mp3", true);
        old.setFileName("https://example.com/audio/talk.mp3", file.getPath());
        // The older cache file records talk.mp3 as downloaded at that path.
        old.save(app, "Audio234711_cache.dat", new CacheCancelSignal());
        AudioCacheMap current = new AudioCacheMap();
        current.setDownloaded("http://host/a.mp3", true);
        // The current cache file lists a different uri, so both the merge and the normal load can
        // be checked.
        current.save(app, AudioService.CACHE_FILE, new CacheCancelSignal());

        // The playlist's rows are drawn before the cache files load.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With heldLoads set, drain() keeps the loader intents, so the rows bind while the cache
        // is still empty.
        heldLoads = new ArrayList<>();
        startServices();
        controller = Robolectric.buildActivity(Audio234711.class).setup();
        drain(0);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        ImageView mark = list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.row_state);
        // Row 3 has no mark before the loads run.
        assertEquals(View.INVISIBLE, mark.getVisibility());
        for (Intent load : heldLoads)
            AudioCacheServiceTest.handle(load);
        // The merge deletes the older file off the main thread; await polls for that.
        AudioCacheServiceTest.await(() -> !app.getFileStreamPath("Audio234711_cache.dat").exists());
        drain(0);
        assertFalse(app.getFileStreamPath("Audio234711_cache.dat").exists());
        // The current file's entry is loaded alongside the merged one.
        assertTrue(cache.isCached("http://host/a.mp3"));
        // Looked up again, as the row may be rebound to a new view once the cache changes.
        mark = list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.row_state);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals(R.drawable.ic_file_download_black_24dp, shadowOf(mark.getDrawable()).getCreatedFromResId());
    }
}
