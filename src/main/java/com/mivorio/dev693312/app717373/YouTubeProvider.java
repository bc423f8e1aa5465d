/*
 * Configures FeedProvider with this authority, database file, table names, newest-first sort order
 * and create statements; it adds no methods of its own.
 */
package com.mivorio.dev693312.app717373;

import com.mivorio.dev693312.app717373.YouTubeProviderMetaData.ChannelTableMetaData;
import com.mivorio.dev693312.app717373.YouTubeProviderMetaData.ItemTableMetaData;

/**
 * The YouTube channels and their videos, on SQLite. Videos are listed newest first: pubdate holds
 * the feed's ISO 8601 dates, all in UTC, which sort as text in time order.
 */
public class YouTubeProvider extends FeedProvider {
    public YouTubeProvider() {
        // items.channel_id holds a channels._id, and YouTubeService matches existing videos by
        // channel_id plus video_id.
        super(YouTubeProviderMetaData.AUTHORITY, "youtube.db", ChannelTableMetaData.TABLE_NAME,
                ItemTableMetaData.TABLE_NAME, "pubdate DESC",
                "CREATE TABLE " + ChannelTableMetaData.TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " title TEXT, link TEXT, last_update TEXT)",
                "CREATE TABLE " + ItemTableMetaData.TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " channel_id INTEGER, title TEXT, video_id TEXT, description TEXT, pubdate TEXT, thumb TEXT,"
                        + " last_update TEXT)");
    }
}
