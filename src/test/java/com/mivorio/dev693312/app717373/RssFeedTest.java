/*
 * Robolectric tests for the feed list and item screens, the background fetch service, and the date
 * and content helpers they use. Each test starts a local HTTP server whose /feed path returns the
 * static feed text. LocalFeed points the activity at that server through the static url field, and
 * at a display mode through the static mode field. Started services are not run automatically:
 * runService builds the service with the recorded intent and handles it inline. waitFor then polls
 * the main looper until the loader's cursor shows the expected rows, and stored reads rows
 * straight from the content provider.
 */
package com.mivorio.dev693312.app717373;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The feed list and item screens over a feed served on 127.0.0.1, and the rules under them.
 */
@RunWith(RobolectricTestRunner.class)
public class RssFeedTest {
    /**
     * The fields are static because Robolectric creates the LocalFeed instances; serve resets both
     * url and mode before every test.
     */
    static String url;
    /** The display mode in place of the rss_display_mode setting, or null for the setting. */
    static String mode;
    /**
     * An empty value makes the server answer 404, which the failed-fetch test relies on.
     */
    private static String feed;
    private HttpServer server;
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** The app's feed screen, pointed at the local server. */
    public static class LocalFeed extends RSSFeedActivity {
        @Override
        protected String getFeedUrl() {
            return url;
        }

