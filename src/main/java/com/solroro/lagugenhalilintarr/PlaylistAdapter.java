/*
 * Binds a Playlist to RecyclerView rows and passes row taps and long presses, by adapter position,
 * to the two listener interfaces. The playlist field is read on every bind, so callers replace it
 * through setPlaylist, which triggers a full rebind. The current index and playerState are also
 * read from the playlist at bind time, so a change to either shows only after the rows are
 * rebound. State labels come from a string array loaded once in the constructor.
 */
package com.solroro.lagugenhalilintarr;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track: title, description and, on the current track, the player's state. A tap
 * plays the track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClicked(int trackIndex);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    // Indexed by AudioService.State
    private final String[] stateNames;
    Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                           Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        // Loaded once. Its order must follow the state enum's ordinals, since onBindViewHolder
        // indexes it by ordinal(). An array shorter than the enum throws
        // ArrayIndexOutOfBoundsException on bind.
        this.stateNames = context.getResources().getStringArray(R.array.audio_player_states);
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as empty, so no row is bound and onBindViewHolder never reads the
        // null field.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false);
        return new TrackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // A null or empty description removes the line entirely (GONE, not INVISIBLE), so the row
        // shrinks to the title alone.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ?
                View.VISIBLE : View.GONE);
        // Every row gets the state text, but only the current row shows it. Rows are reused, so
        // visibility has to be set again on every bind.
        holder.state.setText(stateNames[playlist.playerState.ordinal()]);
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_row_title);
            description = view.findViewById(R.id.track_row_description);
            state = view.findViewById(R.id.track_row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while an update is
            // pending, and that value is passed on unchanged; the same holds for the context menu
            // below.
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
