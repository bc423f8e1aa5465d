/*
 * Plays the current playlist track through one AudioPlayer and reports each change as a local
 * broadcast. Every transition goes through setPlaybackState, which starts, pauses or releases the
 * player, requests or abandons focus, broadcasts STATE_CHANGED and refreshes the foreground
 * notification. play picks a source in order (asset, downloaded file in the player screen's cache,
 * remote stream, local path), and the asynchronous prepare ends in onPrepared. A play intent
 * naming a playlist the service lacks waits until the static deliver hands the loaded playlist
 * back on the main thread. Positions of downloaded tracks are kept in the cache item's value.
 */
package com.mivorio.dev693312.app717373;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays the current track of its playlist and tells the screen through local broadcasts. Started
 * with the play, pause, stop, previous and next actions; bound with the START action.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Only Playing and Paused count as prepared, so while Preparing or Stopped the duration and
     * position read -1.
     */
    enum State { Stopped, Preparing, Playing, Paused }

    /**
     * Only onLostAudioFocus sets NoFocusCanDuck; requestAudioFocus skips the request in Focused
     * alone.
     */
    enum AudioFocus { NoFocusNoDuck, NoFocusCanDuck, Focused }

    static final String EXTRA = "com.mivorio.dev693312.app717373.extra.";
    static final String BROADCAST = "com.mivorio.dev693312.app717373.broadcast.";
    private static final String ACTION = "com.mivorio.dev693312.app717373.audio.action.";
    /**
     * The cache file of the player screen's downloads.
     */
    static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Running services, told when the playlist manager has loaded a playlist.
     */
    private static final Set<AudioService> instances = new CopyOnWriteArraySet<>();

    /**
     * Replaced for every newly prepared item and null after release, so Stopped code must check
     * it.
     */
    AudioPlayer player;
    State playbackState = State.Stopped;
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;
    /**
     * Where the next prepared track starts, in milliseconds.
     */
    int resumePosition;
    /**
     * True after a pause the user didn't ask for, which lets a regained focus resume playback.
     */
    private boolean autoResume;
    private Playlist playlist;
    /**
     * The item the player was last given; play compares against it to resume instead of reloading.
     */
    private AudioItem currentItem;
    /**
     * Set when the item plays from its remote URL, so stopping it saves no position.
     */
    private boolean streaming;
    private String notificationText = "";
    /**
     * A play intent waiting for its playlist to load; cleared when deliver uses it or when the
     * load intent can't be sent.
     */
    private Intent pendingPlayIntent;
    private AudioFocusRequest audioFocusRequest;
    private NotificationManager notificationManager;
    /**
     * The main looper, so playlists delivered from another thread are handled where the player is
     * otherwise changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getSkipAction() {
        return getNextAction();
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    /**
     * A separate id keeps an error notification from replacing the playback one under
     * getPlaybackNotificationId.
     */
    int getNotificationId() {
        return 3;
    }

    int getPlaybackNotificationId() {
        return 4;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered so deliver can reach this instance; onDestroy removes it.
        instances.add(this);
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notifications on the "audio" channel need it from Android O; creating it on every
        // onCreate only updates the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel("audio",
                    getString(R.string.Audio234711_activity_title), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public void onDestroy() {
        instances.remove(this);
        // Releases the player and focus when the service is destroyed mid-playback; a no-op when
        // already stopped.
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unlisted action does nothing; START_NOT_STICKY keeps the system from
        // restarting a killed service with a null intent.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action))
            playFromIntent(intent);
        else if (getPauseAction().equals(action))
            pause(true);
        else if (getStopAction().equals(action))
            stop();
        else if (getPreviousAction().equals(action))
            previous();
        else if (getNextAction().equals(action))
            skip();
        return START_NOT_STICKY;
    }

    static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * Hands a playlist from the manager's thread to the services waiting to play from it.
     */
    private static void deliver(final Playlist playlist) {
        for (final AudioService service : instances) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = service.pendingPlayIntent;
                    // Only a non-empty playlist whose id equals the waiting intent's PLAYLIST_ID
                    // is taken; any other leaves the intent waiting for a later delivery.
                    if (intent != null && playlist.size() > 0
                            && playlist.id.equals(intent.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
                        // Cleared first so a second delivery of the same playlist, such as
                        // onPlaylistExpanded after onPlaylistLoaded, doesn't restart playback.
                        service.pendingPlayIntent = null;
                        service.setPlaylist(playlist);
                        service.playFromIntent(intent);
                    }
                }
            });
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    State getState() {
        return playbackState;
    }

    boolean isPlaying() {
        return playbackState == State.Playing;
    }

    boolean isPaused() {
        return playbackState == State.Paused;
    }

    boolean isStopped() {
        return playbackState == State.Stopped;
    }

    boolean isPrepared() {
        return playbackState == State.Playing || playbackState == State.Paused;
    }

    boolean isStreaming() {
        return streaming;
    }

    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    void seekTo(int position) {
        // Ignored unless prepared and not a live stream; the broadcast carries the requested
        // position, not one read back from the player.
        if (isPrepared() && player.hasCapability(AudioPlayer.Capability.SEEK_TO)) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getCurrentTitle() {
        // Falls back to the URI when the title is null or empty, and gives an empty string when no
        // item is loaded.
        return currentItem == null ? "" : currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri;
    }

    String getNowPlayingText() {
        return getCurrentTitle();
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read OFF and SEQUENTIAL, and setRepeatMode changes nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the TRACK_INDEX track of the playlist, or its current one. A playlist named by
     * PLAYLIST_ID that the service doesn't hold is loaded first through PLAYLIST_LOAD_INTENT.
     */
    void playFromIntent(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // Loads first only when the intent names both a playlist and a load intent and the service
        // holds another or none, e.g. holding "a" and asked for "b" parks the intent and sends the
        // load, while a request for "a" plays at once.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlayIntent = intent;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the waiting request, so nothing plays.
                pendingPlayIntent = null;
            }
            return;
        }
        if (playlist == null)
            return;
        // Without TRACK_INDEX the playlist's current index is kept; a negative index becomes 0,
        // e.g. -1 plays the first track.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        playlist.setCurrentIndex(index < 0 ? 0 : index);
        play(playlist.getCurrentItem());
    }

    /**
     * Resumes the item when it equals the one already loaded, otherwise prepares it.
     */
    private void play(AudioItem item) {
        if (item == null)
            return;
        // For the same item already playing or paused, only restarts it at its position; equals
        // compares uri, title, description and track type.
        if (item.equals(currentItem) && isPrepared()) {
            setPlaybackState(State.Playing);
            return;
        }
        // The old player is released without passing through Stopped, so its position isn't saved
        // and no Stopped state is broadcast.
        releasePlayer();
        currentItem = item;
        streaming = false;
        player = new AudioPlayer();
        player.liveStream = item.trackType.isLiveStream();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setPlaybackState(State.Preparing);
        // TRACK_CHANGED and the now-playing text go out before opening starts, so the screen
        // updates even when opening then fails.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (item.isAsset()) {
                // An asset is looked up under the playlist folder, e.g. folder "music" and uri
                // "intro.mp3" open "music/intro.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                player.prepareAsync();
            } else if (downloaded(item) != null) {
                AudioCacheMap cache = downloaded(item);
                playFile(cache.getPath(item.uri), cache.getItem(item.uri).value);
            } else if (item.isRemote()) {
                streaming = true;
                playUrl(item.uri);
            } else
                playFile(item.uri.replaceFirst("^file://", ""), resumePosition);
        } catch (IOException e) {
            // A failed open is handled like a player error: stop, broadcast ERROR and post the
            // error notification.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * The player screen's cache map when it holds a downloaded file of the item, or null.
     */
    private static AudioCacheMap downloaded(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // Requires the entry to be marked downloaded and its file to still exist, so a deleted
        // file falls back to streaming or the local path.
        return item != null && cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists()
                ? cache : null;
    }

    /**
     * A downloaded track keeps where it was left, and plays from there next time.
     */
    private void savePosition(int position) {
        // Only downloaded tracks keep a position; for others this does nothing.
        AudioCacheMap cache = downloaded(currentItem);
        if (cache != null)
            cache.setValue(currentItem.uri, position);
    }

    protected void playFile(String fileName, long resumeFrom) {
        // setPlaybackState seeks here when the prepared player first starts; the long is narrowed
        // to int milliseconds.
        resumePosition = (int) resumeFrom;
        try {
            player.setDataSource(fileName);
            player.prepareAsync();
        } catch (IOException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    protected void playUrl(String url) {
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playing starts the player, and the refresh after the text change shows the new title,
        // since setPlaybackState refreshed before it was set.
        setPlaybackState(State.Playing);
        setNotificationText(getNowPlayingText());
        refreshNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
        // A -1 from next means no further track; stop then saves the end position, which
        // savePosition(0) below overwrites.
        boolean more = playlist != null && playlist.next(Playlist.NextReason.COMPLETED) != -1;
        if (!more)
            stop();
        // A finished track starts from the beginning next time.
        savePosition(0);
        // Runs after savePosition, which needs currentItem still naming the finished track.
        // Clearing it makes play prepare anew even when the next item equals the finished one,
        // which would otherwise only restart the completed player.
        if (more) {
            currentItem = null;
            play(playlist.getCurrentItem());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so onCompletion isn't called as
        // well.
        String message = getString(R.string.audio_error_playing, getCurrentTitle());
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
        // Posted under getNotificationId, apart from the playback notification that stop takes out
        // of the foreground.
        notificationManager.notify(getNotificationId(), new NotificationCompat.Builder(this, "audio")
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp).setContentText(message).build());
        return true;
    }

    /**
     * Pauses playback. A pause the user asked for is not undone when audio focus comes back.
     */
    void pause(boolean byUser) {
        // Only a playing player is paused; autoResume records whether regained focus may resume
        // it, true for a focus loss and false for the user's pause.
        if (isPlaying()) {
            autoResume = !byUser;
            setPlaybackState(State.Paused);
        }
    }

    void stop() {
        // Stopping twice is a no-op, and stopSelf ends the started service.
        if (!isStopped()) {
            setPlaybackState(State.Stopped);
            stopSelf();
        }
    }

    void skip() {
        // MANUAL tells the playlist the user skipped; a -1 leaves the current track playing.
        if (playlist != null && playlist.next(Playlist.NextReason.MANUAL) != -1)
            play(playlist.getCurrentItem());
    }

    void previous() {
        if (playlist != null && playlist.previous() != -1)
            play(playlist.getCurrentItem());
    }

    void rewind() {
        seekTo(0);
    }

    /**
     * Plays the playlist's track whose address is the intent's data.
     */
    void handleUrl(Intent intent) {
        String url = intent.getDataString();
        if (playlist == null || url == null)
            return;
        // A probe built from the URL alone; isSameTrack compares only normalized URIs, so its null
        // title and FILE type don't matter.
        AudioItem wanted = new AudioItem(url, null, null, AudioItem.TrackType.FILE);
        for (int i = 0; i < playlist.size(); i++) {
            // The first matching track plays; when none matches nothing changes.
            if (AudioItem.isSameTrack(wanted, playlist.getItem(i))) {
                playlist.setCurrentIndex(i);
                play(playlist.getCurrentItem());
                return;
            }
        }
    }

    void pauseIfPlaying() {
        pause(true);
    }

    void playIfPaused(Intent intent) {
        // Acts only when paused, then goes through playFromIntent, which may switch playlist or
        // track as the intent asks.
        if (isPaused())
            playFromIntent(intent);
    }

    /**
     * Brings the player to the state and tells the screen: Playing starts it (from resumePosition
     * once), Paused pauses it, Stopped releases it.
     */
    void setPlaybackState(State state) {
        // The playlist records the state too, before the player is touched.
        playbackState = state;
        if (playlist != null)
            playlist.playerState = state;
        switch (state) {
            case Playing:
                // Playback starts even if focus is refused; requestAudioFocus only records a
                // granted request.
                requestAudioFocus();
                // Seeks once to a saved start, e.g. 42000 resumes a downloaded track at 42 s, then
                // clears it so a later resume from pause keeps the player's own position.
                if (resumePosition > 0 && player.hasCapability(AudioPlayer.Capability.SEEK_TO))
                    player.seekTo(resumePosition);
                resumePosition = 0;
                player.start();
                onPlaybackStarted();
                break;
            case Paused:
                player.pause();
                // The position goes into the cache at once, so a downloaded track resumes there
                // even after the service ends.
                savePosition(player.getCurrentPosition());
                onPlaybackPaused();
                break;
            case Stopped:
                // Saved before release, which discards the player and its position; a streamed
                // track saves nothing.
                if (player != null && !streaming)
                    savePosition(player.getCurrentPosition());
                releasePlayer();
                abandonAudioFocus();
                onPlaybackStopped();
                break;
            default:
                break;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name()));
        refreshNotification();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /**
     * The playback notification keeps the service in the foreground while a track plays; it opens
     * the playlist's screen.
     */
    void refreshNotification() {
        // A stopped service leaves the foreground and removes the playback notification.
        if (isStopped()) {
            stopForeground(true);
            return;
        }
        Intent intent = new Intent().putExtra("fromNotification", true);
        // Tapping opens the playlist's activity class when it names one; the extra marks the
        // launch as coming from the notification.
        if (playlist != null && playlist.className != null)
            intent.setClassName(this, playlist.className);
        // FLAG_IMMUTABLE is added from Android M, where it exists; FLAG_UPDATE_CURRENT with
        // request code 0 reuses one PendingIntent and refreshes its extras.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio")
                .setSmallIcon(isPaused() ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        // While paused the service leaves the foreground but keeps a notification with the pause
        // icon; playing and preparing keep it in the foreground.
        if (isPaused()) {
            stopForeground(false);
            notificationManager.notify(getPlaybackNotificationId(), builder.build());
        } else
            startForeground(getPlaybackNotificationId(), builder.build());
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    @TargetApi(Build.VERSION_CODES.O)
    AudioFocusRequest getAudioFocusRequest() {
        // Kept, because an abandon must name the request that gained focus.
        if (audioFocusRequest == null)
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper).build();
        return audioFocusRequest;
    }

    void requestAudioFocus() {
        // Skipped when already focused; otherwise the request object is used from Android O and
        // the stream request before it, and only a grant sets Focused.
        if (audioFocus != AudioFocus.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.requestFocus(getAudioFocusRequest())
                : audioFocusHelper.requestStreamFocus(AudioManager.STREAM_MUSIC)))
            audioFocus = AudioFocus.Focused;
    }

    void abandonAudioFocus() {
        // Only focus this service holds is abandoned, through the same request object or listener
        // that gained it.
        if (audioFocus == AudioFocus.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.abandonFocusRequest(getAudioFocusRequest())
                : audioFocusHelper.abandonFocus()))
            audioFocus = AudioFocus.NoFocusNoDuck;
    }

    void onGainedAudioFocus() {
        audioFocus = AudioFocus.Focused;
        // Full volume undoes a duck; playback resumes only when the pause came from a focus loss.
        if (player != null)
            player.setVolume(1f, 1f);
        if (autoResume && isPaused())
            setPlaybackState(State.Playing);
    }

    void onLostAudioFocus(boolean canDuck) {
        // A may-duck loss lowers the volume to 20 percent and keeps playing; any other loss pauses
        // with autoResume set so a gain resumes. Without a player even a duck loss goes to pause,
        // which does nothing unless playing.
        audioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
        if (canDuck && player != null)
            player.setVolume(0.2f, 0.2f);
        else
            pause(false);
    }

    /**
     * Empty hooks for subclasses, called from setPlaybackState after the player change and from
     * onCompletion before the next track is chosen.
     */
    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }
}
