/*
 * Serves files bundled in the app's assets through a content provider, where a URI path minus its
 * leading slash names the asset. onCreate captures the AssetManager, which the two asset-open
 * methods and query then share. Opening returns the asset's descriptor or throws
 * FileNotFoundException with a localized message. Query returns one metadata row with a fixed JPEG
 * type. Insert, update, delete and openFile change nothing.
 */
package com.mivorio.dev693312.app717373;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

    private AssetManager assetManager;

    @Override
    public boolean onCreate() {
        // The open methods and query all read assetManager, so they rely on onCreate having run
        // first.
        assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        String fileName = TextUtils.isEmpty(uri.getPath()) ? null : uri.getPath().substring(1);
        if(fileName == null)
            throw new FileNotFoundException(buildOpenErrorMessage(uri));
        try
        {
            // An IOException from openFd, for example for a missing asset, is rethrown below as
            // FileNotFoundException.
            return assetManager.openFd(fileName);
        } catch (IOException e)
        {
            throw new FileNotFoundException(buildOpenErrorMessage(uri));
        }
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Maps the path to an asset the same way as openTypedAssetFile and never consults mode.
        String fileName = TextUtils.isEmpty(uri.getPath()) ? null : uri.getPath().substring(1);
        if(fileName == null)
            throw new FileNotFoundException(buildOpenErrorMessage(uri));
        try
        {
            return assetManager.openFd(fileName);
        } catch (IOException e)
        {
            throw new FileNotFoundException(buildOpenErrorMessage(uri));
        }
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as JPEG, whatever the asset holds.
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // Zero means the size is unknown, so a missing asset, a failed open or an empty asset all
        // leave out the _size column.
        long fileSize = 0;
        String fileName = TextUtils.isEmpty(uri.getPath()) ? null : uri.getPath().substring(1);
        if(fileName != null)
        {
            try
            {
                AssetFileDescriptor fileDescriptor = assetManager.openFd(fileName);
                if (fileDescriptor != null)
                {
                    fileSize = fileDescriptor.getLength();
                    try
                    {
                        // The descriptor is opened only to read its length, so it is closed at
                        // once.
                        fileDescriptor.close();
                    } catch (IOException e)
                    {
                        // ignore
                    }
                }
            } catch (IOException e)
            {
                // ignore
            }
        }
        // The size column is only reported when the asset length is known
        String[] columnNames = (fileSize == 0)
                ? new String[]{ "_display_name", "mime_type", "_data" } 
                : new String[]{ "_display_name", "_size", "mime_type", "_data" };
        MatrixCursor cursor = new MatrixCursor(columnNames);
        // Values follow the column order. For example, a 2048-byte asset at /img/x.jpg gives
        // x.jpg, 2048, image/jpeg, x.jpg.
        cursor.addRow((fileSize == 0)
                ? new Object[]{ uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment() } 
                : new Object[]{ uri.getLastPathSegment(), fileSize, "image/jpeg", uri.getLastPathSegment() });
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private static String buildOpenErrorMessage(Uri uri){
        // Formats an app string resource with the URI as its argument, using the application
        // singleton as the Context.
        return MivorioApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

}