        @Override
        protected DisplayMode getDisplayMode() {
            // Returning null from getDisplayMode would leave the choice to the real setting, so a
            // test sets mode only when it needs a specific mode.
            return mode != null ? DisplayMode.valueOf(mode) : super.getDisplayMode();
        }
    }

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells the server there is no body, which matches the empty byte array
            // of a 404.
            exchange.sendResponseHeaders(feed.isEmpty() ? 404 : 200, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
        mode = null;
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Each item's link and description are built from its title, so the share and open tests can
     * predict them from the title alone.
     */
    private static String rss(String... titles) {
        StringBuilder items = new StringBuilder();
        for (String title : titles) {
            items.append("<item><title>").append(title).append("</title><link>http://x/").append(title)
                    .append("</link><description>About ").append(title).append("</description></item>");
        }
        return "<rss version=\"2.0\"><channel><title>T</title>" + items + "</channel></rss>";
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 300 times, 10 ms apart, about three seconds, idling the main looper so
        // loader results are applied. The final assert fails if the condition never became true.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the RssService the activity started, as the system would. */
    private static void runService(android.app.Activity activity) {
        // The activity's startService is only recorded, so the service is built with that same
        // intent and handled inline.
        Intent intent = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(RssService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The columns of a channel's items, '|' between columns and ',' between items, as the lists order them. */
    private String stored(long channelId, String... columns) {
        StringBuilder text = new StringBuilder();
        try (Cursor cursor = resolver.query(RssContract.ItemTable.CONTENT_URI, columns, "channel_id = ?",
                new String[]{Long.toString(channelId)}, null)) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < columns.length; i++) {
                    // For example, columns title and _id over two rows give "A|1,B|2". A null cell
                    // appears as "null", as the media test expects.
                    text.append(i == 0 ? (cursor.isFirst() ? "" : ",") : "|").append(cursor.getString(i));
                }
            }
        }
        return text.toString();
    }

    private static String title(RSSActivityBase list, int position) {
        Cursor cursor = list.adapter.getCursor();
        cursor.moveToPosition(position);
        return cursor.getString(cursor.getColumnIndexOrThrow("title"));
    }

    private static View row(RSSActivityBase list, int position) {
        // Without this layout pass at 480x800 no view holders exist, and
        // findViewHolderForAdapterPosition would return null.
        list.recyclerView.measure(0, 0);
        list.recyclerView.layout(0, 0, 480, 800);
        return list.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static LocalFeed openList(ActivityController<LocalFeed> controller) throws InterruptedException {
        LocalFeed list = controller.setup().get();
        runService(list);
        waitFor(() -> list.adapter.getItemCount() == 3);
        return list;
    }

    /** Taps the list's second row and opens the item screen it starts. */
    private static RSSClassicContentActivity openItem(LocalFeed list) {
        row(list, 1).performClick();
        // The item screen is built from the exact intent the list started, so it receives the
        // list's POSITION and mode extras.
        return Robolectric.buildActivity(RSSClassicContentActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    @Test
    public void feedListFetchesSkipsRecentFetchRefreshesOpensAndShares() throws Exception {
        feed = rss("A", "B", "C");
        ActivityController<LocalFeed> controller = Robolectric.buildActivity(LocalFeed.class);
        LocalFeed list = openList(controller);
        assertEquals("A", title(list, 0));
        // Pausing and resuming right after a fetch must not start another one, because the last
        // update is still recent.
        controller.pause().resume();
        assertNull(shadowOf(list).getNextStartedService());

        feed = rss("D", "A", "B");
        shadowOf(list).clickMenuItem(R.id.refresh);
        runService(list);
        // After the refresh the new item D comes first and A moves to row 1, so the list keeps
        // three rows.
        waitFor(() -> "D".equals(title(list, 0)) && list.adapter.getItemCount() == 3);

        row(list, 1).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("POSITION", -1));
        assertFalse(open.getBooleanExtra("OPEN_LINK_IN_APP", true));
        row(list, 1).findViewById(R.id.share).performClick();
        Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The list's share text is the link, then ": ", then nothing, while the item screen's
        // share below puts the title first.
        assertEquals("http://x/A: ", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void itemScreenPagesSharesAndOffersNoRefreshForContent() throws Exception {
        feed = rss("A", "B", "C");
        RSSClassicContentActivity item = openItem(openList(Robolectric.buildActivity(LocalFeed.class)));
        // The pager must open on the tapped row's position, 1, once the loader has delivered all
        // three items.
        waitFor(() -> item.adapter.getCount() == 3 && item.pager.getCurrentItem() == 1);
        item.pager.setCurrentItem(2);
        shadowOf(item).clickMenuItem(R.id.share);
        assertEquals("C: http://x/C", shadowOf(item).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The default mode shows content rather than a web page, so the item screen has no refresh
        // item.
        assertNull(((Toolbar) item.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    @Test
    public void itemScreenKeepsItsPageWhenItemsChangeAndBuildsItsMenuWhenNoneAreLeft() throws Exception {
        feed = rss("A", "B", "C");
        LocalFeed list = openList(Robolectric.buildActivity(LocalFeed.class));
        row(list, 1).performClick();
        ActivityController<RSSClassicContentActivity> controller = Robolectric.buildActivity(
                RSSClassicContentActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        RSSClassicContentActivity item = controller.get();
        waitFor(() -> item.adapter.getCount() == 3 && item.pager.getCurrentItem() == 1);
        item.pager.setCurrentItem(2);
        Cursor before = item.adapter.getCursor();
        ContentValues values = new ContentValues();
        values.put("summary", "S");
        // Changing every item's summary makes the loader deliver a new cursor; the pager must stay
        // on page 2 rather than reset.
        resolver.update(RssContract.ItemTable.CONTENT_URI, values, null, null);
        waitFor(() -> item.adapter.getCursor() != before);
        assertEquals(2, item.pager.getCurrentItem());
        resolver.delete(RssContract.ItemTable.CONTENT_URI, null, null);
        waitFor(() -> item.adapter.getCount() == 0);
        // Turning the screen builds the menu over the loader's empty cursor.
        controller.recreate();
        assertNotNull(((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.share));
    }

    @Test
    public void aFeedScreenRefreshesItsOwnFeedAfterAnotherFeedScreenOpened() throws Exception {
        feed = rss("A", "B", "C");
        LocalFeed first = openList(Robolectric.buildActivity(LocalFeed.class));
        String firstUrl = url;
        url += "?other";
        // A second screen for another URL starts its own fetch. The first screen's shadow reports
        // that start too, which is why it is taken off the queue here.
        Robolectric.buildActivity(LocalFeed.class).setup();
        assertEquals(url, shadowOf(first).getNextStartedService().getStringExtra("URL"));
        shadowOf(first).clickMenuItem(R.id.refresh);
        // getFeedUrl now returns the other URL, so the first screen must refresh with the URL it
        // read when it was created.
        assertEquals(firstUrl, shadowOf(first).getNextStartedService().getStringExtra("URL"));
    }

    @Test
    public void displayModeSettingOpensATappedItemsLinkInTheItemScreenWithRefresh() throws Exception {
        feed = rss("A", "B", "C");
        mode = "OPEN_LINK_IN_APP";
        RSSClassicContentActivity inApp = openItem(openList(Robolectric.buildActivity(LocalFeed.class)));
        waitFor(() -> inApp.pager.getCurrentItem() == 1);
        assertNotNull(((Toolbar) inApp.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        Fragment page = null;
        for (Fragment fragment : inApp.getSupportFragmentManager().getFragments()) {
            // Only the pager's current page is expected to have its menu visible, so this loop
            // picks out that fragment.
            page = fragment.isMenuVisible() ? fragment : page;
        }
        // In this mode the page shows a WebView that has loaded the tapped item's own link.
        assertEquals("http://x/B", shadowOf((WebView) page.getView()).getLastLoadedUrl());
    }

    @Test
    public void browserModeOpensTheLinkOrSaysItCannotWithNoAppForLinks() throws Exception {
        feed = rss("A", "B", "C");
        mode = "OPEN_LINK_IN_BROWSER";
        LocalFeed list = openList(Robolectric.buildActivity(LocalFeed.class));
        row(list, 1).performClick();
        // Browser mode starts an intent whose data is the item's link.
        assertEquals(Uri.parse("http://x/B"), shadowOf(list).getNextStartedActivity().getData());
        // With checkActivities on, a start that no activity can handle throws
        // ActivityNotFoundException, so the second tap must show the toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row(list, 1).performClick();
        assertEquals("Unable to open the link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void itemScreenShowsUpWhichOpensTheList() throws Exception {
        feed = rss("A", "B", "C");
        RSSClassicContentActivity item = openItem(openList(Robolectric.buildActivity(LocalFeed.class)));
        Toolbar bar = (Toolbar) item.findViewById(R.id.toolbar);
        ArrayList<View> up = new ArrayList<>();
        // The up button is found by its content description, and tapping it must start
        // RSSFeedActivity itself, not LocalFeed.
        bar.findViewsWithText(up, bar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        up.get(0).performClick();
        assertEquals(RSSFeedActivity.class.getName(), shadowOf(item).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fetchesAgainOnceFiveMinutesHavePassedSinceTheLastUpdate() throws Exception {
        feed = rss("A", "B", "C");
        LocalFeed list = openList(Robolectric.buildActivity(LocalFeed.class));
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
        ContentValues values = new ContentValues();
        // last_update is stored as UTC text in this pattern. Six minutes back is past the
        // five-minute window, so loadFeed(false) must fetch again.
        values.put("last_update", stamp.format(new Date(System.currentTimeMillis() - 6 * 60000)));
        resolver.update(RssContract.FeedTable.CONTENT_URI, values, "link = ?", new String[]{url});
        list.loadFeed(false);
        assertNotNull(shadowOf(list).getNextStartedService());
    }

    @Test
    public void refetchUpdatesTheFeedAndItsItemsAndRemovesItemsNoLongerInIt() throws Exception {
        ContentValues values = new ContentValues();
        values.put("link", url);
        Uri channel = resolver.insert(RssContract.FeedTable.CONTENT_URI, values);
        // Inserting the same link a second time returns the existing channel's Uri instead of
        // adding a new row.
        assertEquals(channel, resolver.insert(RssContract.FeedTable.CONTENT_URI, values));
        long channelId = Long.parseLong(channel.getLastPathSegment());
        Intent intent = new Intent().putExtra("URL", url).putExtra("CHANNEL_ID", channelId)
                .putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
        RssService service = Robolectric.buildService(RssService.class, intent).create().get();

        feed = rss("A", "B");
        service.onHandleIntent(intent);
        assertEquals("A,B", stored(channelId, "title"));
        String idOfB = stored(channelId, "_id").split(",")[1];
        feed = rss("C", "B");
        service.onHandleIntent(intent);
        assertEquals("C,B", stored(channelId, "title"));
        // B keeps its row id across the refetch, so a matched item is updated in place and not
        // deleted and inserted again.
        assertEquals(idOfB, stored(channelId, "_id").split(",")[1]);
        feed = rss("D");
        // With removal off, the items missing from the feed, C and B, stay, and the new D goes
        // first.
        service.onHandleIntent(intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
        assertEquals("D,C,B", stored(channelId, "title"));

        feed = "";
        // The empty feed makes the server answer 404, so the stored items must stay as they were.
        service.onHandleIntent(intent);
        assertEquals("D,C,B", stored(channelId, "title"));
        java.util.List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        // The feed-processed broadcast is sent even after the failed fetch, and it carries the
        // feed URL.
        assertEquals("com.mivorio.dev693312.app717373.intent.action.FEED_PROCESSED", last.getAction());
        assertEquals(url, last.getStringExtra("URL"));
    }

    @Test
    public void storesAtomEntriesAndTheMediaAndImagesOfRssItems() throws Exception {
        feed = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>T</title><entry><title>E</title>"
                + "<link rel=\"alternate\" href=\"http://x/E\"/><link rel=\"enclosure\" type=\"audio/mpeg\" href=\"http://x/e.mp3\"/>"
                + "<summary>S</summary><updated>2024-01-02T03:04:05Z</updated></entry></feed>";
        Intent intent = new Intent().putExtra("URL", url).putExtra("CHANNEL_ID", 7L).putExtra("MEDIA_SUPPORT", true);
        RssService service = Robolectric.buildService(RssService.class, intent).create().get();
        service.onHandleIntent(intent);
        // The alternate link goes to link and the audio enclosure to media_link. The updated text
        // is stored as given, and thumb stays null because the enclosure is not an image.
        assertEquals("E|http://x/E|http://x/e.mp3|S|2024-01-02T03:04:05Z|null", stored(7, "title", "link", "media_link",
                "summary", "pubdate", "thumb"));
        // The item's last_update must equal the refresh date saved in shared preferences under the
        // channel id "7".
        assertEquals(stored(7, "last_update"), RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.mivorio.dev693312.app717373.RssRefreshDates", 0).getString("7", null));

        feed = "<rss xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><item><title>R</title>"
                + "<enclosure url=\"http://x/r.jpg\" type=\"image/jpeg\"/><content:encoded><![CDATA[<b>C</b>]]></content:encoded>"
                + "<pubDate>Tue, 02 Jan 2024 03:04:05 GMT</pubDate></item></channel></rss>";
        service.onHandleIntent(intent.putExtra("CHANNEL_ID", 8L));
        // An image enclosure fills thumb and leaves media_link null, and the encoded content is
        // kept as its raw HTML.
        assertEquals("R|<b>C</b>|http://x/r.jpg|null", stored(8, "title", "content", "thumb", "media_link"));
    }

    @Test
    public void datesParseInEachFeedFormatAndContentFallsBack() {
        Date date = DateUtils.parse("2024-01-02 03:04:05");
        // The offset forms must give the same instant as the form without a zone, which is read as
        // UTC; the "+01:00" time is one hour later to match.
        assertEquals(date, DateUtils.parse("Tue, 02 Jan 2024 03:04:05 +0000"));
        assertEquals(date, DateUtils.parse("2024-01-02T04:04:05+01:00"));
        // Text that fits none of the formats gives null.
        assertNull(DateUtils.parse("yesterday"));

        MatrixCursor cursor = new MatrixCursor(new String[]{"content", "description", "summary"});
        cursor.addRow(new Object[]{"C", "D", "S"});
        cursor.addRow(new Object[]{"", "D", "S"});
        cursor.addRow(new Object[]{null, "", "S"});
        cursor.addRow(new Object[]{null, null, null});
        StringBuilder texts = new StringBuilder();
        while (cursor.moveToNext()) {
            texts.append(RSSContentActivity.getContentText(cursor)).append(',');
        }
        // The content text is taken from content, else description, else summary, and an empty
        // string counts as missing. A row with all three null gives an empty string.
        assertEquals("C,D,S,,", texts.toString());
    }
}
