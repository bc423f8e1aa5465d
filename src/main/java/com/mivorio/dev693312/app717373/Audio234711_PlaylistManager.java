/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so other components can ask isLoading, isExpanding or
 * isSaving without binding to the service. Loading reads a Request from a private file, expanding
 * builds a new Playlist from the static current playlist plus four string-array resources, and
 * saving writes that playlist back through a Request. Cancel intents are caught in onStartCommand
 * on the main thread, which flags the running Request or ExpandTask that the worker thread checks
 * afterwards.
 */
package com.mivorio.dev693312.app717373;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev693312.app717373.Playlist.ExpandTask;
import com.mivorio.dev693312.app717373.Playlist.Request;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio234711_PlaylistManager extends IntentService {

    /**
     * Returns the prefix shared by every action string this service accepts, so callers can
     * recognise or build its intents.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev693312.app717373.Audio234711.PlaylistManager.";

    /**
     * A request to start loading a playlist. Uses FILENAME and MAX_AGE_MILLISECS extras.
     */
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    /**
     * A request to expand the current playlist. Uses FILES_RES_ID, TITLES_RES_ID,
     * DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID, FILENAME and SAVE_AFTER_EXPANDING extras.
     */
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    /**
     * A request to save the current playlist. Uses FILENAME extra.
     */
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    /**
     * A request to cancel the running work
     */
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use their own prefix, distinct from ACTION_PREFIX, and must match exactly between
     * senders and this service.
     */
    public static final String EXTRA_PREFIX = "com.mivorio.dev693312.app717373.PlaylistManager.extra.";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Carries the name() of a PlaylistStatus constant on NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * A zero or negative value turns off the staleness check in loadPlaylist; createLoadIntent
     * sends 0.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Carries the id of the loaded, expanded or failed playlist on outgoing broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read this field, so the
     * status must be set before any broadcast is sent.
     */
    private volatile PlaylistStatus status =
        PlaylistStatus.UNKNOWN;

    /**
     * Currently used playlist
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by a CANCEL intent and read by the worker thread; nothing in this
     * class clears it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * The Request for the current load or save, shared with onStartCommand and onDestroy so they
     * can mark it CANCELLED from another thread.
     */
    private volatile Request task;
    /**
     * The ExpandTask for the current expand, kept in a field so onStartCommand and onDestroy can
     * cancel it while expand() runs.
     */
    private volatile ExpandTask expandTask;
    private LocalBroadcastManager broadcastManager;

    public Audio234711_PlaylistManager() {
        super("Audio234711_PlaylistManager");
    }

    /**
    * Sets the persisted status on file. Guaranteed to be commited synchronously
    */
    private void setStatus(PlaylistStatus status) {
        // The field is updated before the preference write, so a broadcast sent afterwards carries
        // the new status even if no editor is available.
        this.status = status;
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.mivorio.dev693312.app717373.Audio234711.PlaylistManager", MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if(edit != null) {
                edit.putString("STATUS", status.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // value as soon as setStatus returns.
                edit.commit();
            }
        }
    }

    /**
     * EXPANDING also counts as loading, because an expand builds the playlist that replaces the
     * current one.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus current = readStatus(ctx);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, since an expand can end with savePlaylist when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus current = readStatus(ctx);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }


    /**
     * Reads the persisted status with any ContextWrapper, so it works without a running service
     * and gives UNKNOWN when nothing has been stored yet.
     */
    private static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                ctx.getSharedPreferences("com.mivorio.dev693312.app717373.Audio234711.PlaylistManager", MODE_PRIVATE);
        if(sharedPreferences != null) {
            if(sharedPreferences.contains("STATUS"))
                result =
                    PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast path uses this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the Request is left alone so the file write can finish, but a pending or
        // running ExpandTask is still cancelled below.
        if(status == PlaylistStatus.SAVING) {
            //dont cancel saving and allow to complete
        } else { //cancel loading
            if(task != null &&
                    (task.state == Request.RequestState.PENDING
                    || task.state == Request.RequestState.RUNNING))
                task.state = Request.RequestState.CANCELLED;
        }
        if(expandTask != null &&
            (expandTask.state == ExpandTask.ExpandState.PENDING
                    || expandTask.state == ExpandTask.ExpandState.RUNNING))
            expandTask.cancel();
        super.onDestroy();
    }

    @Override
    /**
    * Executes tasks from the work queue
    */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Intent broadcastIntent;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day: 24 * 60 * 60 * 1000 = 86,400,000 ms when the intent carries
                // no MAX_AGE extra.
                final long maxMilliSecsAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60 * 60 * 1000);

                // A null or empty filename fails at once with ERROR_LOADING, before any Request is
                // created.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxMilliSecsAge);

                // Checked after loading so that a cancel arriving during task.load wins over its
                // result, even if a playlist was built; the current playlist is then left
                // unchanged.
                if(cancelled
                        || (task != null && task.isCancelled())
                        || (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if(playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev693312.app717373.Audio234711.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on success, before the
                        // PLAYLIST_LOADED broadcast, so receivers can read it through
                        // getCurrentPlaylist.
                        Audio234711_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null result covers NOT_FOUND, STALE and ERROR_LOADING; the status extra
                    // tells receivers which one it was.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev693312.app717373.Audio234711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Intent broadcastIntent;
                setStatus(PlaylistStatus.EXPANDING);
                // get current playlist
                final Playlist fromPlaylist = currentPlaylist;
                if(fromPlaylist != null) {
                    final String fromPlaylistId = fromPlaylist.id;
                    // Each of the four resource ID extras must name a string-array resource, since
                    // all four are passed to getStringArray.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here; a missing one still lets the
                    // flag through, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;

                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fromPlaylist.id);
                        return;
                    } else if (fromPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new task copies the source playlist's id, title and metadata, so
                            // the expanded playlist keeps the same identity.
                            expandTask = new ExpandTask(fromPlaylist.id, fromPlaylist.title);
                            if(expandTask != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expandTask.path = fromPlaylist.folder;
                                expandTask.className = fromPlaylist.className;
                                expandTask.timestamp = fromPlaylist.timestamp;
                                expandTask.author = fromPlaylist.author;
                                expandTask.imageUrl = fromPlaylist.imageUrl;
                                expandTask.description = fromPlaylist.description;
                                playlist = expandTask
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel from onStartCommand or onDestroy while expand() ran ends with
                    // CANCELLED_EXPANDING, and the current playlist is kept.
                    if(expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fromPlaylist.id);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the playlist that was expanded, before the
                        // current playlist is replaced by the new one.
                        AudioService.onPlaylistExpanded(fromPlaylist);
                        if(playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev693312.app717373.Audio234711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio234711_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the EXPANDED broadcast and writes the new playlist,
                        // so receivers may see EXPANDED followed by SAVED or ERROR.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, fromPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; a null playlist or missing filename goes
                // straight to ERROR_SAVING in savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Sends an ERROR broadcast whose status extra is the value set just before the call; the
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev693312.app717373.Audio234711.PlaylistManager.broadcast." + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves the playlist to file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Any failed precondition skips to the ERROR_SAVING lines at the end of the method.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field, so a save replaces any earlier load Request that
            // onStartCommand could still cancel.
            task = new Request(playlist);
            if(task == null)
                return;
            try {
                task.state = Request.RequestState.RUNNING;
                DataOutputStream output = null;
                try {
                    // openFileOutput in MODE_PRIVATE replaces any existing file with this name in
                    // the app's private storage.
                    output = new DataOutputStream(new BufferedOutputStream(
                            openFileOutput(
                                    filename,
                                    MODE_PRIVATE)));
                    task.save(output);
                    task.state = Request.RequestState.DONE;
                } catch (IOException ex) {
                    task.state = Request.RequestState.ERROR;
                    // Marks the Request as failed, then rethrows so the outer catch skips the
                    // success broadcast and falls through to ERROR_SAVING.
                    throw ex;
                } finally {
                    if (output != null) {
                        // close() runs even if flush() throws, and an IOException from either one
                        // is caught by the outer catch.
                        try {
                            output.flush();
                        } finally {
                            output.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev693312.app717373.Audio234711.PlaylistManager.broadcast." + "PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returns here so the error status and broadcast below run only for a failed
                // precondition or an IOException.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the loaded Playlist, or null after setting NOT_FOUND, STALE or ERROR_LOADING; a
     * cancelled Request also gives null with no new status.
     */
    private Playlist loadPlaylist(String filename, long maxMilliSecsAge) {
        Playlist result = null;
        task = new Request();
        if(task != null) {
            long timestamp;
            try {
                timestamp = System.currentTimeMillis();
                task.load(this, filename);
                if(task.state == Request.RequestState.ERROR)
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if(task.isCancelled() || task.state == Request.RequestState.ERROR)
                    return result;
                // Example: with a limit of 86,400,000 ms, a file stamped 25 hours ago gives age
                // 90,000,000, which is too old, so STALE is set; a timestamp in the future gives a
                // negative age and is stale too.
                long age = timestamp - task.timestamp;
                if(maxMilliSecsAge > 0 &&
                        (age < 0L || age > maxMilliSecsAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = new Playlist(task, this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the new playlist here, before onHandleIntent checks
                // for cancellation or makes it current.
                AudioService.onPlaylistLoaded(result);
            } catch(FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            if(ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if(task != null)
                    task.state = Request.RequestState.CANCELLED;
                if(expandTask != null)
                    expandTask.cancel();
                // The CANCEL intent is still passed to super below and queued, but onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds an explicit LOAD intent for this service; a max age of 0 turns off the staleness
     * check, so even an old file loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Audio234711_PlaylistManager.ACTION_LOAD,
                null, context, Audio234711_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Static, so the playlist is shared with callers outside the service and outlives each service
     * instance within the process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}
