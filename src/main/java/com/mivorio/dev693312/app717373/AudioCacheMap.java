/*
 * Holds per-track cache state (file path, downloaded flag, status and an int value) keyed by URI,
 * and stores it as a private binary file. Getters never create entries and fall back to
 * CacheItem.empty(), while setters create an entry on first use through item(). save writes an
 * entry count and then, per entry, key, filename, downloaded, status name and value; load reads
 * them back in exactly that order. Both use the DownloadTask only as a cancel signal checked
 * between entries.
 */
package com.mivorio.dev693312.app717373;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.mivorio.dev693312.app717373.CacheItem.CacheItemStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache items keyed by track URI. Loaders and savers read it on their worker threads while the
 * service changes it on the main thread, hence the concurrent map.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public interface DeleteResultListener {
        void onDeleteResult(String key, String fullPath, boolean success);
    }

    public StatusListener statusListener;
    public DeleteResultListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates and stores a blank entry on first access so every setter has an item to change.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean containsKey(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A null or unknown key yields CacheItem.empty() rather than null, so isCached, getPath
        // and getStatus need no null check.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    /** Only a real change reaches the status listener. */
    public void setStatus(String key, CacheItemStatus status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            // The listener is read once into a local, so a listener cleared on another thread
            // between the check and the call is never dereferenced as null.
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public void setValue(String key, int value) {
        item(key).value = value;
    }

    public void setFileName(String key, String fileName) {
        item(key).filename = fileName;
    }

    public String getPath(String key) {
        return getItem(key).filename;
    }

    /** The app's audio folder on external storage. */
    public String getDirectory() {
        File dir = MivorioApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        // An empty string stands for an unavailable external storage directory.
        return dir != null ? dir.getPath() : "";
    }

    /** A path in getDirectory() named after the URI's last segment that no file or item uses yet. */
    public String createFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = "audio";
        }
        // Every character other than a letter, digit, underscore, dot or hyphen becomes an
        // underscore, e.g. "my song!.mp3" becomes "my_song_.mp3".
        name = name.replaceAll("[^\\w.-]", "_");
        int dot = name.lastIndexOf('.');
        // A dot at index 0 doesn't start an extension, so ".mp3" keeps its whole text as the base
        // and gets no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Counts up from 1 until a name is free on disk and held by no item, e.g. with "song.mp3"
        // on disk and "song-1.mp3" held by an item the result is "song-2.mp3".
        for (int n = 1; file.exists() || isUsed(file.getPath()); n++) {
            file = new File(getDirectory(), base + "-" + n + ext);
        }
        return file.getPath();
    }

    private boolean isUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filename)) {
                return true;
            }
        }
        return false;
    }

    /** Entries of the other map replace those under the same key here. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's CacheItem objects are shared rather than copied, so later changes
        // through either map show in both; the status listener isn't told of merged entries.
        items.putAll(other.items);
    }

    /** Fills this map from the app's private file; FileNotFoundException when there is none. */
    public void load(Context context, String name, DownloadTask signal) throws IOException {
        // openFileInput throws FileNotFoundException when the file doesn't exist, which the loader
        // reports as FILE_NOT_FOUND.
        DataInputStream input = new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
        try {
            // The count read first bounds the loop; a cancel ends it early, keeping the entries
            // read so far. A file shorter than its count ends with an EOFException, which is an
            // IOException.
            for (int count = input.readInt(); count > 0 && !signal.isCancelled(); count--) {
                String key = input.readUTF();
                CacheItem item = new CacheItem();
                item.filename = input.readUTF();
                item.downloaded = input.readBoolean();
                item.status = CacheItemStatus.valueOf(input.readUTF());
                item.value = input.readInt();
                items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            input.close();
        }
    }

    /** Writes the file only when the signal stayed uncancelled, so a cancel keeps the old file. */
    public void save(Context context, String name, DownloadTask signal) throws IOException {
        // Everything is serialized into memory first, so the real file is opened, and truncated,
        // only after a full uncancelled pass.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        // A snapshot keeps the written count equal to the entries written even if the main thread
        // changes the map meanwhile.
        Map<String, CacheItem> copy = new HashMap<>(items);
        output.writeInt(copy.size());
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            if (signal.isCancelled()) {
                return;
            }
            CacheItem item = entry.getValue();
            output.writeUTF(entry.getKey());
            output.writeUTF(item.filename);
            output.writeBoolean(item.downloaded);
            // Status is stored by constant name, so renaming a CacheItemStatus constant makes
            // older files fail to load.
            output.writeUTF(item.status.name());
            output.writeInt(item.value);
        }
        FileOutputStream file = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
            bytes.writeTo(file);
        } finally {
            file.close();
        }
    }
}
