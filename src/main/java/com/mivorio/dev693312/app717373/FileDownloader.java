/*
 * Downloads files on the IntentService's single worker thread, one request at a time. Cancels are
 * recorded in onStartCommand on the main thread, and the worker checks them before starting and
 * between reads. Data goes to a ".part" file that is renamed to the target only when complete, so
 * an existing target always means a finished download. Every reply copies the request's extras so
 * receivers can tell which request it answers.
 */
package com.mivorio.dev693312.app717373;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and answers DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, each carrying the request's extras. A CANCEL for a URI cancels
 * its requests stamped (TIMESTAMP) no later than the cancel, whether queued or running.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.mivorio.dev693312.app717373.";
    public static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    public static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";

    /** The TIMESTAMP of each URI's latest cancel: written on the main thread, read by the worker. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, because onHandleIntent would only see it after the running download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.hasExtra(EXTRA_FROM_URI)) {
            // A cancel without a TIMESTAMP takes the current time, so it covers every request
            // already stamped. super still queues the cancel intent, and onHandleIntent ignores
            // it.
            cancels.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancels.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request with no TIMESTAMP reads 0, so any recorded cancel for its URI covers it.
        // Example: a cancel at 1500 stops requests stamped 1000 or 1500, but not a new request
        // stamped 2000.
        return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
    }

    private Intent reply(Intent request, String name) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request.getExtras());
        return intent;
    }

    private void sendProgress(Intent request, long bytes, long total) {
        broadcastManager.sendBroadcast(reply(request, "PROGRESS")
                .putExtra(PREFIX + "extra.PROGRESS_BYTES", bytes)
                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String toPath = request != null ? request.getStringExtra(EXTRA_TO_PATH) : null;
        // A cancel intent carries no TO_PATH in normal use, and the action check skips it either
        // way.
        if (toPath == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        File target = new File(toPath);
        if (isCancelled(request)) {
            broadcastManager.sendBroadcast(reply(request, "CANCELLED"));
            return;
        }
        // Without OVERWRITE an existing file is kept and counts as downloaded.
        if (target.exists() && !request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            broadcastManager.sendBroadcast(reply(request, "DOWNLOADED"));
            return;
        }
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
            // Any non-2xx code fails. Example: 304 / 100 = 3 raises the error, while 206 / 100 = 2
            // passes.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException(getString(R.string.download_http_error, connection.getResponseCode()));
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut and the type is lowercased. Example: "Audio/MPEG; charset=x" is
            // compared as "audio/mpeg", so the refused list must hold lowercase types with no
            // parameters.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException(getString(R.string.download_unacceptable_type, type));
            }
            broadcastManager.sendBroadcast(reply(request, "DOWNLOADING"));
            // getContentLength gives -1 when the server sends no length, and that -1 is reported
            // as the total.
            long total = connection.getContentLength();
            long bytes = 0;
            long lastProgress = 0;
            target.getParentFile().mkdirs();
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                // The cancel check runs before each read, so a cancel stops the copy after the
                // buffer in flight.
                for (int n; !isCancelled(request) && (n = input.read(buffer)) > 0; ) {
                    output.write(buffer, 0, n);
                    bytes += n;
                    // At most one progress report each half second.
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        sendProgress(request, bytes, total);
                    }
                }
            } finally {
                output.close();
                input.close();
            }
            // A cancel is checked again after the loop, because the loop also ends when the stream
            // ends.
            if (isCancelled(request)) {
                part.delete();
                broadcastManager.sendBroadcast(reply(request, "CANCELLED"));
            } else if (part.renameTo(target)) {
                // A final progress report is sent after the rename, since the throttle may have
                // skipped the last chunk.
                sendProgress(request, bytes, total);
                broadcastManager.sendBroadcast(reply(request, "DOWNLOADED"));
            } else {
                throw new IOException(getString(R.string.unable_to_save_file, toPath));
            }
        } catch (IOException e) {
            // Any IOException, including a malformed URL or a failed rename, drops the partial
            // file and replies ERROR with the exception's message.
            part.delete();
            broadcastManager.sendBroadcast(reply(request, "ERROR")
                    .putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
