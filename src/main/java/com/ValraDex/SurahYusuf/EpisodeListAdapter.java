/*
 * Binds the rows of a RecyclerView to a Playlist: each row gets its item's title and, when a
 * CacheManager is set, that item's status text looked up by URL. Taps and context-menu requests go
 * to the two listeners with the row's adapter position. Swapping the playlist or the cache manager
 * redraws every row.
 */
package com.ValraDex.SurahYusuf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The episode list: each row shows an episode's title and its cache or play status. A tap selects
 * the episode; a long press opens its context menu.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.EpisodeHolder> {

    public interface EpisodeClickListener extends TrackInfoCallbacks.EpisodeSelectListener {
    }

    public interface EpisodeStateListener extends TrackInfoCallbacks.ContextMenuListener {
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final EpisodeStateListener stateListener;
    private Playlist playlist;
    private CacheManager cacheManager;

    public EpisodeListAdapter(Context context, EpisodeClickListener clickListener, EpisodeStateListener stateListener, Playlist playlist, CacheManager cacheManager) {
        this.context = context;
        this.clickListener = clickListener;
        this.stateListener = stateListener;
        this.playlist = playlist;
        this.cacheManager = cacheManager;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Without a playlist there is no item; with one, an out-of-range position also gives null,
        // since Playlist.getItem checks the index.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows while no playlist is set, so rows are never bound without one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EpisodeHolder(LayoutInflater.from(context).inflate(R.layout.episode_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(EpisodeHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // Without a cache manager the status shows empty; the item's URL serves as the cache key.
        holder.status.setText(cacheManager != null ? cacheManager.getStatus(item.url).toDisplayText(context) : "");
    }

    final class EpisodeHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        EpisodeHolder(View view) {
            super(view);
            title = view.findViewById(R.id.episode_title);
            status = view.findViewById(R.id.episode_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current place in the data, which is
            // RecyclerView.NO_POSITION (-1) while a change is pending; the listener receives it
            // unchanged.
            clickListener.onEpisodeSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener fills the menu from the pressed row's position alone; the view and menu
            // info are not passed on.
            stateListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
