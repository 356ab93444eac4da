/*
 * Binds the current Playlist to RecyclerView rows, one per track in index order, so an adapter
 * position equals a track index. Taps and long presses are forwarded to the listeners with that
 * position, and replacing the playlist redraws every row.
 */
package turtle.soca.onlinemusic.in;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track with its title and description. The current track's row is selected and
 * shows whether it plays or is paused. A tap plays a track, a long press opens its context menu.
 */
final class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    interface OnItemClickListener {
        void onItemClick(int trackIndex);
    }

    interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * May be null, which shows an empty list; onBindViewHolder assumes it is set whenever rows
     * exist.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;

    PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, since the new list may differ in any way.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist == null) ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Computed on each bind, so a change to the current track or player state shows only after
        // the affected rows are rebound or the data set is notified.
        boolean current = playlist.isCurrentTrack(position);

        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.itemView.setSelected(current);

        if (current && playlist.playerState == AudioService.PlayerState.Playing) {
            holder.status.setImageResource(R.drawable.ic_play);
            holder.status.setVisibility(View.VISIBLE);
        } else if (current && playlist.playerState == AudioService.PlayerState.Paused) {
            holder.status.setImageResource(R.drawable.ic_pause);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so titles line up across rows;
            // Stopped and any other state show no icon.
            holder.status.setVisibility(View.INVISIBLE);
        }
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView status;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            status = itemView.findViewById(R.id.status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is changing,
            // and it is passed on as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Follows the same position rule as taps; the listener fills the menu for that row.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
