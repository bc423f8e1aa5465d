/*
 * Shows the items of one RSS feed in a list and keeps them fresh. loadFeed inserts the feed URL
 * into the feed table through the content resolver and takes the returned row id as channelId. It
 * then starts RssService unless the stored last_update is under five minutes old. The CursorLoader
 * reads that channel's items, so onCreate calls loadFeed before initLoader. Two inner receivers
 * follow the service's start and finish broadcasts: they expand or collapse the refresh action
 * view and store the finish time. Item taps open a detail screen or the browser according to the
 * subclass's DisplayMode, and shares send the item link.
 */
package com.mivorio.dev693312.app717373;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks, RssItemAdapter.ItemClickListener, RssItemAdapter.ShareListener {

    /**
     * Picks what onItemClick does: SHOW_RSS_CONTENT and OPEN_LINK_IN_APP both open the detail
     * activity, passing the OPEN_LINK_IN_APP extra as false and true respectively, while
     * OPEN_LINK_IN_BROWSER hands the link to WebsiteLauncher instead.
     */
    public enum DisplayMode {
        SHOW_RSS_CONTENT,
        OPEN_LINK_IN_APP,
        OPEN_LINK_IN_BROWSER;
    }

    // Broadcast receiver for receiving refresh status from the RSS service
    public class RSSResponseReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);

            // Broadcasts with the FEED_STARTING action skip the URL check and go straight to
            // showRefreshing. Any other action only counts for this screen's feedUrl. There, a
            // STARTING extra of false, or a missing one, which reads as false, ends the refresh,
            // and true shows the indicator.
            if (!intent.getAction().equals("com.mivorio.dev693312.app717373.intent.action.FEED_STARTING")) {
                // Skip if some other feed refresh.
                if (url == null || !url.equals(feedUrl)) {
                    return;
                }

                // Finishing collapses the indicator and drops this receiver so loadFeed may start
                // another refresh. It also stores the finish time so a loadFeed(false) within five
                // minutes skips the service.
                if (!starting) {
                    hideRefreshing();
                    unregisterResponseReceiver();

                    // Update last refresh time
                    String updateDate = DateUtils.now();
                    ContentResolver contentResolver = getContentResolver();
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("last_update", updateDate);
                    // channelId was set by loadFeed before this receiver was registered, so this
                    // update hits the same feed row whose last_update loadFeed cleared.
                    contentResolver.update(RssContract.FeedTable.CONTENT_URI, updateValues, "_id=?", new String[]{channelId + ""});
                    return;
                }
            }

            showRefreshing();
        }
    }

    // Broadcast receiver used to listen for feed refresh start
    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            // Only the start of this screen's feed counts; broadcasts for other feeds, or without
            // a URL, are ignored.
            if (url != null && url.equals(feedUrl)) {
                showRefreshing();
            }
        }
    }

    // Contains RSS feed url
    private String feedUrl;
    /**
     * Non-null from the moment loadFeed starts the service until the finish broadcast, onPause or
     * a skipped refresh unregisters it; loadFeed returns at once while it is set, so one screen
     * never starts two refreshes.
     */
    private RSSResponseReceiver responseReceiver;
    private RSSStartReceiver startReceiver;
    private MenuItem refreshItem;
    /**
     * Set when showRefreshing runs before the options menu exists, so onCreateOptionsMenu can show
     * the indicator once refreshItem is found.
     */
    private boolean refreshPending;
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeResolver unless a subclass in this
     * package set it first, and onItemClick turns it into the FEED_LIST_ACTIVITY_TITLE extra.
     */
    int titleResId = -1;

    // Contains the unique identifier of the RSS feed in SQLite
    private long channelId = -1;

    @Override
    protected final boolean isContentLayoutEnabled() { return false; }

    @Override
    protected final String getSubtitle() {
        return getFeedSubtitle();
    }

    protected abstract DisplayMode getDisplayMode();

    protected abstract String getFeedUrl();

    protected abstract String getFeedTitle();

    protected abstract String getFeedSubtitle();

    protected abstract boolean isMediaSupported();

    protected abstract boolean isRemoveItemsNotInFeed();

    protected abstract void onRefreshEnded();

    protected abstract void showProgress();

    protected abstract Class<?> getDetailActivityClass();

    protected abstract Intent getUpIntent();

    protected abstract int getThemeResourceId();

    /**
     * Registers at most one start receiver; onCreate and onResume both call this, and onPause
     * unregisters it and resets the field so the next resume registers again.
     */
    private void registerStartReceiver() {
        if (startReceiver == null) {
            // Creates an intent filter for the start of a feed refresh
            IntentFilter startFilter = new IntentFilter("com.mivorio.dev693312.app717373.intent.action.FEED_STARTING");
            // Sets the filter's category to DEFAULT
            startFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiates a new broadcast receiver
            startReceiver = new RSSStartReceiver();
            // Registers the receiver and its intent filter
            registerReceiver(startReceiver, startFilter);
        }
    }

    public final void loadFeed(boolean forceRefresh) {
        // A refresh is already in flight for this screen, so neither a second receiver nor a
        // second service start happens.
        if (responseReceiver != null) {
            return;
        }

        // Without a URL there is no feed row, channelId keeps its value and no refresh starts;
        // onCreate skips the loader under the same test.
        if (feedUrl == null || feedUrl.equals("")) {
            return;
        }

        // Find the Feed in the database.
        ContentResolver contentResolver = getContentResolver();

        ContentValues channelValues = new ContentValues();
        channelValues.put("title", feedUrl);
        channelValues.put("link", feedUrl);
        // The feed is recorded by inserting its URL as both title and link; the returned row URI
        // is queried next and its trailing id becomes channelId.
        Uri uri = contentResolver.insert(RssContract.FeedTable.CONTENT_URI, channelValues);
        boolean requestService = true;
        String now = DateUtils.now();

        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            // Remember the channel identifier.
            channelId = ContentUris.parseId(uri);
            // A forced refresh skips the age check and always asks the service, provided the row
            // was found.
            if (forceRefresh == false) {
                // Get the date of the last update
                String lastUpdateText = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
                // An empty or unparsable last_update leaves requestService true, so the feed
                // counts as due.
                if (lastUpdateText != null && !lastUpdateText.equals("")) {
                    Date lastUpdate = DateUtils.parse(lastUpdateText);
                    if (lastUpdate != null) {
                        // Add the refresh latency to the last update date
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(lastUpdate);
                        // Worked example: last_update at 12:00 gives refreshDate 12:05; at 12:03
                        // compareTo is positive and the service is skipped, at 12:05 it is zero
                        // and still skipped, at 12:06 it is negative and the feed refreshes. If
                        // now cannot be parsed, comparison stays -1 and the feed refreshes.
                        calendar.add(Calendar.MINUTE, 5);
                        Date refreshDate = calendar.getTime();
                        int comparison = -1;
                        // Get the current date
                        Date currentDate = DateUtils.parse(now);
                        if (refreshDate != null && currentDate != null) {
                            comparison = refreshDate.compareTo(currentDate);
                        }

                        // Refresh feed if latency not satisfied
                        if (comparison >= 0) {

                            // There's no need to refresh feed
                            requestService = false;
                        }
                    }
                }
            }
            cursor.close();
        } else {
            // No feed row means nothing to refresh, so the service is not called.
            requestService = false;
        }

        // Should the service be called to refresh the feed ?
        if (requestService) {
            // If not a pull to refresh then show progress bar
            if (!forceRefresh) {
                // Only the automatic load shows the subclass's progress view; a refresh from the
                // menu relies on the action view expanded by the broadcasts.
                showProgress();
            }

            // Creates an intent filter for the end of a feed process
            IntentFilter responseFilter = new IntentFilter("com.mivorio.dev693312.app717373.intent.action.FEED_PROCESSED");
            // Sets the filter's category to DEFAULT
            responseFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiates a new broadcast receiver
            responseReceiver = new RSSResponseReceiver();
            // Registers the receiver and its intent filter
            registerReceiver(responseReceiver, responseFilter);

            // Force last refresh date to empty
            ContentValues channelUpdate = new ContentValues();
            // Clearing last_update before starting means a refresh still running, or cut short,
            // does not look recent to the next loadFeed(false) until a new time is stored.
            channelUpdate.put("last_update", "");
            contentResolver.update(RssContract.FeedTable.CONTENT_URI, channelUpdate, "_id=?", new String[]{channelId + ""});

            // Intent to call the service and refresh feed
            Intent serviceIntent = new Intent(this, RssService.class);
            // The service gets the feed URL, the row id its items belong to, and the subclass's
            // media and removal choices.
            serviceIntent.putExtra("URL", feedUrl);
            serviceIntent.putExtra("CHANNEL_ID", channelId);
            serviceIntent.putExtra("MEDIA_SUPPORT", isMediaSupported());
            serviceIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", isRemoveItemsNotInFeed());
            // Start service
            startService(serviceIntent);
        } else {
            unregisterResponseReceiver();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the URL of RSS feed
        feedUrl = getFeedUrl();

        if (titleResId == -1) {
            titleResId = ThemeResolver.getTitleResId(this);
        }

        registerStartReceiver();
        // loadFeed must run before initLoader so onCreateLoader binds the channelId it just set.
        loadFeed(false);

        if (feedUrl != null && !feedUrl.equals("")) {
            getSupportLoaderManager().initLoader(1, null, this);
        }

        AdHelper.showAds(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-registers the start receiver dropped in onPause and repeats the age check, so
        // returning more than five minutes after the last stored update refreshes the feed.
        registerStartReceiver();
        loadFeed(false);
    }

    @Override
    protected void onPause() {
        // Both receivers are dropped, the indicator is collapsed and the service is stopped, so a
        // paused screen gets no refresh broadcasts; onResume rebuilds this state.
        super.onPause();

        // Unregister receiver
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        unregisterResponseReceiver();
        hideRefreshing();

        // Stop service
        stopService(new Intent(this, RssService.class));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Does nothing when no refresh receiver is registered, which lets the finish path, onPause and
     * loadFeed all call it.
     */
    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * The options menu may not exist yet when onCreate's loadFeed leads to a broadcast, so the
     * request is kept in refreshPending and replayed by onCreateOptionsMenu.
     */
    protected final void showRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * onRefreshEnded runs even when the menu item is missing, and onPause calls this too, so
     * subclasses get it on every pause as well as at refresh end.
     */
    protected final void hideRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        onRefreshEnded();
        refreshPending = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // If the menu has no R.id.refresh, findItem returns null and every later showRefreshing is
        // only stored as pending.
        refreshItem = menu.findItem(R.id.refresh);

        if (refreshPending) {
            showRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh the feed on demand
        int id = item.getItemId();
        if (id == R.id.refresh) {
            // A manual refresh bypasses the five-minute check but is still ignored while another
            // refresh is in flight.
            loadFeed(true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader id 1 is the only one this class starts; the selection binds the channelId in
        // effect when the loader is created.
        String[] columns = new String[]{"_id", "title", "summary", "description", "content", "link", "media_link",
                "pubdate", "_data", "thumb"};
        String selected = "channel_id = ?";
        String[] selectArgs = new String[]{Long.toString(channelId)};
        return new CursorLoader(this, RssContract.ItemTable.CONTENT_URI, columns, selected, selectArgs, null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // Cursors from any other loader id are ignored.
        switch (loader.getId()) {
            case 1:
                swapCursor(cursor);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        swapCursor(null);
    }

    @Override
    protected final String getScreenTitle() {
        return getFeedTitle();
    }

    @Override
    public final void setupAds() {
        super.setupAds();
        AdHelper.showAds(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public final void onItemClick(Cursor cursor, int position) {
        // Negative positions are ignored before the cursor is read.
        if (position < 0) {
            return;
        }

        // Get the item link
        String itemLink = cursor.getString(cursor.getColumnIndexOrThrow("link"));

        // Initialize an intent with the activity to be fired
        Intent activityToFire = null;

        // Only the browser mode uses itemLink here; the detail modes pass POSITION and CHANNELID
        // so the detail screen loads the channel's items itself and pages to that row.
        switch (getDisplayMode()) {
            case OPEN_LINK_IN_APP:
                activityToFire = new Intent(this, getDetailActivityClass());
                activityToFire.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activityToFire.putExtra("OPEN_LINK_IN_APP", true);
                break;
            case SHOW_RSS_CONTENT:
                activityToFire = new Intent(this, getDetailActivityClass());
                activityToFire.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activityToFire.putExtra("OPEN_LINK_IN_APP", false);
                break;
            case OPEN_LINK_IN_BROWSER:
                try {
                    WebsiteLauncher.open(this, itemLink);
                } catch (ActivityNotFoundException ex) {
                    // When no app can open the link, a short error toast is shown instead.
                    Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                }
                break;
        }

        // Stays null in browser mode, so only the detail modes reach these extras;
        // RSSContentActivity.onCreate reads every key below except ThemeResourceId.
        if (activityToFire != null) {
            // Add item position
            activityToFire.putExtra("POSITION", position);
            // Add channel identifier.
            activityToFire.putExtra("CHANNELID", channelId);
            // Add activity title
            activityToFire.putExtra("FEED_LIST_ACTIVITY_TITLE", ThemeResolver.getActivityTitle(this, titleResId));
            // Add ad mob flag
            activityToFire.putExtra("SUPPRESS_ADMOB", false);
            // Add ads flag
            activityToFire.putExtra("SUPPRESS_ADS", false);
            // Add up Intent
            activityToFire.putExtra("UP_INTENT", getUpIntent());
            // Add flag to only show items in feed
            activityToFire.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
            // Add theme Id
            activityToFire.putExtra("ThemeResourceId", getThemeResourceId());

            // If no activity matches, the exception is caught and the tap does nothing.
            try {
                IntentLauncher.launch(this, activityToFire);
            } catch (ActivityNotFoundException ex) {

            }
        }
    }

    @Override
    public final void onShareItemClick(Cursor cursor, int position) {
        if (position < 0) {
            return;
        }

        // The share text is the item link, with ": " appended when it is non-empty, sent through a
        // chooser titled with R.string.share_using.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        // Get item link
        String shareText = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        if (!shareText.equals("")) {
            shareText += ": ";
        }
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)));
    }
}
