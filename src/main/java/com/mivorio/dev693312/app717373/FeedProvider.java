/*
 * Exposes two SQLite tables through one authority. UriMatcher codes 0 to 3 index tables: 0 and 1
 * are the channel table, 2 and 3 the item table, and odd codes carry a row id. where and whereArgs
 * add the id condition for odd codes, and every write notifies the request URI so cursors from
 * query refresh.
 */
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
 * SQLite store of a feed's channels (_id, title, link, last_update) and their items. A table path
 * names its rows, a path with an id one row; items come in the subclass's order unless one is given.
 */
public abstract class FeedProvider extends ContentProvider {
    /**
     * Codes are set in the constructor, so the order of addURI calls fixes which code means what.
     */
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final String[] tables;
    private final String databaseName;
    private final String itemOrder;
    private final String[] createStatements;
    private SQLiteOpenHelper helper;

    protected FeedProvider(String authority, String databaseName, String channelTable, String itemTable,
                           String itemOrder, String... createStatements) {
        matcher.addURI(authority, channelTable, 0);
        matcher.addURI(authority, channelTable + "/#", 1);
        matcher.addURI(authority, itemTable, 2);
        matcher.addURI(authority, itemTable + "/#", 3);
        // Indexed by match code, hence each table name appears twice.
        this.tables = new String[]{channelTable, channelTable, itemTable, itemTable};
        this.databaseName = databaseName;
        this.itemOrder = itemOrder;
        this.createStatements = createStatements;
    }

    @Override
    public boolean onCreate() {
        // Database version 1 with an empty onUpgrade: the create statements run only when the
        // database file is first made, so changing them leaves an existing database as it was.
        helper = new SQLiteOpenHelper(getContext(), databaseName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : createStatements) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * An unknown URI throws IllegalArgumentException instead of touching any table.
     */
    private int match(Uri uri) {
        int match = matcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private String where(Uri uri, String selection) {
        // Example: an item URI ending in /42 with selection "read = 0" becomes "(read = 0) AND
        // (_id = ?)".
        return match(uri) % 2 == 1 ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private String[] whereArgs(Uri uri, String[] selectionArgs) {
        // The id is added after the caller's arguments, matching the "_id = ?" placed last in
        // where.
        return match(uri) % 2 == 1
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()}) : selectionArgs;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A given sortOrder always wins. Without one, channel codes (below 2) use the database's
        // own order and item codes use itemOrder.
        Cursor cursor = helper.getReadableDatabase().query(tables[match(uri)], projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder != null || match(uri) < 2 ? sortOrder : itemOrder);
        // Cursors register for descendants, so a change to a row URI also reaches a cursor opened
        // on its table URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * A channel whose link is already stored is not added again: its row's URI is returned.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = tables[match(uri)];
        // Only channel inserts are checked for duplicates by link. A duplicate returns early,
        // before notifyChange, since nothing changed.
        if (table.equals(tables[0])) {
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
        int count = helper.getWritableDatabase().update(tables[match(uri)], values, where(uri, selection),
                whereArgs(uri, selectionArgs));
        // Notifies even when no row was changed.
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(tables[match(uri)], where(uri, selection),
                whereArgs(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
