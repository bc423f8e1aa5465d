package com.mivorio.dev693312.app717373;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Names of the YouTube provider: its authority and its two tables, the channels and their videos.
 */
public final class YouTubeProviderMetaData {
    /**
     * YouTubeProvider passes this same constant to its base, so the URIs below reach it.
     */
    public static final String AUTHORITY = "com.mivorio.dev693312.app717373.provider.YouTubeProvider";

    private YouTubeProviderMetaData() {
    }

    /**
     * Rows: _id, title, link, last_update.
     */
    public static final class ChannelTableMetaData implements BaseColumns {
        public static final String TABLE_NAME = "channels";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    }

    /**
     * Rows: _id, channel_id, title, video_id, description, pubdate, thumb, last_update.
     */
    public static final class ItemTableMetaData implements BaseColumns {
        public static final String TABLE_NAME = "items";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    }
}
