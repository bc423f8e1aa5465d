/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the track and sound
 * type, setSound picks the shared folder, opens the source through openTrack, writes the copy and
 * registers it, and the outcome goes back as a local broadcast that carries the type. From Android
 * Q, MediaStore creates the file and hands out a stream to fill it. Before Q, the file is written
 * straight into the public directory and then inserted with its path. copy closes both streams it
 * is given, so setSound never closes them itself after copying.
 */
package com.mivorio.dev693312.app717373;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * as that kind of sound and makes it the default one. Answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev693312.app717373.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev693312.app717373.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev693312.app717373.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev693312.app717373.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev693312.app717373.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A request without a type is handled as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays false unless setSound finishes, so any exception from opening or copying ends in
        // the ERROR broadcast.
        boolean set = false;
        try {
            set = setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The type is echoed back so the receiver can tell which kind of sound succeeded or
        // failed.
        Intent broadcast = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than alarm or notification is written to the Ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        // The source is opened before anything is inserted, so a missing track throws before
        // MediaStore gets a row.
        InputStream in = openTrack(item, folder);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Exactly one of the three flags is true for each of the three known types, and the row is
        // marked as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // MediaStore places the file in the shared folder and hands out a stream to write it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // The source stream is closed here because copy, which would otherwise close it, is
            // never reached.
            if (uri == null) {
                in.close();
                return false;
            }
            // The stream MediaStore returns for the new row is handed to copy, which closes it.
            copy(in, getContentResolver().openOutputStream(uri));
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored; if the folder is missing, the FileOutputStream
            // below throws IOException.
            dir.mkdirs();
            // A file of the same name already in that folder is overwritten.
            File target = new File(dir, name);
            copy(in, new FileOutputStream(target));
            // Before Q the row points at the written file through its absolute path.
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            // getContentUriForPath chooses the audio table that matches where the path lies.
            uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
        }
        if (uri == null)
            return false;
        // Makes the inserted row the system default for this type of sound.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // An asset is read from the APK. Any other track is read from a file, either the cached
        // download or the local path.
        if (item.isAsset()) {
            // Assets are opened relative to the playlist folder, as the player opens them.
            String assetUri = item.uri;
            // A null or empty folder leaves the asset path as it is; folder "music" with uri
            // "a.mp3" gives "music/a.mp3".
            if (folder != null && !"".equals(folder))
                assetUri = folder + "/" + assetUri;
            return getAssets().open(assetUri);
        }
        // A remote track is copied from its download, which the player's cache map names.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioService.CACHE_FILE);
        // The cached copy is used only for a remote track that the map reports as cached.
        if (item.isRemote() && cacheMap != null && cacheMap.isCached(item.uri))
            return new FileInputStream(cacheMap.getPath(item.uri));
        return new FileInputStream(item.uri.replaceFirst("^file://", ""));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            // Both streams are closed whether the copy finishes or throws. The caller hands over
            // both streams and must not reuse them.
            in.close();
            out.close();
        }
    }
}
