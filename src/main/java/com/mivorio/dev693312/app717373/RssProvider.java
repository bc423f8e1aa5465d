/*
 * Passes FeedProvider the authority, database file, table names, default sort order and create
 * statements. Items belong to a feed through channel_id. With _id DESC first, the newest item
 * comes first, since RssService gives it the highest _id.
 */
package com.mivorio.dev693312.app717373;

/**
 * SQLite store behind RssContract: feeds and their items, newest first.
 */
public class RssProvider extends FeedProvider {
    public RssProvider() {
        super(RssContract.AUTHORITY, "rss.db", "feeds", "items", "_id DESC",
                "CREATE TABLE feeds (_id INTEGER PRIMARY KEY, title TEXT, link TEXT, last_update TEXT)",
                "CREATE TABLE items (_id INTEGER PRIMARY KEY, channel_id INTEGER, title TEXT, summary TEXT,"
                        + " description TEXT, content TEXT, link TEXT, media_link TEXT, pubdate TEXT, _data TEXT,"
                        + " thumb TEXT, last_update TEXT)");
    }
}
