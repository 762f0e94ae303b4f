/*
 * Feeds a list view the tracks of the playlist it holds, which setPlaylist can swap; a null
 * playlist shows no rows.
 */
package com.mivoro.KicauTengkekButo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows each track of a playlist in one row of the screen's row layout: its title, and its
 * description below it. The current track's row is marked.
 */
public final class PlaylistAdapter extends BaseAdapter
{
	private final LayoutInflater inflater;
	private final int rowLayoutId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, Playlist playlist, int rowLayoutId)
	{
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Redraws the rows so the new tracks and the current mark appear.
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public Object getItem(int position)
	{
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position serves as the id, so ids stay stable only while the playlist is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row is reused as it is; both texts and the activated state are set below, so
		// nothing from its previous track remains.
		View row = convertView != null ? convertView : inflater.inflate(rowLayoutId, parent, false);
		AudioItem item = playlist.getItem(position);
		((TextView)row.findViewById(R.id.title_text)).setText(item.getTitle());
		((TextView)row.findViewById(R.id.custom_text)).setText(item.getDescription());
		// Only the row at the playlist's current index is activated; with no current track (-1),
		// none is.
		row.setActivated(playlist.isCurrentIndex(position));
		return row;
	}
}
