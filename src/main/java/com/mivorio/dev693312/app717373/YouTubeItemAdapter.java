/*
 * A CursorRecyclerAdapter over the items table. onBindViewHolder reads columns by name from the
 * current cursor row and stores the video id in the holder, where the click handler later uses it
 * to build the watch URL. Glide loads the thumbnail.
 */
package com.mivorio.dev693312.app717373;

import android.content.ActivityNotFoundException;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

/**
 * One row per video: thumbnail, title and description. A tap opens the video's watch page.
 */
public class YouTubeItemAdapter extends CursorRecyclerAdapter<YouTubeItemAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView thumb;
        final TextView title;
        final TextView description;
        /**
         * Set on every bind, so a recycled holder opens the video it currently shows.
         */
        String videoId;

        ViewHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            try {
                // A null video_id is concatenated as the text "null".
                WebsiteLauncher.open(view.getContext(), "https://www.youtube.com/watch?v=" + videoId);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(view.getContext(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_item, parent, false));
    }

    @Override
    protected void onBindViewHolder(ViewHolder holder, Cursor cursor) {
        // getColumnIndexOrThrow throws when a column is absent, so the cursor must include
        // video_id, title, description and thumb.
        holder.videoId = cursor.getString(cursor.getColumnIndexOrThrow("video_id"));
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        holder.description.setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
        // Glide ties each load to the image view, so a recycled row's earlier request gives way to
        // the new one.
        Glide.with(holder.thumb.getContext()).load(cursor.getString(cursor.getColumnIndexOrThrow("thumb"))).into(holder.thumb);
    }
}
