package com.mivoro.KicauTengkekButo;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A named list of tracks with a current track, a playing order (sequential or shuffled) and a
 * repeat mode. The name is also the asset folder of its bundled tracks. A screen and the
 * AudioService may hold the same instance, or two instances of the same playlist.
 */
public final class Playlist
{
	private final String name;
	private final String owner;
	private final List<AudioItem> items;
	/**
	 * Playing order as indices into items. currentIndex is an index into items, not into order.
	 */
	private final List<Integer> order = new ArrayList<Integer>();
	/**
	 * -1 means no current track.
	 */
	private int currentIndex = -1;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlayerState playerState = PlayerState.Stopped;

	Playlist(String name, String owner, List<AudioItem> items)
	{
		this.name = name;
		this.owner = owner;
		// The list is kept as passed, not copied.
		this.items = items;
		for (int i = 0; i < items.size(); i++)
		{
			order.add(Integer.valueOf(i));
		}
	}

	/**
	 * A playlist with remote tracks is expanded by its playlist manager in the background and
	 * saved, rather than built from the resource arrays on each start.
	 */
	static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId)
	{
		for (String type : context.getResources().getStringArray(trackTypesResId))
		{
			// Locale.US keeps upper-casing independent of the device language. An unknown type
			// name throws IllegalArgumentException.
			PlayerType trackType = PlayerType.valueOf(type.toUpperCase(Locale.US));
			if ((trackType == PlayerType.URL) || trackType.isLiveStream())
			{
				return true;
			}
		}
		return false;
	}

	// The comparisons below need no preparation; kept for the screens that call it first.
	static void prepareComparison()
	{
	}

	String getName()
	{
		return name;
	}

	// The screen that built it.
	String getId()
	{
		return owner;
	}

	String getFolder()
	{
		return name;
	}

	List<AudioItem> getTracks()
	{
		return items;
	}

	int size()
	{
		return items.size();
	}

	boolean isValidIndex(int index)
	{
		return (index >= 0) && (index < items.size());
	}

	AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getUriAt(int index)
	{
		return isValidIndex(index) ? items.get(index).getUri() : null;
	}

	int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).isSame(item))
			{
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).getUri().equals(uri))
			{
				return i;
			}
		}
		return -1;
	}

	int getCurrentIndex()
	{
		return currentIndex;
	}

	void setCurrentIndex(int index)
	{
		// An out-of-range index clears the current track instead of throwing.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	boolean isCurrentIndex(int index)
	{
		// -1 is never current, even though currentIndex holds -1 when there is none.
		return (index != -1) && (index == currentIndex);
	}

	AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	PlayerState getPlayerState()
	{
		return playerState;
	}

	void setPlayerState(PlayerState state)
	{
		playerState = state;
	}

	PlaylistMode getPlaylistMode()
	{
		return playlistMode;
	}

	/**
	 * Going back to sequential restores the list's own order; shuffle() makes a new random one.
	 */
	void setPlaylistMode(PlaylistMode mode)
	{
		playlistMode = mode;
		if (mode == PlaylistMode.SEQUENTIAL)
		{
			// Sorting restores the order 0 to n-1.
			Collections.sort(order);
		}
	}

	RepeatMode getRepeatMode()
	{
		return repeatMode;
	}

	void setRepeatMode(RepeatMode mode)
	{
		repeatMode = mode;
	}

	void shuffle()
	{
		Collections.shuffle(order);
	}

	boolean hasSameOrder(Playlist other)
	{
		// Compares only the playing orders, not the tracks.
		return (other != null) && order.equals(other.order);
	}

	/**
	 * Moves to the track after the current one in playing order and returns whether there is one.
	 * When a track ends (AUTOMATIC), ONE_TRACK keeps it and the end of the list stops unless
	 * ALL_TRACKS is set; a MANUAL step always moves and wraps around.
	 */
	boolean next(AdvanceMode advanceMode)
	{
		if (items.isEmpty())
		{
			return false;
		}
		// Applies only when a track is current. With none, the first track in order is taken.
		if ((advanceMode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && (currentIndex != -1))
		{
			return true;
		}
		// With no current track, indexOf gives -1, so position 0, the first track in playing
		// order.
		int position = order.indexOf(Integer.valueOf(currentIndex)) + 1;
		if (position >= order.size())
		{
			if ((advanceMode == AdvanceMode.AUTOMATIC) && (repeatMode != RepeatMode.ALL_TRACKS))
			{
				return false;
			}
			position = 0;
		}
		currentIndex = order.get(position).intValue();
		return true;
	}

	/**
	 * Moves to the track before the current one in playing order, wrapping around to the last.
	 */
	boolean previous()
	{
		if (items.isEmpty())
		{
			return false;
		}
		// With no current track, -1 - 1 = -2, which wraps to the last track in order.
		int position = order.indexOf(Integer.valueOf(currentIndex)) - 1;
		if (position < 0)
		{
			position = order.size() - 1;
		}
		currentIndex = order.get(position).intValue();
		return true;
	}

	/**
	 * Whether the other instance is the same playlist, built by the same screen with the same
	 * name.
	 */
	boolean isSamePlaylist(Playlist other)
	{
		return (other != null) && name.equals(other.name) && owner.equals(other.owner);
	}

	boolean isIdentical(Object other)
	{
		return this == other;
	}

	/**
	 * Whether the other instance is another copy of this playlist, which the holder of this one
	 * should take over so that both share one instance.
	 */
	boolean matches(Playlist other)
	{
		return (other != this) && isSamePlaylist(other);
	}
}
