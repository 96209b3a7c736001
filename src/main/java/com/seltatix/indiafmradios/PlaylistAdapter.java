/*
 * Binds a Playlist to RecyclerView rows and turns each row's state into the actions its context
 * menu offers. Each bind asks two sources: the playlist's playerState, which applies only to the
 * current row, and the cache map the cache service holds for the shared cache file, looked up by
 * the item's uri. Tap and long-press handlers are set once per holder and read the holder's
 * adapter position when they fire, so they follow the row after it is rebound. With no playlist
 * the adapter has no rows.
 */
package com.seltatix.indiafmradios;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

/**
 * The rows of a station's playlist: each row shows the track's title (row_title) and its state
 * (row_status): the player's state on the current track, otherwise its offline cache state. A tap
 * goes to the ItemClickListener; a long press builds the row's context menu with the
 * ContextMenuListener, then adds the row actions the activity's onContextItemSelected decodes
 * (group ids 11 to 19, the item id being the row index).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /**
     * The cache file every station screen makes the cache service's current one.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Finds both text views once per inflated row, so binding does not search the view tree again.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            status = (TextView) row.findViewById(R.id.row_status);
        }
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * May be null, in which case no rows are shown; setPlaylist replaces it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new list may differ in both size and content.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being
                // removed, and that value is passed on unchanged.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // A position of -1 gives no item, so addRowActions adds nothing after the
                // listener's own entries.
                int position = holder.getAdapterPosition();

                contextMenuListener.onCreateItemContextMenu(menu, position);
                addRowActions(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        AudioService.PlaybackState state = getPlayerState(position);
        CacheItem.CacheState cacheState = getCacheState(item);
        String status = "";

        // The player's state wins over the cache state; an uncached item or the NONE state shows
        // an empty status.
        if (state != null)
            status = state.name();
        else if (cacheState != null && cacheState != CacheItem.CacheState.NONE)
            status = cacheState.name().charAt(0) + cacheState.name().substring(1).toLowerCase(Locale.ROOT);

        holder.title.setText((item != null) ? item.title : "");
        holder.status.setText(status);
        // Marks the current row while it is playing or paused, never while stopped.
        holder.itemView.setActivated(state != null);
    }

    /**
     * The player's state on the row when it is the playlist's current track and not stopped,
     * otherwise null.
     */
    private AudioService.PlaybackState getPlayerState(int position) {
        // Stopped counts as no state, so a stopped current track falls back to showing its cache
        // state.
        if (playlist == null || !playlist.isCurrentIndex(position)
                || playlist.playerState == null || playlist.playerState == AudioService.PlaybackState.Stopped)
            return null;

        return playlist.playerState;
    }

    private static CacheItem.CacheState getCacheState(AudioItem item) {
        // null when the cache service holds no map for this file; then no row shows a cache state.
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILENAME);

        if (item == null || cache == null || !cache.hasItem(item.uri))
            return null;

        return cache.getStatus(item.uri);
    }

    private void addRowActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        AudioService.PlaybackState state = getPlayerState(position);
        CacheItem.CacheState cacheState = getCacheState(item);
        boolean downloaded = cacheState == CacheItem.CacheState.DOWNLOADED;

        // Checked only after the lookups above, which already return null for a null item.
        if (item == null)
            return;

        // Play is offered when the row is not active or is paused; a downloaded track gets group
        // 15 instead of 14 so the activity can tell offline play apart.
        if (state == null || state == AudioService.PlaybackState.Paused)
            menu.add(downloaded ? 15 : 14, position, 0, downloaded ? R.string.row_play_offline : R.string.row_play);

        // Example: the current row playing and downloaded gets Pause (16), Stop (17) and Start
        // over (18), plus Delete download (19) if the item is downloadable.
        if (state != null) {
            if (state != AudioService.PlaybackState.Paused)
                menu.add(16, position, 0, R.string.row_pause);

            menu.add(17, position, 0, R.string.row_stop);
            menu.add(18, position, 0, R.string.row_start_over);
        }

        // At most one set of download actions: cancel while queued or downloading, delete once
        // downloaded, and for any other cache state, including none, download-and-play (11) and
        // download (12).
        if (item.isDownloadable()) {
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.row_cancel_download);
            } else if (downloaded) {
                menu.add(19, position, 0, R.string.row_delete_download);
            } else {
                menu.add(11, position, 0, R.string.row_download_and_play);
                menu.add(12, position, 0, R.string.row_download);
            }
        }
    }
}
