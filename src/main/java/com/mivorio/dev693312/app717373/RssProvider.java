package com.mivorio.dev693312.app717373;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * SQLite store behind RssContract. A path with an id names one row; items come newest first.
 */
public class RssProvider extends ContentProvider {
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] TABLES = {"feeds", "feeds", "items", "items"};

    static {
        MATCHER.addURI(RssContract.AUTHORITY, "feeds", 0);
        MATCHER.addURI(RssContract.AUTHORITY, "feeds/#", 1);
        MATCHER.addURI(RssContract.AUTHORITY, "items", 2);
        MATCHER.addURI(RssContract.AUTHORITY, "items/#", 3);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "rss.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE feeds (_id INTEGER PRIMARY KEY, title TEXT, link TEXT, last_update TEXT)");
                db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY, channel_id INTEGER, title TEXT, summary TEXT,"
                        + " description TEXT, content TEXT, link TEXT, media_link TEXT, pubdate TEXT, _data TEXT,"
                        + " thumb TEXT, last_update TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static String where(Uri uri, String selection) {
        return match(uri) % 2 == 1 ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        return match(uri) % 2 == 1
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()}) : selectionArgs;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(TABLES[match(uri)], projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder != null ? sortOrder : "_id DESC");
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * A feed whose link is already stored is not added again: its row's URI is returned.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = TABLES[match(uri)];
        if (table.equals("feeds")) {
            Cursor cursor = db.query(table, new String[]{"_id"}, "link = ?", new String[]{values.getAsString("link")},
                    null, null, null);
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
        int count = helper.getWritableDatabase().update(TABLES[match(uri)], values, where(uri, selection),
                whereArgs(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(TABLES[match(uri)], where(uri, selection),
                whereArgs(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
