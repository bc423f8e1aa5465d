/*
 * Runs each refresh on the IntentService worker thread. downloadVideos streams and parses the
 * whole feed into one ContentValues per entry. Only then does storeVideos upsert the entries by
 * channel and video id, and it can delete the channel's rows that are missing from the feed. No
 * row is written until parsing has finished.
 */
package com.mivorio.dev693312.app717373;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Xml;

import com.mivorio.dev693312.app717373.YouTubeProviderMetaData.ItemTableMetaData;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Downloads a channel's Atom video feed (URL) into the YouTube provider under CHANNEL_ID. Every
 * stored video gets this run's stamp in last_update, and the stamp is kept under the channel id in
 * the YouTubeRefreshDates preferences, which the list's loader filters by. FEED_STARTING and then
 * FEED_PROCESSED are broadcast with URL, also when the download fails.
 */
public class YouTubeService extends IntentService {
    /**
     * Local names of an entry's tags (yt:videoId, title, published, media:description), as the
     * namespace-aware parser gives them; media:title repeats the title.
     */
    private static final List<String> TAGS = Arrays.asList("videoId", "title", "published", "description");
    /**
     * Each tag's column sits at the same index, e.g. videoId to video_id and published to pubdate.
     */
    private static final String[] COLUMNS = {"video_id", "title", "pubdate", "description"};

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        RssService.broadcast(this, "FEED_STARTING", url, true);
        try {
            // A request without CHANNEL_ID stores its videos under -1.
            storeVideos(intent.getLongExtra("CHANNEL_ID", -1), downloadVideos(url),
                    intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
        } catch (IOException | XmlPullParserException e) {
            // The stored videos stay as they were; the refresh still ends below
        }
        RssService.broadcast(this, "FEED_PROCESSED", url, false);
    }

    private static List<ContentValues> downloadVideos(String url) throws IOException, XmlPullParserException {
        // An HTTP error status makes getInputStream throw IOException, which ends the run without
        // storing anything.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);
            List<ContentValues> videos = new ArrayList<>();
            ContentValues video = null;
            // Tags outside any entry, such as the feed's own title, are skipped because video is
            // null there.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG && name.equals("entry")) {
                    video = new ContentValues();
                } else if (event == XmlPullParser.END_TAG && name.equals("entry")) {
                    // Every entry is kept, even one without some tags; a missing videoId leaves
                    // video_id unset.
                    videos.add(video);
                    video = null;
                } else if (event == XmlPullParser.START_TAG && video != null) {
                    if (name.equals("thumbnail")) {
                        // The thumbnail URL comes from the tag's url attribute, not from its text.
                        video.put("thumb", parser.getAttributeValue(null, "url"));
                    } else if (TAGS.contains(name)) {
                        // nextText moves the parser to the end tag. A later tag with the same
                        // local name replaces the earlier value through put.
                        video.put(COLUMNS[TAGS.indexOf(name)], parser.nextText());
                    }
                }
            }
            return videos;
        } finally {
            connection.disconnect();
        }
    }

    private void storeVideos(long channelId, List<ContentValues> videos, boolean removeItemsNotInFeed) {
        ContentResolver contentResolver = getContentResolver();
        // One stamp for the whole run, so every stored row and the preference entry carry the same
        // value.
        String stamp = DateUtils.now();
        // The channel id, then the feed's video ids
        String[] ids = new String[videos.size() + 1];
        ids[0] = Long.toString(channelId);
        // Placeholders grow with ids, so the k-th one lines up with ids[k]; two videos give
        // "channel_id = ? AND video_id NOT IN (?, ?)" with ids {channel, v1, v2}.
        StringBuilder notInFeed = new StringBuilder("channel_id = ? AND video_id NOT IN (");
        for (int i = 0; i < videos.size(); i++) {
            ContentValues video = videos.get(i);
            video.put("channel_id", channelId);
            video.put("last_update", stamp);
            ids[i + 1] = video.getAsString("video_id");
            notInFeed.append(i == 0 ? "?" : ", ?");
            // Updates first, and inserts only when no row matched. A video id repeated in the feed
            // updates the row made by its first occurrence.
            if (contentResolver.update(ItemTableMetaData.CONTENT_URI, video, "channel_id = ? AND video_id = ?",
                    new String[]{ids[0], ids[i + 1]}) == 0) {
                contentResolver.insert(ItemTableMetaData.CONTENT_URI, video);
            }
        }
        if (removeItemsNotInFeed) {
            // The closing parenthesis completes the list, and ids binds the channel id and then
            // each video id in order.
            contentResolver.delete(ItemTableMetaData.CONTENT_URI, notInFeed.append(")").toString(), ids);
        }
        // Keyed by the channel id as text; apply writes the change in the background.
        getSharedPreferences("com.mivorio.dev693312.app717373.YouTubeRefreshDates", MODE_PRIVATE)
                .edit().putString(ids[0], stamp).apply();
    }
}
