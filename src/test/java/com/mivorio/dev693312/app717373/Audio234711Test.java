package com.mivorio.dev693312.app717373;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * The player screen with its services: the first start expands the playlist from the arrays and
 * saves it, the next start loads it back; the controls and the menu act on the audio service and
 * the screen follows its broadcasts. Services run what the screen started them with.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio234711Test {
    final Application app = RuntimeEnvironment.getApplication();
    AudioService service;
    AudioCacheService cache;
    Audio234711_PlaylistManager manager;
    ActivityController<Audio234711> controller;

    void startServices() {
        SoundboardServiceTest.describeEverySource();
        service = Robolectric.buildService(AudioService.class).create().get();
        manager = Robolectric.buildService(Audio234711_PlaylistManager.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
                "com.mivorio.dev693312.app717373.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), service.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
                "com.mivorio.dev693312.app717373.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** The services' receivers stay in the process-wide LocalBroadcastManager until destroyed. */
    @After
    public void stopAll() {
        controller.pause().stop().destroy();
        cache.onDestroy();
        service.onDestroy();
    }

    /** Runs the intents the screen sent to the manager and the audio service, then the main looper. */
    void drain(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio234711_PlaylistManager.class.getName()))
                manager.onHandleIntent(intent);
            else if (name.equals(AudioService.class.getName()))
                service.onStartCommand(intent, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    Audio234711 start() {
        controller = Robolectric.buildActivity(Audio234711.class).setup();
        drain(0);
        layout(controller.get().findViewById(R.id.recycler));
        return controller.get();
    }

    /** Lays the list out two rows high. */
    static void layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 100);
    }

    void click(Audio234711 activity, int id, long millis) {
        activity.findViewById(id).performClick();
        drain(millis);
    }

    void menu(Audio234711 activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        drain(0);
    }

    @Test
    public void controlsPlayTheListedTracks() {
        startServices();
        Audio234711 activity = start();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        menu(activity, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        drain(500);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone C", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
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
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        layout(list);
        assertEquals(1, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        drain(0);
        assertEquals(1500, service.getPosition(), 100);
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

        menu(activity, R.id.share);
        assertEquals("Listening to Tone C",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(activity, R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void modesAndPlaylistAreKeptAcrossStarts() {
        startServices();
        Audio234711 first = start();
        assertEquals(PlaylistStatus.SAVED.name(), app.getSharedPreferences(
                "com.mivorio.dev693312.app717373.Audio234711.PlaylistManager", 0).getString("STATUS", null));
        click(first, R.id.indicator_shuffle, 0);
        click(first, R.id.indicator_repeat, 0);
        click(first, R.id.indicator_repeat, 0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, first.playlist.shuffleMode);

        // The next start loads the saved file: an expansion would stamp the playlist anew.
        long stamp = first.playlist.timestamp;
        controller.pause().stop().destroy();
        drain(1000);
        Audio234711 next = start();
        assertEquals(stamp, next.playlist.timestamp);
        assertEquals(5, next.playlist.size());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, next.playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, next.playlist.repeatMode);

        menu(next, R.id.refresh);
        assertEquals(PlaylistStatus.SAVED.name(), app.getSharedPreferences(
                "com.mivorio.dev693312.app717373.Audio234711.PlaylistManager", 0).getString("STATUS", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, next.playlist.repeatMode);
    }
}
