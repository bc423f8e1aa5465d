/*
 * Feeds a ViewPager from a cursor. The owner passes new data through swapCursor, and each page is
 * built by the subclass from the cursor after it is moved to that page's row.
 */
package com.mivorio.dev693312.app717373;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * A pager with one fragment for each row of a cursor.
 */
public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter {
    private Cursor cursor;

    public CursorPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    public abstract Fragment createFragment(Cursor cursor);

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * The old cursor is not closed here, so whoever swapped it out still owns it. Pages that
     * already exist keep their fragments, because getItemPosition is not overridden.
     */
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public Fragment getItem(int position) {
        // The shared cursor moves for every page, so createFragment must copy the row's values at
        // once and not keep the cursor.
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }
}
