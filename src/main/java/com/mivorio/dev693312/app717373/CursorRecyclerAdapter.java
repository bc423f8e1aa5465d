/*
 * Binds RecyclerView rows from a cursor. getItemCount follows the cursor's count, and each bind
 * moves the cursor to the row before handing it to the subclass.
 */
package com.mivorio.dev693312.app717373;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter over the rows of a cursor.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private Cursor cursor;

    protected abstract void onBindViewHolder(VH holder, Cursor cursor);

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * The old cursor stays open, and its owner must close it.
     */
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null cursor shows as an empty list, so binding never runs without a cursor.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // When the move fails, the holder is left as it was bound before.
        if (cursor.moveToPosition(position)) {
            onBindViewHolder(holder, cursor);
        }
    }
}
