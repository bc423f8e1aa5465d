/*
 * Tests the two sources of track metadata: MetadataFetchTask.parse reading a 7.html status page,
 * and LocalTrackInfoTask reading a local file's tags. The run helper executes a task and waits for
 * its background work. It then idles the main looper so the listener, which stores into reported,
 * has been called before the result is read.
 */
package com.mivorio.dev693312.app717373;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The track info rules under the track menu's tests: 7.html parsing, and a local file's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private TrackMetadata reported;
    /**
     * Keeps the last metadata reported; run resets it to null first, so a task that never reports
     * gives null.
     */
    private final TrackInfoTask.Listener listener = metadata -> reported = metadata;

    @SafeVarargs
    private final <P> TrackMetadata run(TrackInfoTask<P> task, P... params) throws Exception {
        reported = null;
        task.execute(params).get(10, TimeUnit.SECONDS);
        // get only waits for the background part; the listener is called from the main looper, so
        // it must be idled.
        shadowOf(Looper.getMainLooper()).idle();
        return reported;
    }

    @Test
    public void parses7Html() {
        // The body's first six comma-separated fields are numbers, and everything after the sixth
        // comma is the title, so the comma in 'Song, live' stays part of it.
        TrackMetadata metadata = MetadataFetchTask.parse(
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,12,100,9,128,Band - Song, live</body></html>");
        assertEquals("Band - Song, live", metadata.getTitle());
        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(12, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(100, metadata.listenerLimit);
        assertEquals(128, metadata.bitrate);
        // Fewer than seven fields, or a non-numeric field, give the shared empty instance, checked
        // by identity.
        assertSame(TrackMetadata.empty(), MetadataFetchTask.parse("<html><body>3,1,12</body></html>"));
        assertSame(TrackMetadata.empty(), MetadataFetchTask.parse("<html><body>a,1,2,3,4,5,t</body></html>"));
    }

    @Test
    public void readsFileTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        // The bitrate tag is in bit/s; 192000 is expected back as 192.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.mp3", MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        TrackMetadata metadata = run(new LocalTrackInfoTask(listener), "/sdcard/song.mp3");
        assertEquals("Song", metadata.getTitle());
        assertEquals(192, metadata.bitrate);
        // A path with no registered tags gives the empty instance rather than null.
        assertSame(TrackMetadata.empty(), run(new LocalTrackInfoTask(listener), "/sdcard/untagged.mp3"));
    }
}
