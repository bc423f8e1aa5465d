/*
 * A base activity that lists the videos of one feed stored in a content provider. On create and on
 * resume, loadFeed records a channel row for the feed URL. It then starts YouTubeService unless
 * the channel was updated within the last five minutes. While a download runs, a response receiver
 * waits for the FEED_PROCESSED broadcast for this URL, then hides the refresh indicator and writes
 * the new update time. Loader 1 queries the channel's items and hands the cursor to the list.
 * onPause unregisters both receivers and stops the service, and the next onResume can then start
 * the download again.
 */
package com.mivorio.dev693312.app717373;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;

import com.mivorio.dev693312.app717373.YouTubeProviderMetaData.ChannelTableMetaData;
import com.mivorio.dev693312.app717373.YouTubeProviderMetaData.ItemTableMetaData;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks
{
	private MenuItem refreshItem;
	/**
	 * This screen's feed, set in onCreate. Both receivers compare broadcast URLs against it.
	 */
	private String feedUrl;
	/**
	 * Non-null while a download is in progress. loadFeed does nothing while it is set, which
	 * prevents overlapping downloads.
	 */
	private YouTubeResponseReceiver responseReceiver;
	private YouTubeStartReceiver startReceiver;
    protected abstract String getFeedUrl();
	/**
	 * -1 means the theme has not been resolved yet. onCreate fills it in.
	 */
	int themeId = -1;
	/**
	 * Stays -1 until loadFeed finds the channel row. onCreate calls loadFeed before initLoader so
	 * that onCreateLoader filters on the real id.
	 */
	private long channelId = -1;
    /**
     * Set when the indicator had to be shown before the menu existed. onCreateOptionsMenu shows it
     * then.
     */
    private boolean refreshPending;

	protected abstract void clearFeed();

	public class YouTubeResponseReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String url = intent.getStringExtra("URL");
			boolean starting = intent.getBooleanExtra("STARTING", false);

			// Any FEED_STARTING broadcast shows the indicator without checking the URL. Other
			// actions are acted on only when the URL matches this screen's feed.
			if (!intent.getAction().equals("com.mivorio.dev693312.app717373.intent.action.FEED_STARTING"))
			{
				if(url != null && url.equals(feedUrl))
				{
					// STARTING set to false marks completion. Unregistering lets the next loadFeed
					// start a download. The stored time is what the five-minute check in loadFeed
					// compares against.
					if (!starting)
					{
						hideRefreshIndicator();
						unregisterResponseReceiver();

						String updateDate = DateUtils.now();

						// Store the last update date
						ContentResolver contentResolver = getContentResolver();
						ContentValues updateValues = new ContentValues();
						updateValues.put("last_update", updateDate);
						contentResolver.update(ChannelTableMetaData.CONTENT_URI,
								updateValues,
								"_id=?", new String[] { ""+ channelId});
					}
					else
					{
						showRefreshIndicator();
					}
				}
			}
			else
			{
				showRefreshIndicator();
			}
		}
	}

	public class YouTubeStartReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String url = intent.getStringExtra("URL");

			if(url != null && url.equals(feedUrl))
			{
				showRefreshIndicator();
			}
		}
	}

	/**
	 * Both onCreate and onResume call this. The null check stops the receiver from being
	 * registered twice.
	 */
	private void registerStartReceiver()
	{
		// Register the broadcast receiver
		if(startReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev693312.app717373.intent.action.FEED_STARTING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new YouTubeStartReceiver();
			registerReceiver(startReceiver, filter);
		}
	}

	/**
	 * Nothing happens without a feed URL or while a download is running. forceRefresh skips the
	 * five-minute check and keeps the current items on screen, and fetchNextPage is passed to the
	 * service.
	 */
	public final void loadFeed(boolean forceRefresh, boolean fetchNextPage)
	{
		if (responseReceiver == null && feedUrl != null && !feedUrl.equals(""))
		{
			boolean needUpdate = false;
			ContentResolver contentResolver = getContentResolver();
			ContentValues values = new ContentValues();
			values.put("title", feedUrl);
			values.put("link", feedUrl);

			// Create the channel
			Uri channelUri = contentResolver.insert(ChannelTableMetaData.CONTENT_URI, values);

			String nowString = DateUtils.now();
			// Load the channel
			Cursor cursor = contentResolver.query(channelUri, null, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				// The id is the last path segment of the URI that insert returned.
				channelId = ContentUris.parseId(channelUri);
				needUpdate = true;

				// If we're not forcing a refresh, check to make sure that the channel hasn't already
				// been refreshed recently
				if (!forceRefresh)
				{
					String lastUpdateText = cursor.getString(cursor.getColumnIndexOrThrow(
							"last_update"));

					if (lastUpdateText != null && !lastUpdateText.equals(""))
					{
						// We add 5 minutes to the last update date

						Date lastUpdate = DateUtils.parse(lastUpdateText);

						if (lastUpdate != null)
						{
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(lastUpdate);
							// For example, a last update at 10:00 becomes 10:05. With now at 10:03
							// the comparison is positive and the download is skipped. At 10:06 it
							// is negative and the download runs.
							calendar.add(Calendar.MINUTE, 5);
							Date lastUpdatePlus = calendar.getTime();

							Date now = DateUtils.parse(nowString);

							// Starts at -1, so a time that fails to parse counts as stale and the
							// feed is downloaded.
							int compareResult = -1;

							if (lastUpdatePlus != null && now != null)
							{
								compareResult = lastUpdatePlus.compareTo(now);
							}

							// If the last update was less than 5 minutes ago, then don't download
							// the feed again
							if (compareResult >= 0)
							{
								needUpdate = false;
							}
						}
					}
				}

				cursor.close();
			}

			// Stays false when the query returned no row, and then no download starts.
			if (needUpdate)
			{
				if (!forceRefresh)
				{
					// A normal load empties the list first. A forced refresh leaves it in place
					// while new data arrives.
					clearFeed();
				}

				IntentFilter filter = new IntentFilter(
						"com.mivorio.dev693312.app717373.intent.action.FEED_PROCESSED");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				responseReceiver = new YouTubeResponseReceiver();
				registerReceiver(responseReceiver, filter);

				// Clear the last update date of the channel
				ContentValues updateValues = new ContentValues();
				// Clearing the time before starting means an interrupted download, for example one
				// stopped in onPause, is not treated as recent.
				updateValues.put("last_update", "");
				contentResolver.update(ChannelTableMetaData.CONTENT_URI,
						updateValues,
						"_id=?", new String[] { ""+ channelId});

				// Start the download service
				Intent intent = new Intent(YouTubeActivityBase.this, YouTubeService.class);

				intent.putExtra("URL", feedUrl);
				intent.putExtra("CHANNEL_ID", channelId);
				// These extras tell the service which feed and channel to fill, to drop stored
				// items that are no longer in the feed, and whether to fetch the next page.
				intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
				intent.putExtra("NEXT_PAGE", fetchNextPage);
				startService(intent);
			}
			else
			{
				unregisterResponseReceiver();
			}
		}
	}

	@Override
	public final void setupAds()
	{
		super.setupAds();
		AdHelper.loadAds(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Setting the field back to null is what allows loadFeed to start another download.
	 */
	protected final void unregisterResponseReceiver()
	{
		if(responseReceiver != null)
		{
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		feedUrl = getFeedUrl();

		if(themeId == -1)
		{
			themeId = ThemeResolver.getThemeId(this);
		}

		registerStartReceiver();

		// Load the feed if needed
		loadFeed(false, false);

		// Start loading the feed items
		if(feedUrl != null && !feedUrl.equals(""))
	    {
			// Id 1 is the only loader id that onLoadFinished passes on to swapCursor.
			getSupportLoaderManager().initLoader(1, null, this);
	    }

		// Show ads
		AdHelper.loadAds(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public Loader<Cursor> onCreateLoader(
			int id, Bundle args)
	{
		String[] projection = new String[] {"_id",
				"title", "video_id",
				"description", "pubdate",
				"thumb"};

		// If the preferences hold a date under the channel id, only items updated on or after it
		// are shown. For example, channel 7 with an entry under "7" gives "channel_id = ? AND
		// last_update >= ?" with the arguments "7" and that date.
		String[] arguments = new String[] { Long.toString(channelId) };
		String where = "channel_id = ?";

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev693312.app717373.YouTubeRefreshDates", MODE_PRIVATE);
		String lastUpdate = null;
		if (prefs != null)
		{
			lastUpdate = prefs.getString(arguments[0], null);
		}
		if (lastUpdate != null)
		{
			where += " AND last_update >= ?";
			arguments = new String[] { arguments[0], lastUpdate };
		}

		return new CursorLoader(this,
				ItemTableMetaData.CONTENT_URI,
				projection, where, arguments, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.youtube_feed_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);

        if (refreshPending)
        {
            showRefreshIndicator();
        }

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onLoadFinished(
			Loader loader, Object data) 
	{
		if (loader.getId() == 1)
		{
			swapCursor((Cursor)data);
		}
	}

	@Override
	public void onLoaderReset(
			Loader loader) 
	{
		// Releases the old cursor from the list when the loader resets.
		swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				loadFeed(true, false);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{
		// The response receiver is removed here, so a download cut short never gets its update
		// time written. onResume then finds last_update empty and downloads again.
		super.onPause();

		// Unregister the start receiver
		if (startReceiver != null)
		{
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}

		unregisterResponseReceiver();
		hideRefreshIndicator();

		// Stop the service
		stopService(new Intent(this, YouTubeService.class));
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		registerStartReceiver();

		// If feed data isn't present, reload
		loadFeed(false, false);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Same as the menu refresh. It ignores the five-minute window, but does nothing while a
	 * download is already running.
	 */
	public final void refresh()
	{
		loadFeed(true, false);
	}

	protected final void showRefreshIndicator()
	{
        // The action view can only be expanded once the menu has been inflated. Until then the
        // request is kept in refreshPending.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else
        {
            // The menu isn't created yet, show the indicator once it is
            refreshPending = true;
        }
	}

	protected final void hideRefreshIndicator()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		// onRefreshStopped is called even when there is no menu, so subclasses are always told
		// that the refresh has ended.
		onRefreshStopped();
        refreshPending = false;
	}

	protected abstract void onRefreshStopped();
}
