/*
 * Exercises AudioCacheService and the IntentServices it starts against a local HTTP server on
 * 127.0.0.1. download(), loadFile() and selectFile() only queue service intents;
 * runStartedService() takes the next one from Robolectric's queue and runs its onHandleIntent,
 * then idles the main looper so the resulting broadcasts arrive. A receiver logs every cache
 * broadcast into seen, so a test can check both the final cache state and what was announced. The
 * static helpers serve(), handle(), await() and loadSaved() are also used by Audio234711Test.
 */
package com.mivorio.dev693312.app717373;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev693312.app717373.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * AudioCacheService with the services it starts (FileDownloader, AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater) run as the system would run them, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and extra prefix; the receiver strips it, so seen holds names like
     * "AudioCache.broadcast.SAVED".
     */
    static final String X = "com.mivorio.dev693312.app717373.";
    /**
     * The body the server sends for every path; its 40000-byte length is what downloads and
     * notifications are compared against.
     */
    static final byte[] AUDIO = new byte[40000];
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> seen = new ArrayList<>();
    HttpServer server;
    AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : new String[] {"audio_cache.dat", "Audio234711_cache.dat", "other.dat"}) {
            // Done for every cache file name the tests use, before the service is built.
            AudioCacheService.registerCacheMap(name, null);
        }
        server = serve();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // audio_cache.dat is the file this service's downloads are recorded in, unless a test
        // selects another.
        service.selectFile("audio_cache.dat", false);
        // Clears what creation and selection started, so each test's runStartedService() meets
        // only the services it caused.
        shadowOf(app).clearStartedServices();
        listen();
    }

    /**
     * Records the cache's broadcasts and each PROGRESS's notified progress in seen. Called after the
     * service is created, so it hears them after the service's own receivers.
     */
    void listen() {
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"DOWNLOADED", "ERROR", "SAVED"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        // This constant also starts with X, so it is logged as
        // "AudioCacheUpdater.broadcast.CANCELLED".
        filter.addAction(AudioCacheUpdater.BROADCAST_CANCELLED);
        // Listens in the default category as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            seen.add(action.substring(X.length()));
            if (action.endsWith("PROGRESS")) {
                // The notification is read at the moment of each PROGRESS broadcast, so seen
                // records the progress shown then, for example "notified 40000" at the end.
                Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                seen.add("notified " + n.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }
    };

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: its receivers go with it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroyed after the receiver is removed, so teardown broadcasts are not recorded.
        service.onDestroy();
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves AUDIO at every path, typed as a web page under /page. */
    static HttpServer serve() throws Exception {
        // Port 0 picks a free port, which url() and callers read back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A path such as "/page.mp3" still gets text/html, so a URL's extension can't decide
            // whether its content is accepted.
            boolean page = exchange.getRequestURI().getPath().startsWith("/page");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // A fixed Content-Length of 40000 lets the download report its progress against the
            // full size.
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Runs a started IntentService's intent, as the system would, and delivers its broadcasts. */
    static void handle(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        // Built with the intent so getIntent() and onCreate see it, as they would under the
        // system.
        Object started = Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().get();
        // getDeclaredMethod looks only at the named class, so that class must declare
        // onHandleIntent itself; setAccessible reaches it even though it is protected.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(started, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next service the code started. */
    Intent runStartedService() throws Exception {
        // Throws NullPointerException in handle() if nothing was started, which fails the test.
        Intent intent = shadowOf(app).getNextStartedService();
        handle(intent);
        return intent;
    }

    /** Waits for work off the main thread, such as FileDeleteTask, to be done. */
    static void await(BooleanSupplier done) throws Exception {
        // Polls at most 500 times, 10 ms apart, for about 5 s, then returns without failing, so
        // callers assert the condition afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static AudioCacheMap loadSaved(String name) throws Exception {
        // A new map read from disk, independent of the service's in-memory state.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(RuntimeEnvironment.getApplication(), name, new CacheCancelSignal());
        return saved;
    }

    @Test
    public void unacceptableTypeIsRefused() throws Exception {
        // Served as text/html, so the download is refused after the response arrives.
        String uri = url("/page.mp3");
        service.download(uri);
        runStartedService();

        assertEquals(CacheItemStatus.ERROR, service.getItem(uri).status);
        assertTrue(seen.contains("AudioCache.broadcast.ERROR"));
        assertFalse(service.isCached(uri));
        // A refused download leaves no file at its cache path.
        assertFalse(new File(service.getCachedPath(uri)).exists());
    }

    @Test
    public void activeDownloadCountSavesOnTheLastCompletion() throws Exception {
        service.download(url("/a.mp3"));
        // A second request for the same URL while the first is pending.
        service.download(url("/a.mp3"));
        service.download(url("/b.mp3"));

        runStartedService();
        // Two runs, for a.mp3 then b.mp3, and the next started service is the saver, so the
        // duplicate started no third download and the save waits for the last active one.
        assertEquals(FileDownloader.class.getName(), runStartedService().getComponent().getClassName());
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aTrackAlreadyCachedLeavesTheForeground() throws Exception {
        service.download(url("/a.mp3"));
        // Running the download caches a.mp3 before it is requested again.
        runStartedService();
        service.download(url("/a.mp3"));
        // A request for an already cached track stops the foreground state it would otherwise keep
        // while downloading.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** Torn down, as after a cancel's stopSelf, while its save writes the file. */
    static class DestroyedWhileSaving extends AudioCacheUpdater {
        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            // Destroying the service just before the file is opened puts the teardown in the
            // middle of the save.
            onDestroy();
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void updaterTornDownWhileSavingReportsCancelled() throws Exception {
        // Called directly rather than through handle(), since this subclass doesn't declare
        // onHandleIntent itself.
        Robolectric.buildService(DestroyedWhileSaving.class).create().get().onHandleIntent(
                new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED).putExtra(AudioCacheUpdater.EXTRA_KEY, "k")
                        .putExtra(AudioCacheUpdater.EXTRA_PATH, "p")
                        .putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, "other.dat"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seen.contains("AudioCacheUpdater.broadcast.CANCELLED"));
    }

    @Test
    public void missingCacheFileIsReportedAndAMissingMergeSourceRemembered() throws Exception {
        // other.dat has no file on disk, so loading it reports an error.
        service.loadFile("other.dat");
        runStartedService();
        assertTrue(seen.contains("AudioCache.broadcast.ERROR"));

        // A merge source that doesn't exist is not an error broadcast; the service remembers its
        // name so it can be checked with isFileNotFound.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(X + "extra.FILENAME", "Audio234711_cache.dat")
                .putExtra(X + "extra.MERGE_AND_DELETE", true));
        runStartedService();
        assertTrue(AudioCacheService.isFileNotFound(service, "Audio234711_cache.dat"));
    }

    @Test
    public void aMergeCountsAsAChangeForTheSaveOnlyIfChanged() throws Exception {
        AudioCacheMap old = new AudioCacheMap();
        old.setDownloaded("http://host/b.mp3", true);
        // The older file holds b.mp3, which the current file lacks.
        old.save(app, "Audio234711_cache.dat", new CacheCancelSignal());
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(X + "extra.FILENAME", "Audio234711_cache.dat")
                .putExtra(X + "extra.MERGE_AND_DELETE", true));
        runStartedService();

        // ONLY_IF_CHANGED would skip the save if nothing changed; b.mp3 reaching the saved file
        // shows the merge counted as a change.
        service.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE")
                .putExtra(X + "extra.ONLY_IF_CHANGED", true), 0, 1);
        runStartedService();
        assertTrue(loadSaved("audio_cache.dat").isCached("http://host/b.mp3"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThroughTheUpdater() throws Exception {
        String uri = url("/track.mp3");
        service.download(uri);
        // The request is captured while audio_cache.dat is selected.
        Intent request = shadowOf(app).getNextStartedService();
        service.selectFile("other.dat", false);
        shadowOf(app).clearStartedServices();
        // Restarted after other.dat is selected, so the download finishes for a file that is no
        // longer the service's own.
        app.startService(request);

        runStartedService();
        // The downloader runs first, then AudioCacheUpdater records the result in audio_cache.dat.
        assertEquals(AudioCacheUpdater.class.getName(), runStartedService().getComponent().getClassName());
        assertTrue(seen.contains("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(loadSaved("audio_cache.dat").isCached(uri));
        // The uri is no longer pending once the updater has taken it.
        assertFalse(service.isDownloadPending(uri));
    }
}
