package com.mivorio.dev693312.app717373;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.mivorio.dev693312.app717373.YouTubeProviderMetaData.ChannelTableMetaData;
import com.mivorio.dev693312.app717373.YouTubeProviderMetaData.ItemTableMetaData;

/**
 * The YouTube channels and their videos, on SQLite. Inserts and the other changes go to the table
 * URIs; a row URI (table/_id) is queried for that row alone. Videos are listed newest first unless a
 * sort order is given.
 */
public class YouTubeProvider extends ContentProvider {
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(YouTubeProviderMetaData.AUTHORITY, ChannelTableMetaData.TABLE_NAME, 0);
        uriMatcher.addURI(YouTubeProviderMetaData.AUTHORITY, ChannelTableMetaData.TABLE_NAME + "/#", 1);
        uriMatcher.addURI(YouTubeProviderMetaData.AUTHORITY, ItemTableMetaData.TABLE_NAME, 2);
        uriMatcher.addURI(YouTubeProviderMetaData.AUTHORITY, ItemTableMetaData.TABLE_NAME + "/#", 3);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "youtube.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + ChannelTableMetaData.TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " title TEXT, link TEXT, last_update TEXT)");
                db.execSQL("CREATE TABLE " + ItemTableMetaData.TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " channel_id INTEGER, title TEXT, video_id TEXT, description TEXT, pubdate TEXT, thumb TEXT,"
                        + " last_update TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String getTable(Uri uri) {
        int match = uriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match < 2 ? ChannelTableMetaData.TABLE_NAME : ItemTableMetaData.TABLE_NAME;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = getTable(uri);
        if (uriMatcher.match(uri) % 2 == 1) {
            selection = "_id = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        if (sortOrder == null && table.equals(ItemTableMetaData.TABLE_NAME)) {
            // pubdate holds the feed's ISO 8601 dates, all in UTC, which sort as text in time order
            sortOrder = "pubdate DESC";
        }
        Cursor cursor = helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = getTable(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        // A channel is stored once per link: inserting it again returns the stored row
        if (table.equals(ChannelTableMetaData.TABLE_NAME)) {
            Cursor cursor = db.query(table, new String[]{"_id"}, "link = ?", new String[]{values.getAsString("link")}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    return ContentUris.withAppendedId(uri, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        long id = db.insert(table, null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
