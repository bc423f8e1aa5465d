/*
 * Base for the item detail screen. onCreate reads the position, channel, title and flags that
 * RSSActivityBase.onItemClick put in the intent, builds the pager and adapter from the subclass,
 * then starts loader 1 over that channel's items. When the cursor arrives it goes to the adapter,
 * and the pager jumps to the start position or to the page last recorded by onPageSelected. The
 * share action reads the title and link of the current pager row, and the home action launches the
 * passed up intent.
 */
package com.mivorio.dev693312.app717373;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public abstract class RSSContentActivity extends MivorioActivity
        implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener {
    // Contains the channel title
    String feedTitle = "";

    // If traversing full RSS content, then open link in embedded browser as opposed to external browser ?
    boolean openLinkInApp = false;

    // Current item position, or -1
    int currentPosition = -1;

    /**
     * Stays 0 when the intent has no extras; with extras but no CHANNELID it becomes -1. Either
     * value is bound into the loader's channel_id selection.
     */
    private long channelId = 0;
    protected ViewPager pager;
    protected CursorPagerAdapter adapter;
    /**
     * Stays -1 only when no extras were passed; with extras a missing POSITION becomes 0.
     */
    private int startPosition = -1;
    private Intent upIntent;
    private boolean onlyShowFeedItems = false;
    private boolean suppressAdMob;
    private boolean suppressAds;

    protected abstract int getMenuResId();

    protected abstract CursorPagerAdapter createAdapter();

    protected abstract ViewPager createPager();

    @Override
    protected final String getSubtitle() {
        return feedTitle;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View view) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the parameters passed in the intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            startPosition = extras.getInt("POSITION", 0);
            channelId = extras.getLong("CHANNELID", -1);
            feedTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdMob = extras.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
            upIntent = extras.getParcelable("UP_INTENT");
            onlyShowFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }

        // Validate the title
        if (feedTitle == null) {
            feedTitle = "";
        }

        // Set up the action bar
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(feedTitle);
            // The Up arrow appears only when an up intent was passed, matching the home case in
            // onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(upIntent != null);
        }

        // Create the view pager
        pager = createPager();

        // Optimize view pager so that left and right pages persist across from current page
        pager.setOffscreenPageLimit(2);

        // The pager must exist before the adapter is attached, and both before initLoader so
        // onLoadFinished has an adapter for the cursor and a pager to position.
        adapter = createAdapter();
        pager.setAdapter(adapter);

        // onPageSelected stores the page so a later reload returns to it rather than to
        // startPosition.
        pager.setOnPageChangeListener(this);

        // Load the feed items
        getSupportLoaderManager().initLoader(1, null, this);

        if (!suppressAds) {
            AdHelper.showAds(this, findViewById(R.id.contentAdLayout), AdConfig.AdType.NONE, suppressAdMob);
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
        currentPosition = position;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        getMenuInflater().inflate(getMenuResId(), menu);

        // Share menu option
        MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Without an up intent the home press falls through to the superclass.
            case android.R.id.home:
                if (upIntent != null) {
                    IntentLauncher.launch(this, upIntent);
                    return true;
                }
                break;
            case R.id.share:
                // This local shadows the field and reads the page the pager shows now.
                int currentPosition = pager.getCurrentItem();
                Intent sendIntent = null;
                Cursor cursor = adapter.getCursor();
                // A missing or empty cursor leaves sendIntent null, so the press is consumed
                // without sharing anything.
                if (currentPosition >= 0 && cursor != null && cursor.getCount() > 0) {
                    // Move the cursor to the appropriate position
                    cursor.moveToPosition(currentPosition);

                    // Get current item title and link
                    String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));

                    String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

                    sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");

                    // Example: title "Storm warning" and link L send "Storm warning: L"; an empty
                    // title sends only L. Unlike the list screen, the intent starts directly
                    // without a chooser.
                    String textToSend = (!title.equals("") ? title + ": " : title) + link;
                    sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] columns = new String[]{"_id", "title", "summary", "description", "content", "link", "media_link",
                "pubdate", "_data", "thumb"};
        String channelIdStr = Long.toString(channelId);
        String[] selectArgs = new String[]{channelIdStr};
        String selected = "channel_id = ?";
        // Optionally narrows the query to items whose last_update is at least the refresh time
        // stored for this channel in the RssRefreshDates preferences, keyed by the channel id
        // text. With no stored time, only the channel filter applies.
        if (onlyShowFeedItems) {
            SharedPreferences spRefreshDates = getSharedPreferences("com.mivorio.dev693312.app717373.RssRefreshDates", Context.MODE_PRIVATE);
            String lastUpdate = null;
            if (spRefreshDates != null) {
                lastUpdate = spRefreshDates.getString(channelIdStr, null);
            }
            if (lastUpdate != null) {
                selected = selected + " AND last_update >= ?";
                selectArgs = new String[]{channelIdStr, lastUpdate};
            }
        }
        return new CursorLoader(this, RssContract.ItemTable.CONTENT_URI, columns, selected, selectArgs, null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        switch (loader.getId()) {
            case 1:
                if (adapter != null) {
                    adapter.swapCursor(cursor);
                }

                if (pager != null) {
                    // The first load opens the start position passed in by the list screen; later
                    // loads keep the page the user is on.
                    pager.setCurrentItem(currentPosition >= 0 ? currentPosition : startPosition, false);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        adapter.swapCursor(null);
    }

    @Override
    public final void setupAds() {
        super.setupAds();
        if (!suppressAds) {
            AdHelper.showAds(this, findViewById(R.id.contentAdLayout), AdConfig.AdType.NONE, suppressAdMob);
        }
    }

    /**
     * Returns the first of content, description and summary that is neither null nor empty, and ""
     * when none is. For example, null content, "" description and "Short text" summary return
     * "Short text".
     */
    protected static String getContentText(Cursor cursor) {
        String contentText = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        if (contentText == null || contentText.equals("")) {
            contentText = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        }

        if (contentText == null || contentText.equals("")) {
            contentText = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
            if (contentText == null) {
                contentText = "";
            }
        }

        return contentText;
    }
}
