/*
 * Binds each row from the playlist field: an adapter position is the track's index in the
 * playlist, and that same index goes to both listeners. A null playlist shows no rows. The player
 * state and cache marks are read on every bind, so a change shows only once the rows are rebound.
 */
package com.mivorio.dev693312.app717373;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The playlist's rows: each track's title, with the play state on the current one and a download
 * mark on those the player's cache map holds as downloaded (the screen redraws the rows when the
 * cache changes). A tap goes to the click listener, a long press opens the track's context menu
 * from the menu listener.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {
    public interface TrackClickListener {
        void onTrackSelected(int index);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    /**
     * Inner class, so its handlers reach the adapter's listeners directly.
     */
    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            state = view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while a row is being removed,
            // and that value is passed on as it is.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * Assigning this directly does not notify the view; setPlaylist does.
     */
    Playlist playlist;

    TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                     Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A missing or empty title shows the track's uri instead.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        boolean current = playlist.isCurrentIndex(position);
        // The selected state lets the row's background mark the current track.
        holder.itemView.setSelected(current);
        AudioService.State state = playlist.playerState;
        // Looked up on each bind; when it is null, no download marks are shown.
        AudioCacheMap cache = AudioCacheService.getCacheMap(AudioService.CACHE_FILE);
        // The current track's play state wins over the download mark; Preparing shows the play
        // icon too.
        if (current && (state == AudioService.State.Playing || state == AudioService.State.Preparing)) {
            holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else if (current && state == AudioService.State.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else if (cache != null && cache.isCached(item.uri)) {
            holder.state.setImageResource(R.drawable.ic_file_download_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else
            holder.state.setVisibility(View.INVISIBLE);
    }
}
