/*
 * Binds a Playlist to RecyclerView rows; each row shows its item's title and description, and the
 * row at the current index is selected, tinted with R.color.current_row and set in bold. RowHolder
 * passes taps and long presses, with the row's adapter position, to the two listener interfaces,
 * so the screen decides what selecting a row or opening its menu does. The adapter reads the
 * playlist at each bind. After the current index changes, the caller must notify the adapter for
 * the marking to move.
 */
package com.alvario.Pac;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows. A tap selects a row, a long press opens its context menu, and the current
 * track's row is marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface PlaylistItemListener
	{
		void onPlaylistItemSelected(int position);
	}

	public interface PlaylistContextListener
	{
		void buildItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final PlaylistItemListener itemListener;
	private final PlaylistContextListener contextListener;
	Playlist playlist;

	public PlaylistAdapter(Context context, PlaylistItemListener itemListener, PlaylistContextListener contextListener, Playlist playlist)
	{
		this.context = context;
		this.itemListener = itemListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		// A null playlist shows no rows. onBindViewHolder relies on this, since it is only called
		// for positions below this count.
		return (playlist == null) ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setSelected(current);
		// Both branches set every property because rows are recycled: a row that was current must
		// lose its tint (0, transparent) and its bold when it shows another item.
		holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_row) : 0);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;

		RowHolder(View view)
		{
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
			description = (TextView) view.findViewById(R.id.row_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			// getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row's position is not
			// known, and the listener receives that value as it is.
			itemListener.onPlaylistItemSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextListener.buildItemContextMenu(menu, getAdapterPosition());
		}
	}
}
