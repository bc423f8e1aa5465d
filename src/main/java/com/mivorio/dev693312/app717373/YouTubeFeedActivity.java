/*
 * Fills in the hooks of YouTubeActivityBase for one fixed channel. The feed URL and the title come
 * from string resources, and rows are drawn by YouTubeItemAdapter.
 */
package com.mivorio.dev693312.app717373;

import com.mivorio.dev693312.app717373.YouTubeProviderMetaData.ChannelTableMetaData;
import com.mivorio.dev693312.app717373.YouTubeProviderMetaData.ItemTableMetaData;

/**
 * The videos of the YouTube channel feed set in R.string.youtube_feed_url.
 */
public class YouTubeFeedActivity extends YouTubeActivityBase {
    @Override
    protected String getFeedUrl() {
        return getString(R.string.youtube_feed_url);
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.youtube_feed_title);
    }

    @Override
    protected CursorRecyclerAdapter createListAdapter() {
        return new YouTubeItemAdapter();
    }

    /**
     * The channel is found by a link equal to the feed URL, and only the item rows under it are
     * deleted; the channel row itself stays.
     */
    @Override
    protected void clearFeed() {
        // Removes the videos of this feed's channel
        getContentResolver().delete(ItemTableMetaData.CONTENT_URI, "channel_id IN (SELECT _id FROM "
                + ChannelTableMetaData.TABLE_NAME + " WHERE link = ?)", new String[]{getFeedUrl()});
    }

    @Override
    protected void onRefreshStopped() {
        // The refresh item's progress view is all this screen shows of a refresh
    }
}
