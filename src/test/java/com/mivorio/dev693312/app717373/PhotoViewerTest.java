/*
 * Robolectric tests for the full-screen photo viewer, which is opened at index 1 in every test.
 * The page helper idles the main looper before it reaches into the pager adapter's fragment
 * references. It then reads views from the page at a given position. Other tests drive the menu
 * with RoboMenuItem: the captions toggle, wallpaper behind the storage permission request, and
 * sharing a copy of the photo through the file provider, including the case where that copy cannot
 * be written.
 */
package com.mivorio.dev693312.app717373;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/**
 * The photo viewer: swiping, captions, wallpaper after the storage permission, sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {
    private Gallery118133_Content viewer;

    @Before
    public void setUp() {
        // The viewer's wallpaper export uses the same minimal media store provider as the gallery
        // tests.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new GalleryTest.MediaStoreHost());
        // Index 1 is the second photo, so the pager should start on photo_green.png.
        Intent intent = new Intent().putExtra("index_position", 1);
        viewer = Robolectric.buildActivity(Gallery118133_Content.class, intent).setup().get();
    }

    private View page(int index) {
        // Idling first lets the pager create and attach the fragment for the position before its
        // view is read. Each reference is dereferenced with get(), and the test relies on it not
        // being cleared.
        shadowOf(Looper.getMainLooper()).idle();
        return viewer.pagerAdapter.fragmentRefs.get(index).get().getView();
    }

    @Test
    public void swipesBetweenPhotosWithTitleAndCaption() {
        assertEquals(1, viewer.pager.getCurrentItem());
        assertEquals("Green", ((TextView) page(1).findViewById(R.id.photo_title)).getText().toString());
        viewer.pager.setCurrentItem(2);
        assertEquals("A blue triangle", ((TextView) page(2).findViewById(R.id.photo_caption)).getText().toString());
        assertEquals(View.VISIBLE, page(2).findViewById(R.id.caption_panel).getVisibility());
    }

    @Test
    public void captionsToggleFromTheMenu() {
        // The first toggle hides the caption panel and the second shows it again, so the state is
        // kept across calls rather than being set once.
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.captions));
        assertEquals(View.GONE, page(1).findViewById(R.id.caption_panel).getVisibility());
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.captions));
        assertEquals(View.VISIBLE, page(1).findViewById(R.id.caption_panel).getVisibility());
    }

    @Test
    public void wallpaperWaitsForTheStoragePermission() {
        // No permission was granted here, so choosing wallpaper must start the permission request
        // instead of exporting, and it does so with request code 2.
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.set_as_wallpaper));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(viewer).getNextStartedActivity().getAction());
        assertEquals(2, shadowOf(viewer).getLastRequestedPermission().requestCode);
        shadowOf(viewer.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by calling the callback directly with the same code 2. Once the
        // permission is held, the activity must resume the wallpaper action and start the chooser.
        viewer.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
    }

    @Test
    public void shareSendsACopyThroughTheFileProvider() {
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.mivorio.dev693312.app717373.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(".png"));
        // The receiving app can open the content Uri only if the read grant flag is set on the
        // send intent.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aShareThatCannotCopyThePhotoSaysSo() throws Exception {
        // A file in place of the files folder: the copy to share cannot be written.
        File files = viewer.getFilesDir();
        // Deleting the files directory and putting a plain file in its place means the copy to
        // share cannot be created. The toast must name the current photo, index 1.
        assertTrue(files.delete() && files.createNewFile());
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertNull(shadowOf(viewer).getNextStartedActivity());
        assertEquals("Unable to open photo_green.png", ShadowToast.getTextOfLatestToast());
    }
}
