/*
 * Tests the YouTube video list against a local HTTP server. LocalFeed points the screen at that
 * server, and YouTubeService is run synchronously from the intent the screen started. Results are
 * read back from the adapter's cursor or straight from YouTubeProvider. The feed field holds the
 * body the server returns next, with null meaning a 500 error, so each test sets it before the
 * fetch it needs. Timestamps are written as UTC text some minutes in the past to steer the
 * five-minute refetch rule and the per-channel refresh date kept in shared preferences.
 */
package com.mivorio.dev693312.app717373;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.mivorio.dev693312.app717373.YouTubeProviderMetaData.ChannelTableMetaData;
import com.mivorio.dev693312.app717373.YouTubeProviderMetaData.ItemTableMetaData;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The YouTube video list: YouTubeFeedActivity fetching through YouTubeService into YouTubeProvider
 * from a local server, and the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeFeedTest {
    /** The app's screen with the feed URL setting pointed at the local server. */
    public static class LocalFeed extends YouTubeFeedActivity {
        /**
         * Static because Robolectric creates the activity from its class with no way to pass the
         * URL; serve sets it before each test.
         */
        static String url;

        @Override
        protected String getFeedUrl() {
            return url;
        }
    }

    private HttpServer server;
    private String feed;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port; the chosen port is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = feed == null ? new byte[0] : feed.getBytes("UTF-8");
            // A null feed answers 500 with no body. In HttpServer, a length of -1 means no body,
            // whereas 0 would mean a chunked body of unknown length.
            exchange.sendResponseHeaders(feed == null ? 500 : 200, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The single context at / answers every path, including the thumbnail URLs atom builds
        // from this one.
        LocalFeed.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** An Atom channel feed; video N was published on day N. */
    private String atom(int... videos) {
        StringBuilder xml = new StringBuilder("<feed xmlns=\"http://www.w3.org/2005/Atom\""
                + " xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
                + "<title>Channel</title><published>2020-01-01T00:00:00+00:00</published>");
        for (int n : videos) {
            // The day is written after a fixed '2024-01-0', so only videos 1 to 9 give a valid
            // date; video 3 is published on 2024-01-03.
            xml.append("<entry><yt:videoId>v").append(n).append("</yt:videoId><title>Video ")
                    .append(n).append("</title><published>2024-01-0").append(n).append("T10:00:00+00:00</published><media:group>")
                    .append("<media:title>Video ").append(n).append("</media:title><media:thumbnail url=\"").append(LocalFeed.url)
                    .append(n).append(".jpg\"/><media:description>About ").append(n)
                    .append("</media:description></media:group></entry>");
        }
        return xml.append("</feed>").toString();
    }

    /** Runs the service the screen started, as the system would. */
    private void runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // getNextStartedService consumes the queued intent, so each started service is run once.
        Robolectric.buildService(YouTubeService.class, intent).create().get().onHandleIntent(intent);
    }

    /** Lets the broadcasts, the loader's background queries and the list's layout finish. */
    private static void assertListed(String videoIds, LocalFeed activity) throws InterruptedException {
        // Polls for up to 300 rounds, each a 10 ms real sleep plus 20 ms of looper time, since the
        // loader queries in the background. It stops once the cursor lists exactly the expected
        // ids.
        for (int i = 0; i < 300 && (activity.adapter.getCursor() == null
                || !videoIds.equals(videoIds(activity.adapter.getCursor()))); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // A final 100 ms lets pending layout finish before the cursor is read for the assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(videoIds, videoIds(activity.adapter.getCursor()));
    }

    private static String stamp(int minutesAgo) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // stamp(6) is six minutes before now; the multiplication is done in long, so large minute
        // counts do not overflow int.
        return format.format(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
    }

    private static String videoIds(Cursor cursor) {
        StringBuilder ids = new StringBuilder();
        // Moving to -1 rewinds the cursor, so rows already read are listed again from the first;
        // the ids are space-separated and the trailing space is trimmed.
        for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
            ids.append(cursor.getString(cursor.getColumnIndexOrThrow("video_id"))).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void listsFetchedVideosNewestFirstRefreshesAndOpensOne() throws Exception {
        // Published on days 1, 3 and 2, the videos are expected back newest first as v3 v2 v1.
        feed = atom(1, 3, 2);
        ActivityController<LocalFeed> controller = Robolectric.buildActivity(LocalFeed.class).setup();
        LocalFeed activity = controller.get();
        runStartedService();
        assertListed("v3 v2 v1", activity);

        // Fetched under five minutes ago: coming back fetches nothing
        controller.pause().resume();
        assertNull(shadowOf(app).getNextStartedService());

        feed = atom(4, 3);
        // Refresh fetches despite the five-minute rule; with the feed now holding only 4 and 3,
        // the list is expected to show just those.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        runStartedService();
        assertListed("v4 v3", activity);

        RecyclerView.ViewHolder first = activity.recyclerView.findViewHolderForAdapterPosition(0);
        first.itemView.performClick();
        // The first row is v4, and clicking it opens that video's watch URL.
        assertEquals("https://www.youtube.com/watch?v=v4", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void fetchesAgainOnceFiveMinutesHavePassedSinceTheLastUpdate() {
        ContentValues channel = new ContentValues();
        channel.put("link", LocalFeed.url);
        // A channel last updated six minutes ago is due, so just starting the screen starts the
        // service.
        channel.put("last_update", stamp(6));
        app.getContentResolver().insert(ChannelTableMetaData.CONTENT_URI, channel);
        Robolectric.buildActivity(LocalFeed.class).setup();
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void listsOnlyVideosStampedSinceTheChannelsRefreshDate() throws Exception {
        ContentValues values = new ContentValues();
        values.put("link", LocalFeed.url);
        values.put("last_update", stamp(0));
        long channelId = ContentUris.parseId(app.getContentResolver().insert(ChannelTableMetaData.CONTENT_URI, values));
        for (int n = 1; n <= 2; n++) {
            values.clear();
            values.put("channel_id", channelId);
            values.put("video_id", "v" + n);
            // v1 is stamped 60 minutes ago and v2 1 minute ago; with a refresh date of 2 minutes
            // ago, only v2 is listed.
            values.put("last_update", stamp(n == 1 ? 60 : 1));
            app.getContentResolver().insert(ItemTableMetaData.CONTENT_URI, values);
        }
        app.getSharedPreferences("com.mivorio.dev693312.app717373.YouTubeRefreshDates", Context.MODE_PRIVATE)
                .edit().putString(Long.toString(channelId), stamp(2)).commit();
        LocalFeed activity = Robolectric.buildActivity(LocalFeed.class).setup().get();
        assertListed("v2", activity);
    }

    @Test
    public void removesVideosNoLongerInTheFeed() {
        for (String videos : new String[]{atom(1, 2, 3), atom(2, 3)}) {
            feed = videos;
            // Both fetches use channel id 7 with REMOVE_ITEMS_NOT_IN_FEED, so v1, missing from the
            // second feed, is removed.
            Intent intent = new Intent().putExtra("URL", LocalFeed.url).putExtra("CHANNEL_ID", 7L)
                    .putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
            Robolectric.buildService(YouTubeService.class, intent).create().get().onHandleIntent(intent);
        }
        Cursor items = app.getContentResolver().query(ItemTableMetaData.CONTENT_URI, null, "channel_id = 7", null, null);
        // With no sort order given, the provider is expected to return the remaining rows as v3
        // v2.
        assertEquals("v3 v2", videoIds(items));
    }

    @Test
    public void aFailedFetchStillEndsTheRefresh() throws Exception {
        // A null feed makes the server answer 500, so the first fetch fails.
        feed = null;
        LocalFeed activity = Robolectric.buildActivity(LocalFeed.class).setup().get();
        runStartedService();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // After the failed fetch is handled, refresh is still expected to start another service.
        assertNotNull(shadowOf(app).getNextStartedService());
    }
}
