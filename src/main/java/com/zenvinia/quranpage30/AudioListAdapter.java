/*
 * Binds a Playlist to RecyclerView rows through RowHolder. Each holder forwards taps to the
 * ItemClickListener, and on a long press it first lets the ContextMenuListener add its entries and
 * then adds the adapter's own. The row text depends on the playlist's current index and on its
 * playbackState, which AudioService keeps up to date. So after a change in either, the screen must
 * call setPlaylist or notify the adapter, or the rows stay stale.
 */
package com.zenvinia.quranpage30;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen's playlist as rows (title and description; the current track in bold, marked playing
 * or paused). A tap goes to the ItemClickListener; a long press opens the row's context menu, where
 * the ContextMenuListener adds the screen's entries and the adapter adds the playback and download
 * entries. Each entry has the action as group id and the row position as item id.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * This may be null: getItemCount then returns 0, so no row is bound. getItem, onBindViewHolder
     * and the menu code all assume it is set.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is rebound, because any position and the current-track marker may differ
        // in the new list.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = position == playlist.getCurrentIndex();
        String title = item.title;
        // Paused gets the paused marker, Preparing and Playing get the playing marker, and Stopped
        // gets none. Rows other than the current one always show the bare title.
        if (current && playlist.playbackState == AudioService.PlaybackState.Paused) {
            title = context.getString(R.string.audio_row_paused, title);
        } else if (current && playlist.playbackState != AudioService.PlaybackState.Stopped) {
            title = context.getString(R.string.audio_row_playing, title);
        }
        holder.title.setText(title);
        // The typeface is set both ways, because recycled holders keep the style of the row they
        // showed before.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    /** Download entries for cacheable tracks, play for every row, pause / stop / restart for the current track. */
    private void addPlaybackEntries(ContextMenu menu, int position) {
        // getAdapterPosition gives -1 (NO_POSITION) for a row that is no longer bound, and then no
        // entries are added.
        if (position < 0) return;
        if (playlist.getItem(position).isCacheable()) {
            // The group id names the action (11 to 19) and the item id carries the row position,
            // so the screen's menu handler reads both to act on the right track.
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        // Pause, stop and restart only make sense for the track in the player, so other rows get
        // only play.
        if (position == playlist.getCurrentIndex()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position may be -1 for a row being removed, and it is passed to the listener
            // unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The screen's entries go in first. With every order value 0, the menu keeps insertion
            // order, so they show above the playback entries.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            addPlaybackEntries(menu, getAdapterPosition());
        }
    }
}
