package com.mivorio.dev693312.app717373;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * SetRingtoneService copies a track into the shared sound folder of its kind and makes it the
 * default, and refuses a live stream or missing storage.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioItem tone = new AudioItem("tone_a.wav", "Tone A", "", AudioItem.TrackType.FILE);
    private final List<String> answers = new ArrayList<>();

    @Before
    public void mountStorageAndListen() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The filter of Audio234711's SetRingtoneReceiver.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio234711/playlist_717373_693312_234711")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiesTrackAndMakesItTheDefault() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            setSound(tone, types[i]);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            try (Cursor cursor = context.getContentResolver().query(sound, null, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow(flags[i])));
                assertEquals("tone_a.wav", cursor.getString(cursor.getColumnIndexOrThrow("_display_name")));
                assertEquals(folders[i], cursor.getString(cursor.getColumnIndexOrThrow("relative_path")));
            }
            try (InputStream in = context.getContentResolver().openInputStream(sound)) {
                assertEquals(8044, in.available());
            }
        }
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_RINGTONE_SET,
                SetRingtoneService.BROADCAST_RINGTONE_SET), answers);
    }

    @Test
    public void copiesDownloadedTrack() throws Exception {
        File download = new File(context.getCacheDir(), "talk.mp3");
        Files.write(download.toPath(), new byte[]{1, 2, 3});
        AudioCacheMap cacheMap = new AudioCacheMap();
        cacheMap.setFileName("https://example.com/audio/talk.mp3", download.getPath());
        cacheMap.setDownloaded("https://example.com/audio/talk.mp3", true);
        AudioCacheService.registerCacheMap("audio_cache.dat", cacheMap);
        try {
            setSound(new AudioItem("https://example.com/audio/talk.mp3", "Talk", "", AudioItem.TrackType.FILE),
                    RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream in = context.getContentResolver().openInputStream(sound)) {
            assertEquals(3, in.available());
        }
    }

    @Test
    public void refusesLiveStreamAndMissingStorage() {
        setSound(new AudioItem("http://127.0.0.1:1/stream", "Live", "", AudioItem.TrackType.LIVE_STREAM),
                RingtoneManager.TYPE_ALARM);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        setSound(tone, RingtoneManager.TYPE_ALARM);
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_ERROR, SetRingtoneService.BROADCAST_ERROR), answers);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
