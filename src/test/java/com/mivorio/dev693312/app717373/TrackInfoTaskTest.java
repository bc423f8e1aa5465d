package com.mivorio.dev693312.app717373;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info tasks: a live stream's 7.html status, an asset's and a file's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private TrackMetadata reported;
    private final TrackInfoTask.Listener listener = metadata -> reported = metadata;

    @SafeVarargs
    private final <P> TrackMetadata run(TrackInfoTask<P> task, P... params) throws Exception {
        reported = null;
        task.execute(params).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return reported;
    }

    @Test
    public void parses7Html() {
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
        assertSame(TrackMetadata.empty(), MetadataFetchTask.parse("<html><body>3,1,12</body></html>"));
        assertSame(TrackMetadata.empty(), MetadataFetchTask.parse("<html><body>a,1,2,3,4,5,t</body></html>"));
    }

    @Test
    public void fetchesStreamStatusFromItsHost() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>5,1,7,50,6,64,Morning Show</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        try {
            TrackMetadata metadata = run(new MetadataFetchTask(listener), stream);
            assertEquals("Morning Show", metadata.getTitle());
            assertEquals(5, metadata.currentListeners);
            assertEquals(64, metadata.bitrate);
        } finally {
            server.stop(0);
        }
        // An unreachable stream reports the shared empty metadata.
        assertSame(TrackMetadata.empty(), run(new MetadataFetchTask(listener), stream));
    }

    @Test
    public void readsAssetAndFileTags() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio234711/playlist_717373_693312_234711/tone_a.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        assertEquals("Tone A", run(new AssetTrackInfoTask(listener), afd).getTitle());

        ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.mp3", MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        TrackMetadata metadata = run(new LocalTrackInfoTask(listener), "/sdcard/song.mp3");
        assertEquals("Song", metadata.getTitle());
        assertEquals(192, metadata.bitrate);
        assertSame(TrackMetadata.empty(), run(new LocalTrackInfoTask(listener), "/sdcard/untagged.mp3"));
    }
}
