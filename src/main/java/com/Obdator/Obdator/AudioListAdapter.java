/*
 * Binds a Playlist to a RecyclerView. Each row inflates the layout id given at construction.
 * onBindViewHolder fills the title and description, and, only on the row at the playlist's current
 * index, the name of playlist.playerState. Rows report taps and context-menu requests by adapter
 * position, and setPlaylist swaps the data and redraws every row.
 */
package com.Obdator.Obdator;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in the screen's row layout: title, description, and the playback state
 * on the current track's row. A tap and a long press hand the track's index to the screen.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder>
{
	public interface ItemClickListener
	{
		void onItemClick( int trackIndex );
	}

	public interface ContextMenuListener
	{
		void onCreateTrackMenu( ContextMenu menu, int trackIndex );
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int layoutId;
	private Playlist playlist;

	public AudioListAdapter( final Context context, final ItemClickListener clickListener, final ContextMenuListener menuListener, final Playlist playlist, final int layoutId )
	{
		this.inflater = LayoutInflater.from( context );
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.layoutId = layoutId;
	}

	public void setPlaylist( final Playlist playlist )
	{
		this.playlist = playlist;
		// The whole list may differ, so every row is rebound; without this, old rows would keep
		// their old text.
		notifyDataSetChanged();
	}

	/**
	 * The track at a row, or null for an index outside the playlist.
	 */
	public AudioItem getItem( final int position )
	{
		return playlist != null ? playlist.getItem( position ) : null;
	}

	@Override
	public int getItemCount()
	{
		// With no playlist the list is empty, so onBindViewHolder is never reached with a null
		// playlist.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder( final ViewGroup parent, final int viewType )
	{
		return new ViewHolder( inflater.inflate( layoutId, parent, false ) );
	}

	@Override
	public void onBindViewHolder( final ViewHolder holder, final int position )
	{
		final AudioItem item = playlist.getItem( position );
		holder.title.setText( item.title );
		holder.description.setText( item.description );
		// Other rows are set to empty text explicitly, because a recycled holder may still show an
		// earlier state.
		holder.state.setText( playlist.isCurrentIndex( position ) ? playlist.playerState.name() : "" );
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final TextView state;

		ViewHolder( final View view )
		{
			super( view );
			// The row layout must contain views with ids title, description and state; a missing
			// one leaves its field null, and setText on it would throw during binding.
			title = ( TextView )view.findViewById( R.id.title );
			description = ( TextView )view.findViewById( R.id.description );
			state = ( TextView )view.findViewById( R.id.state );
			view.setOnClickListener( this );
			view.setOnCreateContextMenuListener( this );
		}

		@Override
		public void onClick( final View view )
		{
			// getAdapterPosition gives the row's position at tap time; during a pending layout
			// change it can be RecyclerView.NO_POSITION, which is passed on as is.
			clickListener.onItemClick( getAdapterPosition() );
		}

		@Override
		public void onCreateContextMenu( final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo )
		{
			// The screen builds the menu; the holder only supplies which track was pressed.
			menuListener.onCreateTrackMenu( menu, getAdapterPosition() );
		}
	}
}
