package com.mivorio.dev706653.app1030015;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, inflated from the section's row layout, which shows the item's title
 * (R.id.title) and description (R.id.description, if the layout has one). A tap on a row goes to
 * onItemClick, a long press opens the context menu that onCreateItemContextMenu fills; both get
 * the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface AudioItemListener {
        void onItemClick(int position);
    }

    public interface AudioItemContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = (TextView)row.findViewById(R.id.title);
            description = (TextView)row.findViewById(R.id.description);
        }
    }

    private final LayoutInflater inflater;
    private final AudioItemListener itemListener;
    private final AudioItemContextListener contextListener;
    private final int layoutRes;
    private Playlist playlist;

    public AudioListAdapter(Context context, AudioItemListener itemListener, AudioItemContextListener contextListener, Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The item at position, or null when there is none. */
    public Object getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(layoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // A view with this listener opens its context menu on a long press.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        if (holder.description != null) {
            holder.description.setText(item.description);
        }
    }
}
