package com.mivorio.dev693312.app717373;

import android.net.Uri;

/**
 * The URIs of the RSS provider: feeds (_id, title, link, last_update) and their items.
 */
public final class RssContract {
    public static final String AUTHORITY = "com.mivorio.dev693312.app717373.rss";

    private RssContract() {
    }

    public static final class FeedTable {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/feeds");
    }

    public static final class ItemTable {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");
    }
}
