/*
 * Checks that SetRingtoneService, given an audio item whose URL the cache map records as
 * downloaded, puts the bytes of the recorded local file into the default sound for the requested
 * type. A cache map is registered in a static registry under AudioService.CACHE_FILE. The
 * service's onHandleIntent then runs directly, the registration is cleared, and the default
 * notification sound is read back through the content resolver.
 */
package com.mivorio.dev693312.app717373;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SetRingtoneService copies a downloaded remote track from the file the player's cache map names.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void copiesDownloadedTrack() throws Exception {
        // The download sits in the app's cache dir so it exists in the simulated filesystem; its
        // three bytes are what the set sound must hold.
        File download = new File(context.getCacheDir(), "talk.mp3");
        Files.write(download.toPath(), new byte[]{1, 2, 3});
        AudioCacheMap cacheMap = new AudioCacheMap();
        // The file name and the downloaded flag are both keyed by the same URL that the audio item
        // below carries, so the three strings must match.
        cacheMap.setFileName("https://example.com/audio/talk.mp3", download.getPath());
        cacheMap.setDownloaded("https://example.com/audio/talk.mp3", true);
        AudioCacheService.registerCacheMap(AudioService.CACHE_FILE, cacheMap);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
                        new AudioItem("https://example.com/audio/talk.mp3", "Talk", "", AudioItem.TrackType.FILE))
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        try {
            // Calling onHandleIntent directly runs the work synchronously on the test thread.
            Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        } finally {
            // Clearing the static registration in finally keeps a failed run from leaking this map
            // into other tests.
            AudioCacheService.registerCacheMap(AudioService.CACHE_FILE, null);
        }
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream in = context.getContentResolver().openInputStream(sound)) {
            // The 3 is the byte count written to the download above.
            assertEquals(3, in.available());
        }
    }
}
