/*
 * An IntentService that takes URL, CHANNEL_ID, MEDIA_SUPPORT and REMOVE_ITEMS_NOT_IN_FEED extras
 * and downloads and parses the feed on its worker thread. It writes the items to the provider
 * under that channel. FEED_STARTING is broadcast before the download and FEED_PROCESSED after it,
 * also when fetching or parsing failed, so listeners can end their progress state. parse turns the
 * XML into ContentValues keyed by provider column names. store then updates or inserts them by
 * link and records the refresh time.
 */
package com.mivorio.dev693312.app717373;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Downloads an RSS 2.0 or Atom feed into the RSS provider's items of a channel, between a
 * FEED_STARTING and a FEED_PROCESSED broadcast.
 */
public class RssService extends IntentService {

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // -1 when the intent carries no channel id.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        broadcast(this, "FEED_STARTING", url, true);
        // try-with-resources closes the stream whether parsing succeeds or fails.
        try (InputStream in = new URL(url).openStream()) {
            store(parse(in, intent.getBooleanExtra("MEDIA_SUPPORT", false)), channelId,
                    intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
        } catch (IOException | XmlPullParserException e) {
            // The feed can't be fetched or parsed: the stored items stay as they were
        }
        // Placed after the catch so it is sent after both success and a failed fetch or parse.
        broadcast(this, "FEED_PROCESSED", url, false);
    }

    /**
     * Tells the feed screens that a feed's refresh starts or has ended; YouTubeService sends the
     * same two broadcasts.
     */
    static void broadcast(Context context, String action, String url, boolean starting) {
        // Receivers must register for the full action, the fixed prefix followed by FEED_STARTING
        // or FEED_PROCESSED; STARTING is true only for the first.
        Intent intent = new Intent("com.mivorio.dev693312.app717373.intent.action." + action);
        intent.putExtra("URL", url);
        intent.putExtra("STARTING", starting);
        context.sendBroadcast(intent);
    }

    /**
     * Updates the items already stored under their link and adds the others, all stamped with
     * this refresh's last_update, which is also kept in the RssRefreshDates preferences.
     */
    private void store(List<ContentValues> items, long channelId, boolean removeItemsNotInFeed) {
        ContentResolver resolver = getContentResolver();
        String channel = Long.toString(channelId);
        // One stamp for the whole refresh, so every item written now shares the same last_update.
        String stamp = DateUtils.now();
        // Oldest first, so the newest item gets the highest _id
        for (int i = items.size() - 1; i >= 0; i--) {
            ContentValues values = items.get(i);
            values.put("channel_id", channelId);
            values.put("last_update", stamp);
            // The row is matched by channel and link; when no row matches, update returns 0 and
            // the item is inserted. Two feed items with the same link land in one row, and the one
            // written later, the newer, wins.
            if (resolver.update(RssContract.ItemTable.CONTENT_URI, values, "channel_id = ? AND link = ?",
                    new String[]{channel, values.getAsString("link")}) == 0) {
                resolver.insert(RssContract.ItemTable.CONTENT_URI, values);
            }
        }
        if (removeItemsNotInFeed) {
            // args[0] is the channel and then one argument per link; with two items the clause
            // reads "channel_id = ? AND link NOT IN (?,?)" with the arguments [channel, linkA,
            // linkB].
            String[] args = new String[items.size() + 1];
            args[0] = channel;
            for (int i = 0; i < items.size(); i++) {
                args[i + 1] = items.get(i).getAsString("link");
            }
            resolver.delete(RssContract.ItemTable.CONTENT_URI, "channel_id = ? AND link NOT IN ("
                    + TextUtils.join(",", Collections.nCopies(items.size(), "?")) + ")", args);
        }
        // Keyed by the channel id as text, holding the same stamp as the items.
        getSharedPreferences("com.mivorio.dev693312.app717373.RssRefreshDates", MODE_PRIVATE).edit()
                .putString(channel, stamp).apply();
    }

    /**
     * The items of an RSS 2.0 (item) or Atom (entry) feed, in feed order.
     */
    static List<ContentValues> parse(InputStream in, boolean mediaSupport) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser detect it from the XML declaration.
        parser.setInput(in, null);
        List<ContentValues> items = new ArrayList<>();
        ContentValues item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            // The event is tested first because getName is null for text events; a new item starts
            // with empty title and link so those columns are never null.
            if (event == XmlPullParser.START_TAG && (name.equals("item") || name.equals("entry"))) {
                item = new ContentValues();
                item.put("title", "");
                item.put("link", "");
            } else if (event == XmlPullParser.END_TAG && (name.equals("item") || name.equals("entry"))) {
                items.add(item);
                item = null;
            } else if (event == XmlPullParser.START_TAG && item != null) {
                switch (name) {
                    case "title":
                    case "description":
                    case "summary":
                        // Stored under the tag's own name, which matches the column; nextText
                        // reads the text up to the closing tag.
                        item.put(name, parser.nextText().trim());
                        break;
                    case "content":
                    case "encoded":
                        item.put("content", parser.nextText().trim());
                        break;
                    case "pubDate":
                    case "published":
                        // published overwrites any pubdate, while updated below fills it only when
                        // it is empty, so published wins in either order.
                        item.put("pubdate", parser.nextText().trim());
                        break;
                    case "updated":
                        if (!item.containsKey("pubdate")) {
                            item.put("pubdate", parser.nextText().trim());
                        }
                        break;
                    case "link":
                        String href = parser.getAttributeValue(null, "href");
                        String rel = parser.getAttributeValue(null, "rel");
                        // A link without href is an RSS text link; href with no rel or rel
                        // "alternate" is the Atom page link; rel "enclosure" is media, and other
                        // rels are ignored.
                        if (href == null) {
                            item.put("link", parser.nextText().trim());
                        } else if (rel == null || rel.equals("alternate")) {
                            item.put("link", href);
                        } else if (rel.equals("enclosure")) {
                            putEnclosure(item, href, parser.getAttributeValue(null, "type"), mediaSupport);
                        }
                        break;
                    case "enclosure":
                        putEnclosure(item, parser.getAttributeValue(null, "url"), parser.getAttributeValue(null, "type"),
                                mediaSupport);
                        break;
                    case "thumbnail":
                        // A thumbnail without a url attribute stores null.
                        item.put("thumb", parser.getAttributeValue(null, "url"));
                        break;
                }
            }
        }
        return items;
    }

    /**
     * An image enclosure is the item's thumbnail; any other is its media link, when media is supported.
     */
    private static void putEnclosure(ContentValues item, String url, String type, boolean mediaSupport) {
        // For example, "image/jpeg" becomes the thumbnail; "audio/mpeg" or a missing type becomes
        // media_link only when media is supported, and is dropped otherwise.
        if (type != null && type.startsWith("image/")) {
            item.put("thumb", url);
        } else if (mediaSupport) {
            item.put("media_link", url);
        }
    }
}
