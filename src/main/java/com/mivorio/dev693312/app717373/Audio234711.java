/*
 * Shows one playlist of audio tracks in a RecyclerView, with play, pause, previous and next
 * buttons, a seek bar, time labels and shuffle and repeat indicators. The list and controls are
 * driven by AudioService, which does the playback, and by AudioCacheService, which downloads
 * tracks. Both services are bound in onStart and unbound in onStop, and local broadcast receivers
 * registered in the same pair of callbacks keep the views in step with them. The playlist comes
 * either from Audio234711_PlaylistManager, which loads or expands it and reports back by
 * broadcast, or is built from resource arrays straight away in onCreate. The shared `playlist`
 * field is compared with the service's playlist through isSameAs, and that result decides whether
 * a control acts on the service or only moves the local index. Each row's context menu leads to a
 * track info dialog, to setting the track as a ringtone, notification or alarm sound after a
 * permission flow, to sharing, to downloads and to playback actions.
 */
package com.mivorio.dev693312.app717373;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own button click listener and its own track row and row menu listener;
 * setupAdapter passes `this` for all three when it builds the TrackListAdapter.
 */
public class Audio234711 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

    private static boolean firstLaunch = true;

	/**
	 * One helper shared by every instance of this screen; shouldShowPromo asks it about the key
	 * "none".
	 */
	private static MivorioActivity.PromoHelper promoHelper = new MivorioActivity.PromoHelper();

    /**
     * Receives information from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for five AudioService actions and unregistered in onStop, so
         * broadcasts sent while the screen is stopped never reach it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every action, including ERROR, is dropped when audioService or playlist is null or
            // when the service plays a different playlist, so updates about another playlist leave
            // these views alone.
            if (!isPlayingPlaylist())
                return;

			String text;

            // Changed playback state?
            if ("com.mivorio.dev693312.app717373.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.STATE");
                // Enum.valueOf throws IllegalArgumentException for a name that matches no State
                // constant and NullPointerException when the extra is missing, so the STATE extra
                // must always be present and valid.
                AudioService.State state = AudioService.State.valueOf(sState);
				switch (state) {
				case Stopped:
					// onStop sets seekBar to null, so it is looked up again here before being
					// reset to zero.
					if (seekBar == null)
						seekBar = findViewById(R.id.seekbar);

					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTime("0:00");
					setPlayingControls(false);
                    stopTitleBlink();
					// The title is cleared on stop unless statusText already holds the "no track"
					// string, which stays. Only statusText is compared here, not the text on
					// screen.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
                    break;

				case Playing:
                    // refreshPlaybackViews reads duration, position and title from the service and
                    // starts the one-second progressUpdater while the service reports playing.
                    refreshPlaybackViews();
					setPlayingControls(true);
                    stopTitleBlink();
					break;

				case Paused:
					setPlayingControls(false);
                    // Paused is the only state that starts the blink of the current time; every
                    // other branch stops it and stops it with the view left visible.
                    startTitleBlink();
					break;

				case Preparing:
					// Preparing shows the service's now-playing text at once, zeroes the position
					// and shows the pause button, because setPlayingControls gets true here as it
					// does for Playing.
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					setPlayingControls(true);
                    stopTitleBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;

				default:
					break;
				}
                // Every state change redraws all rows so each row can reflect the new playback
                // state. recyclerView is assigned in onCreate, before onStart registers this
                // receiver, so it is not null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev693312.app717373.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing extra gives 0. The position is in the same unit as the seek bar
					// maximum, which refreshPlaybackViews sets from getDuration, and
					// TimeFormat.format turns it into the label text.
					int seekPosition = intent.getIntExtra("com.mivorio.dev693312.app717373.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.mivorio.dev693312.app717373.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				text = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.NOW_PLAYING_TEXT");
				// Non-empty text is replaced by "" when the service is stopped and the title is
				// not the "no track" string, matching the Stopped case above. Example: service
				// Stopped, statusText "Song A", extra "Song B", so the title is cleared. Null or
				// empty text shows the "no track" string.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				} else
					text = getString(R.string.no_track);

				setTrackTitle(text);
			} else if ("com.mivorio.dev693312.app717373.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev693312.app717373.broadcast.ERROR".equals(action)) {
				// An ERROR broadcast without a message extra leaves the title as it was.
				text = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

    /**
     * Registered in onStart for LOADED, STATUS_CHANGE, DOWNLOADED and DELETED from the cache
     * service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file is checked against the files on storage; every change redraws
            // the rows.
            if ("com.mivorio.dev693312.app717373.AudioCache.broadcast.LOADED".equals(intent.getAction()))
                startCacheTask();
            // This redraw shows the cache state as soon as the broadcast arrives; the task started
            // above redraws a second time in onPostExecute only when it changed an item.
            if (recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Brings the cache state of every playlist track in line with the files on storage
     * and the audio service's playback state.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by startCacheTask before execute. doInBackground reads the activity's playlist,
         * audioService and audioCacheService through it on the worker thread.
         */
        Audio234711 activity;

        /**
         * Returns a Boolean that tells whether any cache item was changed. For each track that has
         * a cache entry, the downloaded flag and DOWNLOADED status are matched against the file on
         * storage. When audioService is bound, the pass also starts queued downloads, marks tracks
         * that are no longer current as STOPPED and stamps the current track with PLAYING,
         * STREAMING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // A read-only mount still counts as available, because the task only checks that
                // cache files exist and never writes them.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                // Read once per pass, so a change to the setting takes effect on the next task.
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // A track counts as playing only when isPlayingPlaylist also holds; the
                    // STOPPED branch and the status block below both check it together with
                    // isPlayingTrack.
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop ends early once the task is cancelled, which happens when
                    // startCacheTask replaces it or when onStop cancels it.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String trackUri = item.uri;
                        boolean isPlayingTrack = false;
                        if (currentItem != null && item.uri != null && currentItem.uri != null)
                            isPlayingTrack = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        if (activity.audioCacheService.containsItem(trackUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                            // A downloaded flag whose file is missing, or whose storage is
                            // unavailable, is cleared. A DOWNLOADED status without the flag
                            // becomes cached when the file exists and NONE when it does not. Both
                            // cases set changed, so the list is redrawn.
                            if (cacheItem.downloaded) {
                                if (!(storageAvailable && activity.cacheFileExists(cacheItem.filename))) {
                                    activity.audioCacheService.setItemCached(trackUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                if (storageAvailable && activity.cacheFileExists(cacheItem.filename))
                                    activity.audioCacheService.setItemCached(trackUri, true);
                                else
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheItemStatus.NONE);
                                changed = true;
                            }
                            CacheItem.CacheItemStatus cacheItemStatus = cacheItem.status;
                            // Auto download starts a queued track only if it is downloadable and
                            // not a live stream; starting a download does not set changed.
                            if (autoDownload && cacheItemStatus == CacheItem.CacheItemStatus.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    activity.audioCacheService.download(item.uri);
                            } else if ((cacheItemStatus == CacheItem.CacheItemStatus.PLAYING
                                    || cacheItemStatus == CacheItem.CacheItemStatus.STREAMING)
                                    && (!isPlayingPlaylist || !isPlayingTrack)) {
                                activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheItemStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's status is written on every pass while the service
                        // plays or pauses this playlist, and changed is set each time, so every
                        // such pass ends with a redraw even when the status was already right.
                        if (isPlayingPlaylist && isPlayingTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheItemStatus.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheItemStatus.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheItemStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without audioService only the file checks run, and playback statuses are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String trackUri = item.uri;
                        if (activity.audioCacheService.containsItem(trackUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                            if (cacheItem.downloaded) {
                                if (storageAvailable && activity.cacheFileExists(cacheItem.filename))
                                    continue;
                                activity.audioCacheService.setItemCached(trackUri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED)
                                    continue;
                                if (storageAvailable && activity.cacheFileExists(cacheItem.filename))
                                    activity.audioCacheService.setItemCached(trackUri, true);
                                else
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheItemStatus.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            // AsyncTask is used as a raw type here, so the result travels as an Object and
            // onPostExecute casts it back to Boolean.
            return new Boolean(changed);
        }

        /**
         * A cancelled task neither redraws nor reports anything.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Runs on the main thread. isCancelled is checked again because the task may be
            // cancelled after doInBackground has returned.
            Boolean result = (Boolean)o;
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * At most one task is kept: startCacheTask cancels the previous one before it starts a new
     * one, and onStop cancels it and clears this field.
     */
    private PlaylistCacheTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Called when the cache service connects and when the cache broadcasts LOADED. cancel(true)
     * may interrupt the old worker, and the old loop also checks isCancelled.
     */
    private void startCacheTask() {
        if (null != cacheTask)
            cacheTask.cancel(true);
        cacheTask = new PlaylistCacheTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED installs the playlist read from file, NOT_LOADED falls back to
            // expandPlaylist, and EXPANDED installs the expanded playlist and stops the refresh
            // animation. SAVED does nothing, and ERROR stops the animation only for an expand
            // failure.
            String action = intent.getAction();

            if ("com.mivorio.dev693312.app717373.Audio234711.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before `playlist` is replaced. The && binds tighter than the ||, so
                // the result is false only when there is no service or when the service has a
                // playlist that is not isSameAs ours. Example: a bound service with no playlist
                // gives true, so the new playlist is handed to it below.
                boolean playlistIsPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    playlistIsPlaying = false;
                // Repeat and shuffle come from preferences, not from the loaded file, so the
                // user's last choice overrides the modes stored with the playlist.
                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();
                // The manager passes the playlist through its static holder, not through the
                // intent.
                Playlist loadedPlaylist = Audio234711_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // `playlist` is assigned above, before this call, so inside
                    // syncServicePlaylist the field and the argument are the same object. The
                    // block below hands the playlist to the service again when playlistIsPlaying
                    // was true, and resets resumePosition.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();

                    // Writes the freshly loaded playlist back through the manager, which also sets
                    // the manager's static holder again.
                    savePlaylist();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // Redraws the controls and restarts the blink if the service is paused on this
                    // playlist, as onServiceConnected does.
                    refreshPlaybackViews();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused)
                        startTitleBlink();
                }
            } else if ("com.mivorio.dev693312.app717373.Audio234711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.mivorio.dev693312.app717373.Audio234711.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for LOADED, but without a save, because expandPlaylist already
                // asks the manager to save after expanding, and without refreshing the playback
                // views.
                boolean playlistIsPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    playlistIsPlaying = false;
                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio234711_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Stops the animation even when getCurrentPlaylist returned null.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev693312.app717373.Audio234711.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev693312.app717373.Audio234711.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev693312.app717373.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define; only
                    // ERROR_EXPANDING has a visible effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev693312.app717373.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev693312.app717373.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Used by setupAdapter to restore the saved scroll position, by savePlaybackPosition to store
     * it and by the menu action that jumps to the current track.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Track index waiting for a permission or settings result, paired with pendingRequestCode; -1
     * when nothing is waiting.
     */
    private int pendingTrackIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Background color of the controls bar, set by applyColors.
	 */
	private int controlsColor;
	/**
	 * Reread from PodcastPreferences in every onStart.
	 */
	private StreamType streamType = StreamType.STREAM;
    private LocalBroadcastManager broadcastManager;
	/**
	 * A single Toast reused by showToast, so quick taps replace the text instead of queuing
	 * several toasts.
	 */
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColors when the toolbar theme attribute resolves or a theme color is
	 * passed in; otherwise the initial value stays.
	 */
	private int accentColor = -536870913;
	/**
	 * Color for the shuffle and repeat indicators when the mode is off, derived from accentColor
	 * through getSecondaryTextColor.
	 */
	private int indicatorColor = -536870913;
    private AudioService audioService;

    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect; bindRequested keeps
     * onStart from sending a second bind while one is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * All true here. The menu builder and onContextItemSelected both check these flags, so
     * clearing one removes the entry and also ignores the action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected( ComponentName className
                                      , IBinder binder
                                      ) {
			// audioService is null when serviceRef.get() returns null, so the code below and
			// elsewhere checks it before use.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;
            refreshPlaybackViews();

            if (null != audioService && isPlayingPlaylist()
                    && audioService.getState() == AudioService.State.Paused)
                startTitleBlink();

            // Is there a player already? If so, sync the playlists
            if (playlist != null && audioService != null) {
                // If the service already has a non-empty playlist that isSameAs ours, the
                // service's instance replaces ours, so both share one object and index changes
                // made by the service show up in the list. A different non-empty service playlist
                // is left alone; ours is handed over only when the service has none or an empty
                // one.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (null != adapter)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // A track index from the starting intent wins over pendingAutoPlay. Both are
                // cleared after use so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
            }

            // The indicators are read from preferences, not from the playlist object that may have
            // just been swapped.
            updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected( ComponentName className ) {
			// Only the flag is cleared; audioService keeps the old reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

    /**
     * Set on connect and set to null in onStop. Menu actions fall back to starting
     * AudioCacheService with intents while it is null.
     */
    private AudioCacheService audioCacheService;
	private boolean cacheBound;
    private CacheServiceCallbacks serviceSession;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder binder ) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;

            // Makes "audio_cache.dat" the current cache file. With no map loaded yet, the file is
            // just selected. With a different, named file already current, its map is registered
            // and saved before the switch. With an empty current name, selectFile gets true
            // instead of false.
            AudioCacheService cacheService = audioCacheService;
            String filename = "audio_cache.dat";
            if (filename.length() > 0) {
                if (null == cacheService.cacheMap)
                    cacheService.selectFile(filename, false);
                else if (!filename.equals(cacheService.currentFileName)) {
                    if (null == cacheService.currentFileName || cacheService.currentFileName.length() <= 0)
                        cacheService.selectFile(filename, true);
                    else {
                        AudioCacheService.registerCacheMap(cacheService.currentFileName, cacheService.cacheMap);
                        cacheService.saveCache(cacheService.currentFileName);
                        cacheService.selectFile(filename, false);
                    }
                }
            }
            // When a file named "Audio234711_cache.dat" is found and is not the current cache
            // file, AudioCacheLoader is asked to merge it into the cache and delete it.
            String deleteIfMerged = "Audio234711_cache.dat";
			if (0 < deleteIfMerged.length()
					&& !AudioCacheService.isFileNotFound(cacheService, deleteIfMerged)
					&& !deleteIfMerged.equals(cacheService.currentFileName)) {
				Intent msg = new Intent(cacheService, AudioCacheLoader.class);
				msg.putExtra("com.mivorio.dev693312.app717373.extra.FILENAME", deleteIfMerged);
				msg.putExtra("com.mivorio.dev693312.app717373.extra.MERGE_AND_DELETE", true);
				cacheService.startService(msg);
			}
            // The cache check can only do its work now, because PlaylistCacheTask returns without
            // changes while audioCacheService is null.
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected( ComponentName className ) {
            cacheBound = false;
            serviceSession = null;
        }
    };

    /**
     * Builds a share text from the track's tags. Example: title "Song", no album, artist "Ann",
     * year "1999" gives "Song (Ann, 1999)"; a remote item then gets its URI after a space. With no
     * title, the URI alone is used; with a null item, the description is empty.
     */
    private String buildTrackDescription(AudioItem item) {
        String strTrackDescription = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeYear = year != null && year.length() > 0;
                strTrackDescription = item.title;
                // The parts inside the brackets are joined with ", " in the order album, artist,
                // year, and the brackets are left out when all three are empty.
                if (includeAlbum || includeArtist || includeYear) {
                    strTrackDescription += " (";
                    if (includeAlbum) {
                        strTrackDescription += album;
                        if (includeArtist)
                            strTrackDescription += ", " + artist;
                        if (includeYear)
                            strTrackDescription += ", " + year;
                    } else {
                        if (includeArtist) {
                            strTrackDescription += artist;
                            if (includeYear)
                                strTrackDescription += ", " + year;
                        } else {
                            if (includeYear)
                                strTrackDescription += year;
                        }
                    }
                    strTrackDescription += ")";
                }
                // Only items with a title get the URI appended; the no-title branch below already
                // uses the URI as the whole description.
                if (item.isRemote())
                    strTrackDescription += (strTrackDescription.length() > 0 ? " " : "") + item.uri;
            } else {
                strTrackDescription = "";
                if (item.uri != null && item.uri.length() > 0)
                    strTrackDescription = item.uri;
            }
        }

        // The result always goes through the listening_to format string, even when the description
        // is empty.
        return getString( R.string.listening_to, strTrackDescription );
	}

    /**
     * The list, the controls and the sync with the service all act on this object; the playlist
     * receiver and onServiceConnected can replace it.
     */
    Playlist playlist;
    private CacheServiceCallbacks cacheCallbacks;
    /**
     * These views are looked up lazily by their setters. onStop and playTrack set trackTitleView
     * or seekBar to null so they are found again later.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

    /**
     * Content of the track info dialog. It is kept in fields and saved in onSaveInstanceState so
     * the dialog can be rebuilt after the activity is recreated.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The reason doubles as the permission request code, and onRequestPermissionsResult switches
     * on it. The reason and track index are stored first because the result arrives later; when
     * the permission is already granted the sound is set at once and the pair is cleared.
     */
    private void ensureStoragePermission(int reason, int trackIndex) {
        pendingRequestCode = reason;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK sends the request with pendingRequestCode. Cancel, any
            // other button or backing out clears the pending pair, so a later result finds nothing
            // to do.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio234711.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        reason);
            }
        } else {
            // An unknown reason does nothing here, but the pending pair is still cleared.
            switch (reason) {
                case REASON_SET_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REASON_SET_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REASON_SET_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a confirmation first. OK opens the system screen for managing this package's
     * write-settings permission with request code 50, and onActivityResult picks up that code. The
     * pending pair must survive until then, so only refusal or cancel clears it here.
     */
    private void requestWriteSettingsPermission(int reason, int trackIndex) {
        pendingRequestCode = reason;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev693312.app717373"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

	/**
	 * URL of the last live stream whose metadata fetch came back empty; hasNewSource refuses to
	 * fetch it again. Written on the main thread through the handler and saved in the bundle as
	 * "LastBad7Html".
	 */
	volatile String lastBadUrl;
	/**
	 * pendingAudioItem is the track whose info is being fetched. It is saved as a parcelable so a
	 * recreated activity can show the progress dialog again. pendingTask is the running fetch,
	 * cancelled from the progress dialog and in onDestroy.
	 */
	AudioItem pendingAudioItem;
    TrackInfoTask pendingTask;
    /**
     * The REASON values are passed as permission request codes and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REASON_SET_RINGTONE = 1;
    private static final int REASON_SET_NOTIFICATION = 2;
    private static final int REASON_SET_ALARM = 3;
	/**
	 * Dialog ids for the deprecated showDialog and onCreateDialog pair. DIALOG_TRACK_INFO has the
	 * same value as REASON_SET_NOTIFICATION, but one is a dialog id and the other a request code,
	 * so they are never compared with each other.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * -1 while no permission or settings request is waiting.
	 */
	private int pendingRequestCode = -1;

	@Override
	public final void onTrackSelected(int index) {
        // Negative indexes, such as the -1 RecyclerView uses for "no position", are ignored.
        if (index < 0)
            return;

        playTrack(index);
    }

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Menu group ids are the action codes read in onContextItemSelected: 6 info, 1
                // ringtone, 2 notification, 3 alarm, 4 share, 11 to 19 playback and download. The
                // item id carries the track index.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                addTrackActions(menu, index, item);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry is offered only when isPhoneDevice holds, which setTrackAsSound
            // checks again.
            if (ringtoneEnabled && isPhoneDevice())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Offers play or pause, stop and restart as the track's playback allows, then cancel while it
     * downloads, delete once it is downloaded, or download (and play) when it can be.
     */
    private void addTrackActions(ContextMenu menu, int index, AudioItem item) {
        // `current` means this playlist is the service's and the row is its current track.
        // Example: the service is paused on row 3 and the menu is opened on row 3, which gives
        // Play (14), Stop (17) and Restart (18).
        boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                && playlist.isCurrentIndex(index);
        if (current && audioService.isPlaying())
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        else
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        if (current && (audioService.isPlaying() || audioService.isPaused()))
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        if (audioService != null)
            menu.add(18, index, 0, R.string.audio_context_menu_restart);
        // While the cache service is unbound, the fields of CacheItem.empty() decide which
        // download entry appears, if any.
        CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
        if (cacheItem.status == CacheItem.CacheItemStatus.QUEUED || cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADING)
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        else if (cacheItem.downloaded)
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        else if (item.isDownloadable() && !item.trackType.isLiveStream()) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
    }

	/**
	 * Asks the manager to write the playlist to "Audio234711_playlist.json".
	 */
	private void savePlaylist() {
		Intent intent = new Intent( "com.mivorio.dev693312.app717373.Audio234711.PlaylistManager.action.SAVE"
								              , null
											  , this
							                  , Audio234711_PlaylistManager.class
							                  );
		intent.putExtra("com.mivorio.dev693312.app717373.PlaylistManager.extra.FILENAME", "Audio234711_playlist.json");
        // The playlist itself goes through the manager's static holder, set before the SAVE intent
        // is sent; the intent carries only the file name.
        Audio234711_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    /**
     * The runnable toggles the visibility of the current-time text, not of the title view, and
     * flips titleBlinkOn on each tick; it does nothing while timeCurrentView is null.
     */
    private boolean titleBlinkOn = false;
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (null != timeCurrentView) {
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Removes the pending tick and forces the time visible, so the text never stays hidden when
     * blinking stops. Nothing happens while timeCurrentView is null.
     */
    private void stopTitleBlink() {
        if (null != titleBlinker && null != timeCurrentView) {
            BlinkController blinker = titleBlinker;
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.blinking = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The blinking flag keeps a second call from posting a second runnable; the first tick comes
     * after blinker.interval.
     */
    private void startTitleBlink() {
        if (null != titleBlinker) {
            BlinkController blinker = titleBlinker;
            if (!blinker.blinking) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.blinking = true;
            }
        }
    }

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is compared with
     * the "no track" string to decide whether a title may be replaced, and it is saved in the
     * bundle.
     */
    private String statusText;

    /**
     * The text is stored before the view lookup, so statusText stays right even when the view is
     * not found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

	private void setTotalTime(String text) {
		if (timeTotalView == null)
			timeTotalView = findViewById(R.id.time_total);
		if (null != timeTotalView)
			timeTotalView.setText(text);
	}

	private void setCurrentTime(String text) {
		if (timeCurrentView == null)
			timeCurrentView = findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * The pause button shows only while the service plays this playlist; in every other case the
	 * play button shows. Example: the service is playing another playlist, so play is shown here
	 * even though audio is running.
	 */
	private void setPlayingControls(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

		if (null == playButton)
	        playButton = findViewById(R.id.play);
		if (playButton != null) {
            if (showPause)
	            playButton.setVisibility(View.GONE);
            else
	            playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
            if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
            else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The seek bar is looked up fresh on each call, whatever the cached field holds.
	 */
	private void refreshPlaybackViews() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when there is no title view yet,
					// no statusText, or the "no track" string, so a message set earlier is not
					// overwritten.
					if (null == trackTitleView || null == statusText || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					// Set seek bar's position
					int seekPos = audioService.getPosition();
                    String formattedTime = "0:00";
					// A position of -1 means the service has none, so the bar and the label show
					// zero. The duration below is handled the same way.
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
                        formattedTime = TimeFormat.format(seekPos);
					} else {
                        seekBar.setProgress(0);
					}
                    setCurrentTime(formattedTime);
					int totalDuration = audioService.getDuration();
                    formattedTime = "0:00";
					if (totalDuration != -1)
                        formattedTime = TimeFormat.format(totalDuration);
                    setTotalTime(formattedTime);
					// Starts the one-second update loop only while the service is actually
					// playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each refresh. Only drags by the user seek, and only
				// when the service plays this playlist, but the time label follows the drag in
				// either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress
							, boolean fromUser) {
						if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
                setPlayingControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayingControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Posts itself again every 1000 ms while the service plays. The loop ends once playback stops
	 * or seekBar is null, which onStop brings about by clearing the field.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			int position;
			if (audioService != null) {
				if (seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 goes to setProgress unchanged and the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * autoPlayTrack comes from the "AutoPlayTrack" intent extra, -1 meaning none. pendingAutoPlay
	 * asks for track 0 once the service is bound.
	 */
	private boolean pendingAutoPlay;
	private int autoPlayTrack = -1;
    /**
     * Resolved once in onCreate through AppInfo and used as the fallback share text when a
     * description is empty.
     */
    int appNameId = -1;
    /**
     * Rotation of the default display, read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * needRefreshAction decides whether the refresh item stays in the options menu.
     * progressRunning records that the refresh animation was asked for before the menu existed,
     * and onCreateOptionsMenu starts it then. All three are saved in the bundle.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean progressRunning;
    private boolean playlistExpandable;

    /**
     * False for null and for the URL of the last failed fetch. Example: after a stream "u" failed,
     * hasNewSource("u") is false and the info dialog opens at once without fetching.
     */
    private boolean hasNewSource(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Needs a bound cache service as well as a non-empty file name that exists as a File path.
     */
    private boolean cacheFileExists(String cacheFilename) {
        return audioCacheService != null && cacheFilename != null && cacheFilename.length() > 0
                && new File(cacheFilename).exists();
    }

    /**
     * Fills the dialog fields. Artist, album and year are always set to empty here, so
     * onPrepareDialog hides those rows.
     */
    private void applyTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastDetail;
        // The metadata is compared by reference with TrackMetadata.empty(), so a null value and
        // the empty value both take the else branch.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = metadata.getTitle().length() > 0
                    ? item.title + newLine + newLine + metadata.getTitle()
                    : item.title;
            // A non-zero online value picks the online status text. Example: 12 of 100 listeners
            // appears as one line from metadata_current_listeners, followed by the peak, max and
            // bitrate lines, joined by the platform line separator.
            int resStatus = metadata.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline;
            shoutcastDetail = getString(resStatus) + newLine
                    + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.listenerLimit))
                    + newLine
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                    + newLine
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                    + newLine
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastDetail = "";
        }
        trackInfoShoutcast = shoutcastDetail;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be called from a task listener; the work is posted to the handler so the dialogs change
     * on the main thread. The pending fields are cleared first, so the progress dialog's cancel
     * listener no longer finds a task to cancel.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, and the
                    // scroll offset is reset so a new info dialog starts at the top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A failed fetch's address is remembered, so it isn't fetched again.
                    if (metadata == TrackMetadata.empty())
                        lastBadUrl = item.uri;
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint to accentColor. SEQUENTIAL, and any other value, also resets
     * the drawable and uses indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) {
            switch (shuffleMode) {
            case SHUFFLE:
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                shuffleButton.setImageDrawable(
                        this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and then to the service's playlist, which may be
     * the same object, updates the indicator and stores "PLAYLIST_MODE". Turning shuffle on
     * reshuffles even when it was already on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's playlist gets the mode even when it is not isSameAs the activity's.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse the activity's shuffle order when it fits the service's playlist
                boolean success = false;
                Playlist activityPlaylist = playlist;
                if (null != activityPlaylist) {
                    // The order is copied when the service list is null or empty, or when both
                    // sizes match. Example: 10 activity order entries and 10 service items are
                    // copied, while 12 service items make the service playlist shuffle itself. A
                    // new ArrayList keeps the two playlists from sharing one order list.
                    if (null != activityPlaylist.shuffleOrder
                            && (
                                    null == servicePlaylist.items
                                    || 0 == servicePlaylist.items.size()
                                    || (
                                            activityPlaylist.shuffleOrder.size()
                                            == servicePlaylist.items.size()
                                       )
                               )
                       ) {
                        servicePlaylist.shuffleOrder =
                                new ArrayList<>(activityPlaylist.shuffleOrder);
                        success = true;
                    }
                }
                if (!success)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // commit() writes synchronously, so loadShuffleMode, which the indicators and the options
        // menu rely on, sees the new value at once.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * ONE_TRACK gets the repeat-one icon. ALL_TRACKS and OFF share the plain repeat icon and
     * differ only in tint, accentColor for all and indicatorColor for off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (null != repeatButton) {
            switch (repeatMode) {
            case ONE_TRACK:
                repeatButton.setImageDrawable(
                        this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(
                        this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                repeatButton.setImageDrawable(
                        this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the playlist, updates the indicator and stores
     * "REPEAT_MODE", in the preference file that loadRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Both indicators are drawn from the stored preferences, not from the playlist's own fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the `which` argument; backing
     * out of the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String messageText,
                                          DialogInterface.OnClickListener listener,
                                          DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageText)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Before API 23 (M) there is no runtime check of this permission, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * True when no TelephonyManager is available; false only when the phone type is NONE, for
     * example on a device without a phone radio.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's
     * current track selected when the playlists differ.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // `playlist` is the activity field, not the argument; callers such as the playlist
                // receiver assign the field first, so both then refer to the new playlist.
                Playlist currentPlaylist = playlist;
                boolean tracksEqual = true;
                if (currentPlaylist != servicePlaylist) {
                    if (currentPlaylist instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.name, currentPlaylist.name)
                                || !ObjectUtils.equal(servicePlaylist.id, currentPlaylist.id)
                                || !ObjectUtils.equal(servicePlaylist.source, currentPlaylist.source)
                                || !ObjectUtils.equal(servicePlaylist.folder, currentPlaylist.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.type, currentPlaylist.type)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, currentPlaylist.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.version, currentPlaylist.version)
                                || !ObjectUtils.equal(servicePlaylist.items, currentPlaylist.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder))
                            tracksEqual = false;
                    } else
                        tracksEqual = false;
                }
                // When the playlists differ and the service's is not isSameAs the new one, the
                // method returns without handing anything over. Otherwise the service's current
                // item is located in the new playlist.
                if (!tracksEqual) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is used if it still points at its current item;
                    // otherwise the item is searched by equals, then by URI ignoring case.
                    // Example: the service plays "b.mp3" at index 4 and the new list has it at 2,
                    // so the new playlist's current index becomes 2.
                    if (currentTrackIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        currentTrackIndex = -1;
                        if (currentAudioItem != null) {
                            if (newPlaylist.items != null) {
                                int n = newPlaylist.items.size();
                                for (int index = 0; index < n; index++) {
                                    if (currentAudioItem.equals(newPlaylist.items.get(index))) {
                                        currentTrackIndex = index;
                                        break;
                                    }
                                }
                            }
                            if (currentTrackIndex == -1) {
                                String compareUri = currentAudioItem.uri;
                                if (newPlaylist.items != null && compareUri != null) {
                                    int n = newPlaylist.items.size();
                                    for (int index = 0; index < n; index++) {
                                        if (compareUri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                            currentTrackIndex = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex))
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                }
                // Copies the service's state onto the new playlist, so savePlaybackPosition stores
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (null != item) {
            SubMenu submenu = item.getSubMenu();
            if (null != submenu) {
                // `shuffle` is true when the stored mode is SEQUENTIAL, and that ticks the "off"
                // item.
                boolean shuffle = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                int selectedItemId = shuffle ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(selectedItemId);
                if (null != item)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (null != item) {
            SubMenu submenu = item.getSubMenu();
            if (null != submenu) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (mode) {
                case ALL_TRACKS:
                    repeatItemId = R.id.repeat_mode_all;
                    break;
                case OFF:
                    break;
                case ONE_TRACK:
                    repeatItemId = R.id.repeat_mode_single;
                    break;
                }
                item = submenu.findItem(repeatItemId);
                if (null != item)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle entries leave handled false, so super also receives them, after setShuffleMode
     * has already run. Repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
        // Stores the scroll position before the playlist is expanded again.
        case R.id.refresh:
            savePlaybackPosition();
            expandPlaylist();
            handled = true;
            break;

        case R.id.goto_current_track:
            if (playlist != null && playlist.getCurrentIndex() != -1)
                layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
            else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            if (null != playlist) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (null != playlist) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (null != playlist) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;

        // While the service has a prepared track, its now-playing text is used even when it plays
        // another playlist. Otherwise the local current track is described, and an empty result
        // falls back to the app name.
        case R.id.share: {
                String bodyText = "";
                if (null != audioService && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (null != nowPlayingText && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track)))
                        bodyText = getString( R.string.listening_to, nowPlayingText );
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                        bodyText += (bodyText.length() > 0 ? " " : "") + currentItem.uri;
                } else if (null != playlist && playlist.getCurrentIndex() != -1)
                    bodyText = buildTrackDescription(playlist.getCurrentItem());
                if (bodyText.length() == 0)
                    bodyText = getString(R.string.listening_to,
                            AppInfo.getName(this, appNameId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, bodyText);
                startActivity(intent);
                handled = true;
            }
            break;

        default:
            break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise progressRunning is
	 * set so onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else
            pending = true;
        progressRunning = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressRunning = false;
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays, which are passed by
     * resource id, and to save it afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent( "com.mivorio.dev693312.app717373.Audio234711.PlaylistManager.action.EXPAND"
                                , null
                                , getApplicationContext()
                                , Audio234711_PlaylistManager.class
                                );

        // The manager's holder gets a playlist with the path, type, modes and class name but no
        // tracks yet; the manager fills it from the arrays.
        Playlist.ExpandTask task = new Playlist.ExpandTask(this);
        task.path = "Audio234711/playlist_717373_693312_234711";
        task.type = Playlist.Type.AUTOMATIC;
        task.shuffleMode = loadShuffleMode();
        task.repeatMode = loadRepeatMode();
        task.className = getClass().getName();
        Audio234711_PlaylistManager.setCurrentPlaylist(task.build());

        intent.putExtra( "com.mivorio.dev693312.app717373.PlaylistManager.extra.FILES_RES_ID"
                       , R.array.Audio234711_track_files
            );
        intent.putExtra("com.mivorio.dev693312.app717373.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio234711_track_titles);
        intent.putExtra( "com.mivorio.dev693312.app717373.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
                       , R.array.Audio234711_track_descriptions
            );
        intent.putExtra("com.mivorio.dev693312.app717373.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio234711_track_types);
        intent.putExtra("com.mivorio.dev693312.app717373.PlaylistManager.extra.FILENAME", "Audio234711_playlist.json");
        intent.putExtra("com.mivorio.dev693312.app717373.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

	/**
	 * The adapter is created once, with `this` as every listener; later calls only swap its
	 * playlist.
	 */
	private void setupAdapter() {
        if (null == recyclerView)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

		// "listIndex" lives in getPreferences, a different file from getPrefs, where the shuffle
		// and repeat modes are stored.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Autoplay here needs a bound service; otherwise onServiceConnected does it. When neither
		// autoplay request is set, the method returns.
		if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The && binds tighter than the ||: play when the service is stopped, or when it
                // is paused on another playlist. Example: the service is playing any playlist, so
                // no track starts, but autoPlayTrack is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist)
                    playTrack(0);
            } else
                return;
            pendingAutoPlay = false;
        }
	}

	/**
	 * Request code 50 comes back from the write-settings screen. When the permission is now
	 * granted, the pending action moves on to the storage permission step; otherwise it is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final boolean isHomeActivity() {
		return false;
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getScreenTitle() {
		return getString(R.string.Audio234711_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The promo decision is made by the static helper under the key "none".
	 */
	@Override
	protected final boolean shouldShowPromo() {
		return promoHelper.shouldShow(this, "none");
	}

	/**
	 * Shows the banner in contentAdLayout after the base setup; onCreate shows it there too.
	 */
	@Override
	public final void setupAds() {
		super.setupAds();
		AdHelper.showBanner(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Named preference file holding "REPEAT_MODE" and "PLAYLIST_MODE", separate from the
	 * getPreferences file used for the scroll and track position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev693312.app717373.AudioActivity", Context.MODE_PRIVATE);
	}

    /**
     * A missing key gives OFF. Enum.valueOf throws for a stored name that is no RepeatMode, so the
     * fallback chain below runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode
                    = Playlist.RepeatMode.valueOf(
                        prefs.getString(
                                "REPEAT_MODE"
                              , Playlist.RepeatMode.OFF.name()
                        ));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode, with "PLAYLIST_MODE" and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode
                    = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE"
                            , Playlist.ShuffleMode.SEQUENTIAL.name()
                    ));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Needed by onStart to register the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setTitleRes(R.string.Audio234711_activity_title);

		// The controls come from a ViewStub; after inflation, findViewById for R.id.music_controls
		// returns the inflated layout, which applyColors uses.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				// Hide it
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton
                = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton
                = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain R.id.recycler; the receivers and playTrack use recyclerView
        // without a null check.
        recyclerView = findViewById(R.id.recycler);

        // Tells RecyclerView that adapter changes do not change its own size, so
        // notifyDataSetChanged does not force a new layout of the parent.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (appNameId == -1)
            appNameId = AppInfo.getNameId(this);

		boolean statusShowing = false;
        // statusShowing is true when the info dialog was open or a fetch was under way; it sets
        // maxAge to 0 below.
        if (null != savedInstanceState) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			statusShowing = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null)
				statusShowing = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText)
				setTrackTitle(statusText);
			// Restored so that onCreateOptionsMenu starts the refresh animation again.
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// The "AutoPlayTrack" extra defaults to -1, meaning no autoplay.
		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
		}

		pendingAutoPlay = false;
		// Skipped while the manager is already loading, in which case its broadcast will deliver
		// the playlist.
		if (!Audio234711_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Queue up a playlist load message
                long maxAge = 24 * 60 * 60 * 1000; // 24 hours in milliseconds
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before being widened
                // to long. When info dialog state was restored, 0 is passed instead.
                if (showingTrackInfo || statusShowing) maxAge = 0;
                Intent intent = new Intent( "com.mivorio.dev693312.app717373.Audio234711.PlaylistManager.action.LOAD"
                        , null
                        , this
                        , Audio234711_PlaylistManager.class
                );
                intent.putExtra("com.mivorio.dev693312.app717373.PlaylistManager.extra.FILENAME", "Audio234711_playlist.json");
                intent.putExtra("com.mivorio.dev693312.app717373.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // A playlist that is not expandable is built here from the four resource arrays
                // without going through the manager; setupAdapter runs before the service is
                // bound, so autoplay waits for onServiceConnected.
                Playlist.ExpandTask task = new Playlist.ExpandTask(this);
                task.path = "Audio234711/playlist_717373_693312_234711";
                task.state = Playlist.ExpandTask.ExpandState.RUNNING;

                Resources res = getResources();
                task.addTracks(res.getStringArray(R.array.Audio234711_track_files),
                        res.getStringArray(R.array.Audio234711_track_titles),
                        res.getStringArray(R.array.Audio234711_track_descriptions),
                        res.getStringArray(R.array.Audio234711_track_types));
                task.type = Playlist.Type.AUTOMATIC;
                task.shuffleMode = loadShuffleMode();
                task.repeatMode = loadRepeatMode();
                task.className = getClass().getName();
                playlist = task.build();

                setupAdapter();
            }
        } else {
            // On a fresh start the flags are read from Playlist; after recreation the values
            // restored from the bundle stand.
            if (null == savedInstanceState)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            if (Audio234711_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdHelper.showBanner(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors resolve the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A backgroundColor of -1 leaves the controls background as it is; themeColor is passed on,
     * and -1 there means "resolve from the theme".
     */
    @Override
    protected final void applyColors(int backgroundColor, int themeColor) {
        if (backgroundColor != -1) {
			controlsColor = backgroundColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (null != controls)
				controls.setBackgroundColor(controlsColor);
        }

        applyThemeColors(themeColor);
    }

    /**
     * Works out accentColor and indicatorColor and then tints every control. When the toolbar
     * theme attribute does not resolve and -1 is passed, the previous accentColor is kept.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                accentColor = color;
            }
        } else
            accentColor = color;
        // indicatorColor starts as accentColor and becomes the theme's secondary text color when a
        // toolbar theme resolves.
        indicatorColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), accentColor);

        ImageView play = findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(accentColor);
        ImageView prev = findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView next = findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(accentColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is shown as an action with an icon; otherwise it
        // is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
		        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);

        // refreshMenuItem is kept only while the refresh item stays in the menu, and the animation
        // start and stop methods check it for null.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

	/**
	 * Builds the dialogs for showDialog; their content is filled later in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running fetch and forgets the track, so
			// no info dialog follows.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingAudioItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views; the
			// OK button and cancel both clear showingTrackInfo.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder trackInfoBuilder
					= new AlertDialog.Builder(this);
			trackInfoBuilder.setTitle(R.string.track_info_dialog_title);
			return trackInfoBuilder.setView( trackInfoView )
							.setPositiveButton( android.R.string.ok
									, new DialogInterface.OnClickListener() {
										@Override
										public final void onClick( DialogInterface dialog
												, int which
										)
										{
											showingTrackInfo = false;
										}
									}
							)
							.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}
							)
							.create();

		default:
			return super.onCreateDialog(id);
		}
	}

    /**
     * Runs on every showDialog call. For the info dialog it refills the text; for the progress
     * dialog it starts the fetch, so reopening that dialog fetches again.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
        case DIALOG_TRACK_INFO:
        	// Each section is shown only when its text is non-empty. Example: a description with
        	// no artist, album or year shows the title and description only.
        	if (showingTrackInfo && trackInfoView != null) {
	            TextView textView = trackInfoView.findViewById(R.id.title_text);
	            if (textView != null) {
	            	textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
	            						? trackInfoTitle
	            						: getString(R.string.track_has_no_title));
	            }
	            View headerView = trackInfoView.findViewById(R.id.artist_heading);
	            View lineView = trackInfoView.findViewById(R.id.artist_line);
	            textView = trackInfoView.findViewById(R.id.artist_text);
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	            	if (headerView != null)
	            		headerView.setVisibility(View.VISIBLE);
	            	if (lineView != null)
	            		lineView.setVisibility(View.VISIBLE);
	            	if (textView != null) {
	            		textView.setText(trackInfoArtist);
	            		textView.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (headerView != null)
	            		headerView.setVisibility(View.GONE);
	            	if (lineView != null)
	            		lineView.setVisibility(View.GONE);
	            	if (textView != null) {
	            		textView.setVisibility(View.GONE);
	            	}
	            }
	            headerView = trackInfoView.findViewById(R.id.album_heading);
	            lineView = trackInfoView.findViewById(R.id.album_line);
	            textView = trackInfoView.findViewById(R.id.album_text);
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	            	if (headerView != null)
	            		headerView.setVisibility(View.VISIBLE);
	            	if (lineView != null)
	            		lineView.setVisibility(View.VISIBLE);
	            	if (textView != null) {
	            		textView.setText(trackInfoAlbum);
	            		textView.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (headerView != null)
	            		headerView.setVisibility(View.GONE);
	            	if (lineView != null)
	            		lineView.setVisibility(View.GONE);
	            	if (textView != null) {
	            		textView.setVisibility(View.GONE);
	            	}
	            }
	            headerView = trackInfoView.findViewById(R.id.year_heading);
	            lineView = trackInfoView.findViewById(R.id.year_line);
	            textView = trackInfoView.findViewById(R.id.year_text);
	            if (trackInfoYear != null && trackInfoYear.length() > 0) {
	            	if (headerView != null)
	            		headerView.setVisibility(View.VISIBLE);
	            	if (lineView != null)
	            		lineView.setVisibility(View.VISIBLE);
	            	if (textView != null) {
	            		textView.setText(trackInfoYear);
	            		textView.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (headerView != null)
	            		headerView.setVisibility(View.GONE);
	            	if (lineView != null)
	            		lineView.setVisibility(View.GONE);
	            	if (textView != null) {
	            		textView.setVisibility(View.GONE);
	            	}
	            }
	            headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
	            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
	            textView = trackInfoView.findViewById(R.id.shoutcast_text);
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	            	if (headerView != null)
	            		headerView.setVisibility(View.VISIBLE);
	            	if (lineView != null)
	            		lineView.setVisibility(View.VISIBLE);
	            	if (textView != null) {
	            		textView.setText(trackInfoShoutcast);
	            		textView.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (headerView != null)
	            		headerView.setVisibility(View.GONE);
	            	if (lineView != null)
	            		lineView.setVisibility(View.GONE);
	            	if (textView != null) {
	            		textView.setVisibility(View.GONE);
	            	}
	            }
	            headerView = trackInfoView.findViewById(R.id.description_heading);
	            lineView = trackInfoView.findViewById(R.id.description_line);
	            textView = trackInfoView.findViewById(R.id.description_text);
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	            	if (headerView != null)
	            		headerView.setVisibility(View.VISIBLE);
	            	if (lineView != null)
	            		lineView.setVisibility(View.VISIBLE);
	            	if (textView != null) {
	            		textView.setText(trackInfoDescription);
	            		textView.setVisibility(View.VISIBLE);
	                	final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
	                	if (scrollView != null) {
	                		// Posted so the scroll runs after layout and restores the offset saved
	                		// in onSaveInstanceState.
	                		scrollView.post(new Runnable() {
	                			@Override
	                			public final void run() {
	                				scrollView.scrollTo(0, trackInfoScrollY);
	                			}
	                		});
	                	}
	            	}
	            } else {
	            	if (headerView != null)
	            		headerView.setVisibility(View.GONE);
	            	if (lineView != null)
	            		lineView.setVisibility(View.GONE);
	            	if (textView != null) {
	            		textView.setVisibility(View.GONE);
	            	}
	            }
        	}
            break;

        case DIALOG_GETTING_TRACK_INFO:
            // Live streams are fetched with MetadataFetchTask unless the URL failed before, assets
            // are read through AssetTrackInfoTask from an AssetFileDescriptor, and anything else
            // goes to LocalTrackInfoTask with the URI.
            final AudioItem audioItem = this.pendingAudioItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    if (hasNewSource(audioItem.uri)) {
                        // Get metadata in new background thread
                        this.pendingAudioItem = audioItem;
                        MetadataFetchTask task = new MetadataFetchTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        });
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                        break;
                    }
                    // Bad stream. Can't get metadata for it
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    break;
                }
                this.pendingAudioItem = audioItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackMetadata metadata) {
                        showTrackInfo(audioItem, metadata);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    pendingTask = task;
                    try {
                        String assetUri = audioItem.uri;
                        String assetFolder = playlist.folder;
                        // Asset paths are relative to the playlist folder. Example: folder
                        // "tracks" and URI "a.mp3" open "tracks/a.mp3".
                        if (assetFolder != null && !"".equals(assetFolder))
                            assetUri = assetFolder + "/" + assetUri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                    } catch (IOException e) {
                        // When opening the asset fails, the dialog shows the item's title only.
                        // Null metadata is not TrackMetadata.empty(), so lastBadUrl is not set for
                        // this item.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                    }
                    break;
                }
                // Everything that is neither a live stream nor an asset is passed to
                // LocalTrackInfoTask by its URI.
                LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                pendingTask = task;
                task.execute(new String[]{audioItem.uri});
            } else {
                // With no item, for example a progress dialog restored without a saved track, the
                // progress dialog is simply closed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }
    }

	/**
	 * The menu item id carries the track index and the group id carries the action, as set up in
	 * onCreateTrackMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int trackIndex = item.getItemId();
        if (-1 == trackIndex)
            return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		switch (groupId) {
		case 6: // Get track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					pendingAudioItem = audioItem;
		        	showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		// Setting a sound needs write-settings permission first and storage permission second;
		// either step may wait for a result callback.
		case 1: // Set as ringtone
			if (!ringtoneEnabled)
				break;
            if (canWriteSettings())
                ensureStoragePermission(REASON_SET_RINGTONE, trackIndex);
            else
                requestWriteSettingsPermission(REASON_SET_RINGTONE, trackIndex);
			break;

		case 2: // Set as notification sound
			if (!notificationEnabled)
				break;
            if (canWriteSettings())
                ensureStoragePermission(REASON_SET_NOTIFICATION, trackIndex);
            else
                requestWriteSettingsPermission(REASON_SET_NOTIFICATION, trackIndex);
			break;

		case 3: // Set as alarm sound
			if (!alarmEnabled)
				break;
            if (canWriteSettings())
                ensureStoragePermission(REASON_SET_ALARM, trackIndex);
            else
                requestWriteSettingsPermission(REASON_SET_ALARM, trackIndex);
			break;

		case 4: // Share
		{
			if (!shareEnabled)
				break;
            Intent intent = null;
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(trackIndex);

                if (audioItem != null) {
                    // An empty description falls back to the app name, so the share text always
                    // names something.
                    String bodyText = buildTrackDescription(audioItem);
                    if (0 == bodyText.length())
                        bodyText = getString(R.string.listening_to,
                                AppInfo.getName(this, appNameId));
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, bodyText);
                } else
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();

            if (intent != null)
                startActivity(intent);
        }
			break;

        // The cache service gets a PendingIntent that plays this track from this playlist once the
        // download completes. It carries a second PendingIntent that reloads the playlist file
        // through the manager.
        case 11: // Download and play
        {
            if (null == playlist)
                break;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (null == audioItem || !audioItem.isDownloadable() || audioItem.trackType.isLiveStream())
                break;

            // Each PendingIntent gets a fresh request code, because the system hands back an
            // existing PendingIntent for an equal intent with the same code and ignores the new
            // extras.
            int requestCode = UniqueIds.next();
            Playlist currentPlaylist = this.playlist;
            String trackTitle = audioItem.title;
            Intent playIntent = new Intent("com.mivorio.dev693312.app717373.audio.action.PLAY",
                    null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev693312.app717373.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev693312.app717373.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null)
                playIntent.putExtra("com.mivorio.dev693312.app717373.extra.PLAYLIST_ID", currentPlaylist.id);
            playIntent.putExtra("com.mivorio.dev693312.app717373.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio234711_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty())
                playIntent.putExtra("com.mivorio.dev693312.app717373.extra.TITLE", trackTitle);
            Intent loadIntent = Audio234711_PlaylistManager.createLoadIntent(this, "Audio234711_playlist.json");
            playIntent.putExtra("com.mivorio.dev693312.app717373.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
            // When the PendingIntent cannot be created, a message is shown and the action still
            // counts as handled.
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                return true;
            }
            // With the cache service unbound, the same request is sent as a DOWNLOAD intent that
            // starts the service.
            if (null != audioCacheService)
                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
            else {
                Intent intent = new Intent( "com.mivorio.dev693312.app717373.AudioCache.action.DOWNLOAD"
                                          , null
                                          , getApplicationContext()
                                          , AudioCacheService.class
                                          );
                intent.putExtra("com.mivorio.dev693312.app717373.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev693312.app717373.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev693312.app717373.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(intent);
            }
        }
            break;

		// Same checks as above, but the download starts without autoplay.
		case 12: // Download file
		{
			if (null == playlist)
				break;
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (null == audioItem || !audioItem.isDownloadable() || audioItem.trackType.isLiveStream())
				break;
			if (null != audioCacheService)
				audioCacheService.download(audioItem.uri);
			else {
				Intent intent = new Intent( "com.mivorio.dev693312.app717373.AudioCache.action.DOWNLOAD"
										  , null
										  , getApplicationContext()
										  , AudioCacheService.class
										  );
				intent.putExtra("com.mivorio.dev693312.app717373.extra.FROM_URI", audioItem.uri);
				intent.putExtra("com.mivorio.dev693312.app717373.extra.AUTOPLAY", false);
				startService(intent);
			}
		}
			break;

        // Needs a bound cache service. The cancel is sent to FileDownloader only while the status
        // is QUEUED or DOWNLOADING, with a timestamp and the current cache file name.
        case 13: // Cancel download
        {
            if (null == playlist || null == audioCacheService)
                break;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (null == audioItem)
                break;
            AudioCacheService cacheService = audioCacheService;
            String trackUri = audioItem.uri;
            if (cacheService.cacheMap != null && trackUri != null && trackUri.length() > 0) {
                CacheItem.CacheItemStatus status = cacheService.cacheMap.getStatus(trackUri);
                if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                    Intent intent = new Intent( "com.mivorio.dev693312.app717373.FileDownloader.action.CANCEL"
                                              , null
                                              , cacheService.getApplicationContext()
                                              , FileDownloader.class
                                              );
                    intent.putExtra("com.mivorio.dev693312.app717373.extra.FROM_URI", trackUri);
                    intent.putExtra("com.mivorio.dev693312.app717373.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev693312.app717373.extra.AUDIO_CACHE_FILENAME",
                            cacheService.currentFileName);
                    cacheService.startService(intent);
                }
            }
            break;
        }

        // Groups 14 and 15 both play the track.
        case 14: // Play track
        case 15:
			playTrack(trackIndex);
			break;

        // Pause and stop act only when the row is the service's current track of this playlist;
        // autoResume is turned off and resumePosition reset first.
        case 16: // Pause
            if (null != audioService && null != playlist
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case 17: // Stop
            if (null != audioService && null != playlist
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

		// For the service's current track this seeks to 0 and zeroes the cache's stored value for
		// the URI. For another track only the stored value is zeroed, which needs the cache
		// service.
		case 18: // Restart from the beginning
		{
            if (null == audioService || null == playlist)
                break;

            boolean changed = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                audioService.seekTo(0);
                if (null != audioCacheService)
                    audioCacheService.setItemValue(playlist.getItemUri(trackIndex), 0);
                changed = true;
            } else if (null != audioCacheService) {
                // changed is set only when something was reset, so the list is not redrawn for a
                // track with neither service able to act.
                audioCacheService.setItemValue(playlist.getItemUri(trackIndex), 0);
                changed = true;
            }

            if (changed) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
			break;

		case 19: // Delete downloaded file
		{
			if (null == playlist)
				break;
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (null == audioItem)
                break;
			// With the cache service bound the file is deleted directly; otherwise a DELETE intent
			// starts the service to do it.
			if (null != audioCacheService) {
                audioCacheService.deleteCachedFile(audioItem.uri);
                break;
            }
			Intent intent = new Intent( "com.mivorio.dev693312.app717373.AudioCache.action.DELETE"
					, null
					, getApplicationContext()
					, AudioCacheService.class
			);
			intent.putExtra("com.mivorio.dev693312.app717373.extra.FROM_URI", audioItem.uri);
			startService(intent);
		}
			break;

		default:
			return super.onContextItemSelected(item);
		}

        return true;
	}

	/**
	 * Stores the scroll and track position each time the screen leaves the foreground.
	 */
	@Override
    protected void onPause() {
		super.onPause();
		savePlaybackPosition();
        retainingInstance = false;
	}

	/**
	 * Writes "listIndex", "playerState" and "currentTrack" to the getPreferences file;
	 * setupAdapter reads "listIndex" back.
	 */
	private void savePlaybackPosition() {
		if (layoutManager == null)
			return;

		// With no fully visible row, RecyclerView returns NO_POSITION and 0 is stored instead.
		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisible == RecyclerView.NO_POSITION)
			firstVisible = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putInt("listIndex", firstVisible);

				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

    /**
     * grantResults can be empty when the request is interrupted, so the length is checked. The
     * pending pair is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REASON_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case REASON_SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REASON_SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * AdHelper.onRestart is called only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable)
            AdHelper.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the control buttons registered in onCreate.
     */
    @Override
	public void onClick(View v) {
		if (v == null) return;
		int viewId = v.getId();

		// Play hands this playlist to the service and plays its current index, whichever playlist
		// the service had before.
		if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                int index = 0;
                if (playlist != null)
                    index = playlist.getCurrentIndex();
                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev693312.app717373.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev693312.app717373.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
            // When the service plays this playlist, previous and next go to the service. Otherwise
            // only the local index moves and the list is redrawn; nothing starts playing.
            if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText( this, R.string.error_no_playlist
							  , Toast.LENGTH_LONG
							  ).show();
            }
		} else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.NextReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
			} else {
				Toast.makeText( this, R.string.error_no_playlist
							  , Toast.LENGTH_LONG
							  ).show();
			}
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
            Playlist.ShuffleMode mode = loadShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
            // showing a toast.
            Playlist.RepeatMode mode = loadRepeatMode();
            switch(mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }

	}

    /**
     * True only when the service is bound and has a playlist isSameAs ours; most controls use this
     * to choose between the service and the local list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                  && playlist != null
                  && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Set during a configuration change by onRetainCustomNonConfigurationInstance and reset in
     * onPause.
     */
    private boolean retainingInstance;

    @Override
    @SuppressWarnings("deprecation")
	public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the state that onCreate reads back, including the info dialog's text and scroll
	 * offset.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingAudioItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		bundle.putString("LastBad7Html", lastBadUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressRunning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the two services and registers the four receivers. Each step is guarded by a flag or
	 * null check so it runs once, and onStop undoes it.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getStreamType(this);

		// The START intent with player type 0 creates AudioService if needed; playback state
		// arrives through onServiceConnected.
		if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startServiceIntent
                   = new Intent( "com.mivorio.dev693312.app717373.audio.action.START"
                               , null
                               , this
                               , AudioService.class
                               );
            startServiceIntent.putExtra("com.mivorio.dev693312.app717373.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, serviceConnection, BIND_AUTO_CREATE);
		}
        // Started as well as bound, so downloads go on, and get saved, after this screen closes.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev693312.app717373.AudioCache.action.START",
                    null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered with LocalBroadcastManager, so it only hears broadcasts sent
        // inside this app.
        if (null == cacheReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev693312.app717373.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev693312.app717373.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev693312.app717373.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev693312.app717373.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev693312.app717373.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev693312.app717373.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev693312.app717373.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev693312.app717373.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev693312.app717373.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

		if (null == ringtoneReceiver) {
			IntentFilter filter = new IntentFilter( "com.mivorio.dev693312.app717373.SetRingtoneService.RINGTONE_SET" );
			filter.addAction("com.mivorio.dev693312.app717373.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(ringtoneReceiver
								                , filter
								                );
		}

		if (null == playlistReceiver) {
			IntentFilter filter = new IntentFilter( "com.mivorio.dev693312.app717373.Audio234711.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction("com.mivorio.dev693312.app717373.Audio234711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev693312.app717373.Audio234711.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev693312.app717373.Audio234711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev693312.app717373.Audio234711.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver( playlistReceiver
									          , filter
									          );
		}

        // Draws the controls from whatever is known before the service connects.
        refreshPlaybackViews();
    }

    /**
     * Undoes onStart in the same order of concerns. It saves an expandable playlist unless the
     * manager is already saving, cancels the cache task, unbinds, unregisters and drops the cached
     * views.
     */
    @Override
    protected void onStop() {
		super.onStop();

        if (playlistExpandable && !Audio234711_PlaylistManager.isSaving(this))
            savePlaylist();

		if (null != cacheTask) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// bindRequested is reset together with serviceBound so the next onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (null != cacheReceiver) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
		if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// These views are looked up again after the screen returns; clearing seekBar also ends the
		// progressUpdater loop.
		trackTitleView = null;
		seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Needs external storage mounted read-write. Live streams, and ringtones on devices without
     * phone service, are refused with a toast. Otherwise the item, the playlist folder and the
     * sound type go to SetRingtoneService, which reports back by broadcast.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
		String state = Environment.getExternalStorageState();
		if( !Environment.MEDIA_MOUNTED.equals(state) ) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage
							                 , soundTypeName( soundType )
							                 )
					            , Toast.LENGTH_LONG
					            ).show();
			return;
		}
        if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(trackIndex))
                item = playlist.getItem(trackIndex);

            if (item != null) {
                // A live stream cannot be set as any kind of sound, whatever the type.
                if (item.trackType.isLiveStream()) {
                    Toast.makeText( this
                                  , getString(R.string.unable_to_set_live_stream
                                            , soundTypeName(soundType)
                                      )
                                  , Toast.LENGTH_LONG
                    ).show();
                }
                else if (!isPhoneDevice()
							&& RingtoneManager.TYPE_RINGTONE == soundType)
                    Toast.makeText( this
                                  , R.string.unable_to_set_ringtone_on_wifi
                                  , Toast.LENGTH_LONG
                    ).show();
                else {
                    // The item goes as a Parcelable extra together with the playlist folder, so
                    // the service can find asset files.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra( "com.mivorio.dev693312.app717373.SetRingtoneService.AUDIO_ITEM"
                                   , item
                    );
                    intent.putExtra("com.mivorio.dev693312.app717373.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                    intent.putExtra( "com.mivorio.dev693312.app717373.SetRingtoneService.RINGTONE_TYPE"
                                   , soundType
                                   );
                    startService(intent);
                }
            } else
                Toast.makeText( this
						      , R.string.error_could_not_get_selected_item
							  , Toast.LENGTH_LONG
							  ).show();
        } else
            Toast.makeText( this, R.string.error_no_playlist
						    , Toast.LENGTH_LONG
						    ).show();
	}

    /**
     * Maps the three RingtoneManager types to display names; any other value throws.
     */
    private String soundTypeName(int soundType) {
		String typeName;
		switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException(
				"Invalid type: " + soundType
			);
        }
		return typeName;
	}

	/**
	 * The local index is set first, even with no service. The item is looked up through the
	 * adapter's playlist, and nothing is sent when it is null or the service is unbound.
	 */
	private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // Tell audio service we've picked a new track
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        // The adapter may hold a different playlist object than the field, and that object decides
        // whether the track exists.
        AudioItem item = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev693312.app717373.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // When the connection is gone but audioService still refers to a service, the play
            // intent is also used to bind again, and onServiceConnected then refreshes the views.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlaybackViews();
        }
	}

	/**
	 * Cancels any info fetch so its listener does not post to a destroyed activity, and drops the
	 * service reference.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingAudioItem = null;
        audioService = null;
		super.onDestroy();
	}

	/**
	 * Created with the activity on the main thread, so work that showTrackInfo posts to it runs on
	 * the main thread.
	 */
	private final Handler handler = new Handler();
}
