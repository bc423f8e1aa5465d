/*
 * Reads the app's assets through FileAssetProvider, registered under its authority the way another
 * app would reach it. One test opens an asset, queries its display name and size, and asks for its
 * MIME type. The other opens a missing asset and checks the FileNotFoundException message and the
 * missing size column.
 */
package com.mivorio.dev693312.app717373;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Other apps open, query and type the app's assets by content URI.
 */
@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {
    private static final String BASE = "content://com.mivorio.dev693312.app717373.provider.FileAssetProvider/";
    private static final String PHOTO = "Gallery118133/gallery_717373_693312_118133/photo_red.png";

    private ContentResolver resolver() {
        // Registers the provider under its authority, so the resolver routes content URIs with
        // that authority to it.
        Robolectric.setupContentProvider(FileAssetProvider.class,
                "com.mivorio.dev693312.app717373.provider.FileAssetProvider");
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void opensQueriesAndTypesAnAsset() throws Exception {
        ContentResolver resolver = resolver();
        Uri uri = Uri.parse(BASE + PHOTO);
        AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r");
        assertTrue(fd.getLength() > 0);
        Cursor cursor = resolver.query(uri, null, null, null, null);
        cursor.moveToFirst();
        // The display name is the asset path's last segment.
        assertEquals("photo_red.png", cursor.getString(cursor.getColumnIndex("_display_name")));
        // The size column matches the length of the opened descriptor.
        assertEquals(fd.getLength(), cursor.getLong(cursor.getColumnIndex("_size")));
        assertEquals("image/jpeg", resolver.getType(uri));
    }

    @Test
    public void aMissingAssetFailsWithItsMessageAndHasNoSize() {
        ContentResolver resolver = resolver();
        Uri uri = Uri.parse(BASE + "missing.png");
        try {
            resolver.openAssetFileDescriptor(uri, "r");
            throw new AssertionError("opened a missing asset");
        } catch (FileNotFoundException e) {
            // The message names the full content URI.
            assertEquals("Unable to open " + uri, e.getMessage());
        }
        // The cursor for a missing asset has no _size column, so its index is -1.
        assertEquals(-1, resolver.query(uri, null, null, null, null).getColumnIndex("_size"));
    }
}
