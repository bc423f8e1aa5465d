/*
 * A playlist of AudioItems with a current index, a shuffle mode and a repeat mode. It is read from
 * and written to JSON through Request, and built from resource arrays through ExpandTask. next and
 * previous walk an order of indexes: 0 to n-1, or the shuffled list in shuffleOrder, which is
 * rebuilt whenever its size no longer matches the items. The static Random is shared by all
 * playlists and created by ensureLoaded. setCurrentIndex keeps currentIndex at -1 or at a valid
 * index.
 */
package com.mivorio.dev693312.app717373;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index, shuffle and repeat modes. Assets are named relative to
 * the folder.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * COMPLETED when a track ended by itself, MANUAL when the user skipped.
     */
    public enum NextReason { MANUAL, COMPLETED }

    public enum Type { AUTOMATIC, MANUAL }

    /**
     * Shared by every playlist; null until ensureLoaded runs, which shuffle does before using it.
     */
    private static Random random;

    String id;
    String name;
    String title;
    String source;
    String folder;
    String className;
    String author;
    String imageUrl;
    String description;
    long timestamp;
    /**
     * Also used when the JSON holds no version.
     */
    int version = 1;
    Type type = Type.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Neither written by toJson nor read from JSON, so a loaded playlist starts Stopped.
     */
    AudioService.State playerState = AudioService.State.Stopped;
    List<AudioItem> items = new ArrayList<>();
    /**
     * Indexes into items in play order under SHUFFLE; null until first needed, and replaced when
     * its size differs from the item count.
     */
    ArrayList<Integer> shuffleOrder;
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Reads a playlist that Request.load read from its file.
     */
    Playlist(Request request, Context context) throws IOException {
        // Missing required keys (id, type, shuffleMode, repeatMode, items, and each item's uri and
        // trackType) throw JSONException, and unknown enum names throw IllegalArgumentException;
        // both become IOException, so a bad file fails as a whole.
        try {
            JSONObject o = request.json;
            id = o.getString("id");
            // name and title both take the stored title; toJson writes only title.
            name = title = o.optString("title", null);
            folder = o.optString("folder", null);
            className = o.optString("className", null);
            author = o.optString("author", null);
            imageUrl = o.optString("imageUrl", null);
            description = o.optString("description", null);
            // The request took this from the file's timestamp key in load.
            timestamp = request.timestamp;
            version = o.optInt("version", 1);
            type = Type.valueOf(o.getString("type"));
            shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            JSONArray a = o.getJSONArray("items");
            for (int i = 0; i < a.length(); i++) {
                JSONObject t = a.getJSONObject(i);
                AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
                        t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("trackType")));
                item.album = t.optString("album", null);
                item.artist = t.optString("artist", null);
                item.year = t.optString("year", null);
                items.add(item);
            }
            // Must follow the item loop, since the index is checked against the items just read: a
            // stored 5 with three items becomes -1.
            setCurrentIndex(o.optInt("currentIndex", -1));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * JSONObject.put with a null value removes the key, so null fields are left out of the file,
     * and the constructor's optString(..., null) reads them back as null; name and playerState are
     * not saved.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray a = new JSONArray();
        for (AudioItem item : items)
            a.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                    .put("trackType", item.trackType.name()).put("album", item.album).put("artist", item.artist)
                    .put("year", item.year));
        return new JSONObject().put("id", id).put("title", title).put("folder", folder).put("className", className)
                .put("author", author).put("imageUrl", imageUrl).put("description", description)
                .put("timestamp", timestamp).put("version", version).put("type", type.name())
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex).put("items", a);
    }

    /**
     * True when the playlist is kept in a file and refreshed from the resources (refresh action).
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Audio234711_playlist_expandable);
    }

    /**
     * Makes the shared state the playlists use ready.
     */
    static synchronized void ensureLoaded() {
        // synchronized so that callers on several threads create only one Random.
        if (random == null)
            random = new Random();
    }

    boolean isSameAs(Playlist other) {
        // Playlists with a null id are never the same, not even as themselves.
        return other != null && id != null && id.equals(other.id);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Any out-of-range value, e.g. -5 or size(), becomes -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // The index != -1 test keeps -1 from matching when there is no current track.
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * A new random order of the tracks, the current one first.
     */
    void shuffle() {
        ensureLoaded();
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            shuffleOrder.add(i);
        // With five items and current 3, a shuffle of [4,1,3,0,2] becomes [4,1,0,2] and then
        // [3,4,1,0,2].
        Collections.shuffle(shuffleOrder, random);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove take out the value 3, not the element at position 3.
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            shuffleOrder.add(0, currentIndex);
        }
    }

    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A size mismatch, e.g. after tracks were added, means the old order would miss or
            // repeat indexes, so it is rebuilt.
            if (shuffleOrder == null || shuffleOrder.size() != items.size())
                shuffle();
            return shuffleOrder;
        }
        // The sequential order is built fresh on each call and never stored.
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        return order;
    }

    /**
     * Moves to the next track and returns its index, or -1 at the end when repeat is off. A
     * completed track is played again under ONE_TRACK; the last wraps to the first under repeat.
     */
    int next(NextReason reason) {
        if (items.isEmpty())
            return -1;
        // ONE_TRACK repeats only a track that ended by itself; a MANUAL skip moves on.
        if (reason == NextReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return currentIndex;
        List<Integer> order = order();
        // With no current track indexOf gives -1, so play starts at the first position; with three
        // tracks in order and current 2, position is 3, so the result is -1 under OFF and index 0
        // under ONE_TRACK or ALL_TRACKS.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // Returning here leaves currentIndex on the last track.
            if (repeatMode == RepeatMode.OFF)
                return -1;
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track; the first wraps to the last under repeat, or stays.
     */
    int previous() {
        if (items.isEmpty())
            return -1;
        List<Integer> order = order();
        // From the first position, or with no current track, OFF stays at the first track and any
        // repeat mode jumps to the last.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0)
            position = repeatMode == RepeatMode.OFF ? 0 : order.size() - 1;
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Builds a playlist from the track arrays of the resources.
     */
    public static class ExpandTask {
        enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * volatile so that a cancel from another thread is seen by the addTracks loop.
         */
        volatile ExpandState state = ExpandState.PENDING;
        String id;
        String title;
        String path;
        String className;
        String author;
        String imageUrl;
        String description;
        long timestamp = System.currentTimeMillis();
        Type type = Type.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * A playlist of the given screen: its id is the screen's class, its title the app's name.
         */
        ExpandTask(Context context) {
            // For an activity this is its fully qualified class name.
            this(context.getClass().getName(), context.getString(R.string.app_name));
        }

        ExpandTask(String id, String title) {
            this.id = id;
            this.title = title;
        }

        void addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // titles, descriptions and trackTypes must be at least as long as files, and an
            // unknown track type name throws IllegalArgumentException; the state is checked before
            // each track, so a cancel stops the loop but keeps the tracks already added.
            for (int i = 0; i < files.length && state != ExpandState.CANCELLED; i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.valueOf(trackTypes[i])));
        }

        ExpandTask expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpandState.RUNNING;
            addTracks(files, titles, descriptions, trackTypes);
            // A cancel during the loop leaves CANCELLED instead of DONE.
            if (state == ExpandState.RUNNING)
                state = ExpandState.DONE;
            return this;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        Playlist build() {
            // The result has no current track (-1) and no shuffle order; addAll copies the list,
            // so tracks added to the task later do not reach it.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = playlist.title = title;
            playlist.folder = path;
            playlist.className = className;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.timestamp = timestamp;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Saves a playlist to, or loads one from, the app's JSON file. timestamp is the playlist's
     * creation time, by which the manager judges a file stale.
     */
    public static class Request {
        enum RequestState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * volatile so that a cancel from another thread is seen by load.
         */
        volatile RequestState state = RequestState.PENDING;
        long timestamp;
        private Playlist playlist;
        private JSONObject json;

        Request() {
        }

        /**
         * save needs a request built here; with the no-argument constructor the playlist stays
         * null.
         */
        Request(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.timestamp;
        }

        boolean isCancelled() {
            return state == RequestState.CANCELLED;
        }

        /**
         * Writes the UTF-8 JSON text only; the stream is neither flushed nor closed here.
         */
        void save(DataOutputStream output) throws IOException {
            try {
                output.write(playlist.toJson().toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        void load(Context context, String name) throws IOException {
            // A request cancelled before it starts reads nothing, and json stays null.
            if (isCancelled())
                return;
            state = RequestState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = context.openFileInput(name)) {
                byte[] buffer = new byte[8192];
                // Reads until read returns -1 at end of file.
                for (int n; (n = input.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp fails here as a JSON error.
                timestamp = json.getLong("timestamp");
                // A cancel that arrives during reading keeps CANCELLED, even though json is
                // already set.
                if (!isCancelled())
                    state = RequestState.DONE;
            } catch (JSONException e) {
                state = RequestState.ERROR;
                throw new IOException(e);
            }
        }
    }
}
