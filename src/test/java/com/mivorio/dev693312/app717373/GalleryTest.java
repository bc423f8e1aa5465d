/*
 * Robolectric tests for the gallery activity's grid of thumbnails, its tap-to-view action and the
 * long-press actions for wallpaper and share. Each test starts from setUp, which registers a
 * minimal media store provider, grants the storage write permission and lays the grid out at a
 * fixed size. Only after that do the tests read child views or fire menu items. The menu tests
 * build items by hand and pass them to onContextItemSelected. They then read the started intents
 * back from the activity's shadow in the order they were started.
 */
package com.mivorio.dev693312.app717373;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The photo grid: thumbnails, tap to view, and the long-press menu's wallpaper and share.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private Gallery118133 gallery;
    private RecyclerView grid;

    @Before
    public void setUp() {
        // This is registered before the activity is built, so the export's media store calls reach
        // MediaStoreHost from the first one on.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreHost());
        // The permission is granted up front, so the wallpaper test can write into the public
        // pictures directory without going through a permission request first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gallery = Robolectric.buildActivity(Gallery118133.class).setup().get();
        grid = (RecyclerView) gallery.findViewById(R.id.recycler);
        // Measuring and then laying out at 320x470 gives the RecyclerView a size, so it creates
        // its child views; without the layout pass getChildCount has nothing to count.
        grid.measure(0, 0);
        grid.layout(0, 0, 320, 470);
    }

    @Test
    public void gridShowsOneThumbnailPerPhoto() throws Exception {
        // The item count comes from the adapter and the child count from the laid-out grid, so
        // both must be 3: every photo fits on screen at once.
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(3, grid.getChildCount());
        // The default 320x470 screen: 4 columns of 80 pixels.
        ImageView thumbnail = (ImageView) grid.getChildAt(1).findViewById(R.id.thumbnail);
        assertEquals(80, thumbnail.getLayoutParams().width);
        // The drawable arrives later than the layout, so the loop polls up to 20 times 50 ms,
        // about one second, idling the main looper each time so posted results get applied.
        for (int i = 0; i < 20 && thumbnail.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(thumbnail.getDrawable());
    }

    @Test
    public void tapOpensTheViewerAtThatPhoto() {
        // Child 2 is the third photo, so the started viewer is expected to carry 2 as its
        // index_position extra.
        grid.getChildAt(2).performClick();
        Intent started = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery118133_Content.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("index_position", -1));
    }

    @Test
    public void wallpaperExportsAUniqueCopyAndOffersTheChooser() {
        Menu menu = new RoboMenu(gallery);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Sri Annan Swamigal");
        // The first export writes wallpaper.png; the second finds that name taken and must write
        // wallpaper1.png, and both files must be non-empty.
        for (String name : new String[] { "wallpaper.png", "wallpaper1.png" }) {
            // Group 1 selects the wallpaper action; as the share tests show, the item id picks the
            // photo entry.
            assertTrue(gallery.onContextItemSelected(menu.add(1, 1, 0, "wallpaper")));
            assertTrue(new File(dir, name).length() > 0);
            // Each export starts exactly one chooser, and taking it off the queue here leaves the
            // next pass to see only its own.
            Intent chooser = shadowOf(gallery).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        }
    }

    /**
     * The device's media store, as far as the export needs it: it indexes no file by itself and
     * takes each inserted row.
     */
    public static final class MediaStoreHost extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The cursor is empty but has the requested columns, so any lookup of an existing entry
         * finds no rows.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return new MatrixCursor(p); }
        /**
         * Every insert reports row 1 under the given Uri, so the export always gets a non-null Uri
         * back.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void shareSendsTheAssetProviderUri() {
        // Group 3 is share, and item id 0 picks the first file entry, photo_red.png.
        gallery.onContextItemSelected(new RoboMenu(gallery).add(3, 0, 0, "share"));
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The expected path is the activity's class name, then the asset folder, then the file
        // name, all under the asset provider's authority.
        assertEquals(Uri.parse("content://com.mivorio.dev693312.app717373.provider.FileAssetProvider/"
                + "Gallery118133/gallery_717373_693312_118133/photo_red.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The grid with its second photo's file entry left empty, a new string as resources give. */
    public static class GapGallery extends Gallery118133 {
        @Override
        public Resources getResources() {
            // The wrapper reuses the real assets, metrics and configuration, so it changes only
            // the one array below.
            Resources res = super.getResources();
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // new String() is a distinct empty instance, so only a check on the content,
                    // not a reference comparison with a literal, can recognise it.
                    return id == R.array.Gallery118133_photo_files ? new String[] { "photo_red.png", new String() }
                            : super.getStringArray(id);
                }
            };
        }
    }

    @Test
    public void anEmptyPhotoEntryIsNotShared() {
        Gallery118133 gap = Robolectric.buildActivity(GapGallery.class).setup().get();
        // Item id 1 selects the empty second entry, and sharing it must start no activity at all.
        gap.onContextItemSelected(new RoboMenu(gap).add(3, 1, 0, "share"));
        assertNull(shadowOf(gap).getNextStartedActivity());
    }
}
