/*
 * Exercises the long-press track menu of the Audio234711 screen, using Audio234711Test to start
 * its services and activity and to stop them after each test. pick scrolls the list to a row,
 * long-presses it and clicks the named action in the context menu. info then waits for the
 * screen's pending task and returns the dialog it shows. The ringtone tests walk through the
 * write-settings and storage permission steps, run the SetRingtoneService the screen queued, and
 * read back the sound it set. The refusal test checks that each refusal, live stream or missing
 * storage starts no service.
 */
package com.mivorio.dev693312.app717373;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The player's track menu (a long press on a row): track info for an asset, a live stream and an
 * unreachable stream; setting a track as ringtone, notification or alarm sound.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
    /**
     * Helper whose startServices, start, drain and stopAll drive the screen; its app field is the
     * application used for content and system services.
     */
    final Audio234711Test screen = new Audio234711Test();
    Audio234711 activity;

    @After
    public void stopAll() {
        // Stops what start began so services and players don't carry into the next test.
        screen.stopAll();
    }

    /** Long-presses the track's row and picks the action from its context menu. */
    void pick(int index, String action) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(index);
        // Scrolling and laying out by hand are needed before the row's view holder can be looked
        // up; otherwise it may be null.
        Audio234711Test.layout(list);
        list.findViewHolderForAdapterPosition(index).itemView.performLongClick();
        // The context menu is a framework AlertDialog with a list, unlike the support AlertDialog
        // that answer clicks.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Items are matched by their text; if none matches, nothing is clicked.
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItemAtPosition(i).toString().equals(action))
                shadowOf(items).performItemClick(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the track's info dialog once its task has answered. */
    Dialog info(int index) throws Exception {
        pick(index, "Track info");
        // pendingTask is null when the screen started no task; otherwise its background result is
        // awaited for up to 10 seconds.
        if (activity.pendingTask != null)
            activity.pendingTask.get(10, TimeUnit.SECONDS);
        // Draining lets the task's result reach the screen, so the info dialog becomes the latest
        // dialog.
        screen.drain(0);
        return ShadowDialog.getLatestDialog();
    }

    /** A section's text, null when the section is hidden. */
    static String text(Dialog dialog, int id) {
        TextView text = dialog.findViewById(id);
        // Hidden sections give null, so assertNull checks that a section was hidden, not that it
        // was empty.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    void start() throws Exception {
        screen.startServices();
        activity = screen.start();
    }

    @Test
    public void assetInfoShowsItsTags() throws Exception {
        // Assets are told apart by their offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource source;
        // The asset is opened only to build the same data source key the player will use; the
        // descriptor can be closed once the key exists.
        try (AssetFileDescriptor afd = screen.app.getAssets().openFd("Audio234711/playlist_717373_693312_234711/tone_a.wav")) {
            source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Concert pitch");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        start();
        Dialog dialog = info(0);
        // The title section joins the playlist title and the file's tag title with a blank line.
        assertEquals("Tone A\n\nConcert pitch", text(dialog, R.id.title_text));
        // The tag's 128000 bit/s is shown as 128 kbit/s.
        assertTrue(text(dialog, R.id.shoutcast_text).endsWith("Bitrate: 128 kbit/s"));
        assertEquals("A one second tone at 440 Hz", text(dialog, R.id.description_text));
    }

    @Test
    public void streamInfoShowsItsStatus() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the stream URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Fields: 5 current, 1 online, 7 peak, 50 max, 6, then 64 bitrate, and the title; the
            // expected status shows 'Listeners: 5 of 50'.
            byte[] body = "<html><body>5,1,7,50,6,64,Morning Show</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            start();
            // Row 4 is the live stream. The server answers only /7.html, so the shown status means
            // the page was fetched from the stream's host and port.
            activity.playlist.getItem(4).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            Dialog dialog = info(4);
            assertEquals("Live radio\n\nMorning Show", text(dialog, R.id.title_text));
            assertEquals("Online\nListeners: 5 of 50\nPeak listeners: 7\nMax listeners: 50\nBitrate: 64 kbit/s",
                    text(dialog, R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreachableStreamShowsItsOwnDetails() throws Exception {
        start();
        // The test relies on nothing listening on port 1 of localhost.
        activity.playlist.getItem(4).uri = "http://127.0.0.1:1/stream";
        Dialog dialog = info(4);
        assertEquals("Live radio", text(dialog, R.id.title_text));
        // With no status, the status section is hidden, the playlist's description is shown and
        // the failing URL is recorded in lastBadUrl.
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("The live stream", text(dialog, R.id.description_text));
        assertEquals("http://127.0.0.1:1/stream", activity.lastBadUrl);
    }

    /** The size of the type's default sound, the copied file. */
    int sound(int type) throws Exception {
        // Reads the current default sound for the type through the content resolver; available()
        // gives its size here.
        try (InputStream in = screen.app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(screen.app, type))) {
            return in.available();
        }
    }

    /** Runs the SetRingtoneService the screen started. */
    void runStartedService() throws Exception {
        // Takes the service intent the screen queued and runs it synchronously; it must be called
        // after each action that should set a sound.
        Intent intent = shadowOf(screen.app).getNextStartedService();
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        screen.drain(0);
    }

    @Test
    public void setsSoundsAfterThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With write settings refused, the screen is expected to explain and send the user to the
        // system settings first.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        start();
        pick(0, "Set as ringtone");
        // Accepting the explanation opens the manage-write-settings screen.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The mode is allowed before the result is delivered, so the screen's check passes and it
        // moves on to ask for storage.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        answerStorage(PackageManager.PERMISSION_GRANTED);
        runStartedService();
        assertEquals(8044, sound(RingtoneManager.TYPE_RINGTONE));

        // With both permissions held the sound is set at once, in the shared folder of its kind.
        pick(2, "Set as alarm sound");
        runStartedService();
        try (Cursor cursor = screen.app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(
                screen.app, RingtoneManager.TYPE_ALARM), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("is_alarm")));
            // The alarm's default URI resolves to a media row flagged as an alarm and stored under
            // the alarms directory.
            assertEquals(Environment.DIRECTORY_ALARMS, cursor.getString(cursor.getColumnIndexOrThrow("relative_path")));
        }
    }

    void allowWriteSettings(int mode) {
        // Sets the app op for this app's own uid and package, which is what the screen checks.
        shadowOf(screen.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen.app.getPackageName(), mode);
    }

    void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs the work the click posted before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the storage permission request as the system would. */
    void answerStorage(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the first requested permission is checked, and it must be write external storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void refusalsSetNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        start();
        pick(0, "Set as alarm sound");
        // Declining the write-settings explanation must open no settings screen.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        pick(0, "Set as alarm sound");
        // Settings allowed but storage denied: no service may start.
        answerStorage(PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(screen.app).getNextStartedService());
        // Once refused, the reason is shown before the permission is asked for again.
        shadowOf(screen.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        pick(0, "Set as alarm sound");
        // With a rationale due, picking the action shows the reason dialog instead of asking right
        // away.
        assertEquals("Saving the file needs permission to write to storage.", text(ShadowDialog.getLatestDialog(),
                android.R.id.message));
        ShadowActivity.PermissionsRequest refused = shadowOf(activity).getLastRequestedPermission();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Accepting the reason issues a new request, seen as a different request object.
        assertNotSame(refused, shadowOf(activity).getLastRequestedPermission());

        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(4, "Set as alarm sound");
        // A live stream is refused with a toast before any permission step.
        assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(0, "Set as alarm sound");
        // With storage removed the action is refused with a toast, and across all these cases no
        // service was queued.
        assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen.app).getNextStartedService());
    }
}
