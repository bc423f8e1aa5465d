/*
 * The feed list screen: it fills RSSActivityBase's hooks from string resources (feed URL, title,
 * subtitle and display mode). It asks for media links and for removing stored items that have left
 * the feed. It passes itself to RssItemAdapter as both the click listener and the share listener.
 * Refresh start and end need no extra work here.
 */
package com.mivorio.dev693312.app717373;

import android.content.Intent;
import android.view.Menu;

/**
 * The app's feed list: the feed named by the rss_feed_url setting, whose items open as the
 * rss_display_mode setting names, in RSSClassicContentActivity or the browser.
 */
public class RSSFeedActivity extends RSSActivityBase {

    @Override
    protected CursorRecyclerAdapter createListAdapter() {
        return new RssItemAdapter(this, this);
    }

    @Override
    protected DisplayMode getDisplayMode() {
        // The resource must hold the exact name of a DisplayMode constant, or valueOf throws
        // IllegalArgumentException.
        return DisplayMode.valueOf(getString(R.string.rss_display_mode));
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.rss_feed_url);
    }

    @Override
    protected String getFeedTitle() {
        return getString(R.string.rss_feed_title);
    }

    @Override
    protected String getFeedSubtitle() {
        return getString(R.string.rss_feed_subtitle);
    }

    @Override
    protected boolean isMediaSupported() {
        return true;
    }

    @Override
    protected boolean isRemoveItemsNotInFeed() {
        return true;
    }

    @Override
    protected void onRefreshEnded() {
    }

    @Override
    protected void showProgress() {
    }

    @Override
    protected Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected Intent getUpIntent() {
        // CLEAR_TOP returns to an existing feed list and closes the screens above it, instead of
        // stacking a new one.
        return new Intent(this, RSSFeedActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Override
    protected int getThemeResourceId() {
        return ThemeResolver.getThemeId(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated before calling super, so these items come before any the superclass adds.
        getMenuInflater().inflate(R.menu.rss_feed_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
