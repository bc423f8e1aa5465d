/*
 * Binds each cursor row to a row view with a title and an optional thumbnail. A tap on the row
 * goes to ItemClickListener and a tap on the share button to ShareListener. Before either call the
 * cursor is moved to the tapped row, so listeners read its columns directly.
 */
package com.mivorio.dev693312.app717373;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * The rows of the feed list: thumbnail, title and a share button.
 */
public class RssItemAdapter extends CursorRecyclerAdapter<RssItemAdapter.ItemViewHolder> {

    public interface ItemClickListener {
        void onItemClick(Cursor cursor, int position);
    }

    public interface ShareListener {
        void onShareItemClick(Cursor cursor, int position);
    }

    private final ItemClickListener clickListener;
    private final ShareListener shareListener;

    public RssItemAdapter(ItemClickListener clickListener, ShareListener shareListener) {
        this.clickListener = clickListener;
        this.shareListener = shareListener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_item_row, parent, false));
    }

    @Override
    protected void onBindViewHolder(ItemViewHolder holder, Cursor cursor) {
        // The cursor must include the title and thumb columns; getColumnIndexOrThrow throws
        // IllegalArgumentException otherwise.
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        String thumb = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
        if (thumb == null) {
            // Clearing cancels a load still pending for this recycled view, so an earlier row's
            // thumbnail cannot appear in a row without one.
            Glide.clear(holder.thumb);
            holder.thumb.setVisibility(View.GONE);
        } else {
            holder.thumb.setVisibility(View.VISIBLE);
            // Glide loads the image off the main thread and sets it on the view when it arrives.
            Glide.with(holder.thumb.getContext()).load(thumb).into(holder.thumb);
        }
    }

    public final class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final ImageView thumb;
        final View share;

        ItemViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            thumb = view.findViewById(R.id.thumb);
            share = view.findViewById(R.id.share);
            view.setOnClickListener(this);
            // Because the button has its own click listener, a tap on it reaches only the share
            // branch and not the row's click.
            share.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The listeners read the row under the cursor; a position of -1 (no row) they ignore
            int position = getAdapterPosition();
            // getAdapterPosition is read at click time, so it matches the rows currently bound.
            getCursor().moveToPosition(position);
            if (view == share) {
                shareListener.onShareItemClick(getCursor(), position);
            } else {
                clickListener.onItemClick(getCursor(), position);
            }
        }
    }
}
