package com.mivoro.KicauTengkekButo;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds a Playlist from a screen's four resource arrays (track files, titles, descriptions and
 * types), with its name, owner, shuffle and repeat modes.
 */
public final class PlaylistBuilder
{
	private String name;
	private String owner = "";
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Volatile, so a cancel from another thread is seen by the loop in withResources and by build.
	 */
	private volatile TaskState state = TaskState.PENDING;

	/**
	 * The context is not used.
	 */
	public PlaylistBuilder(Context context)
	{
	}

	/**
	 * For a playlist manager that expands the given playlist from the resource arrays.
	 */
	PlaylistBuilder(String id, String name)
	{
		this.owner = id;
		this.name = name;
	}

	boolean isPending()
	{
		return state == TaskState.PENDING;
	}

	boolean isRunning()
	{
		return state == TaskState.RUNNING;
	}

	boolean isCancelled()
	{
		return state == TaskState.CANCELLED;
	}

	void cancel()
	{
		state = TaskState.CANCELLED;
	}

	PlaylistBuilder withTracks(List<AudioItem> existingTracks)
	{
		tracks.addAll(existingTracks);
		return this;
	}

	PlaylistBuilder setName(String name)
	{
		this.name = name;
		return this;
	}

	PlaylistBuilder setOwner(String owner)
	{
		this.owner = owner;
		return this;
	}

	// Automatic is the only expand mode, and the default.
	PlaylistBuilder setExpandMode(ExpandMode expandMode)
	{
		return this;
	}

	PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode)
	{
		this.playlistMode = playlistMode;
		return this;
	}

	PlaylistBuilder setRepeatMode(RepeatMode repeatMode)
	{
		this.repeatMode = repeatMode;
		return this;
	}

	PlaylistBuilder setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
	{
		Resources resources = context.getResources();
		return withResources(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
				resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
	}

	/**
	 * Adds one track per file; a missing title or description is left empty.
	 */
	PlaylistBuilder withResources(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
	{
		// Only PENDING moves to RUNNING; a cancelled builder stays cancelled.
		if (state == TaskState.PENDING)
		{
			state = TaskState.RUNNING;
		}
		// Cancellation is checked per track. The tracks already added stay, but build returns
		// null.
		for (int i = 0; (i < files.length) && !isCancelled(); i++)
		{
			String title = i < titles.length ? titles[i] : "";
			String description = i < descriptions.length ? descriptions[i] : "";
			// Unlike titles and descriptions, trackTypes must have an entry for every file. An
			// unknown type name throws IllegalArgumentException.
			PlayerType trackType = PlayerType.valueOf(trackTypes[i].toUpperCase(Locale.US));
			tracks.add(new AudioItem(files[i], title, description, trackType));
		}
		return this;
	}

	/**
	 * @return the playlist, or null without a name or when cancelled.
	 */
	Playlist build()
	{
		if ((name == null) || isCancelled())
		{
			return null;
		}
		state = TaskState.FINISHED;
		// Copied, so later additions to the builder do not change the built playlist.
		Playlist playlist = new Playlist(name, owner, new ArrayList<AudioItem>(tracks));
		// Set before shuffling; SEQUENTIAL sorts the order back.
		playlist.setPlaylistMode(playlistMode);
		if (playlistMode == PlaylistMode.SHUFFLE)
		{
			playlist.shuffle();
		}
		playlist.setRepeatMode(repeatMode);
		return playlist;
	}
}
