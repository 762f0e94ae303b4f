/*
 * Turns a Playlist's id, name, playlist and repeat modes and tracks into a JSON object when it is
 * constructed, writes that object with a fresh timestamp to a private app file in save, reads such
 * a file back in load, and rebuilds a Playlist from it through PlaylistBuilder in toPlaylist. The
 * volatile state field follows each step: load and save set RUNNING and then FINISHED, and a JSON
 * error sets FAILED. toPlaylist returns a playlist only once state is FINISHED, so a load or save
 * must have completed first. The no-argument constructor leaves json null until load fills it.
 */
package com.mivoro.KicauTengkekButo;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist saved as a JSON file in the app's files folder, with the time it was saved. A playlist
 * manager saves one, or loads one and turns it back into a Playlist.
 */
final class PlaylistFile
{
	/**
	 * Package-visible and volatile, so a state such as CANCELLED written from another thread is
	 * seen here, and the checks at the end of load and save do not overwrite it with FINISHED.
	 */
	volatile TaskState state = TaskState.PENDING;
	/**
	 * Milliseconds since the epoch; save sets it from the clock and load reads it back from the
	 * file's timestamp key.
	 */
	long timestamp;
	/**
	 * Assigned only after every track has been added, so a JSONException while building leaves it
	 * null.
	 */
	private JSONObject json;

	PlaylistFile()
	{
	}

	/**
	 * Each track becomes an object of uri, title, description and the enum name of its type;
	 * toPlaylist parses those names back with valueOf.
	 */
	PlaylistFile(Playlist playlist)
	{
		try
		{
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.getTracks())
			{
				tracks.put(new JSONObject()
						.put("uri", item.getUri())
						.put("title", item.getTitle())
						.put("description", item.getDescription())
						.put("type", item.getTrackType().name()));
			}
			json = new JSONObject()
					.put("id", playlist.getId())
					.put("name", playlist.getName())
					.put("playlistMode", playlist.getPlaylistMode().name())
					.put("repeatMode", playlist.getRepeatMode().name())
					.put("tracks", tracks);
		}
		catch (JSONException e)
		{
			state = TaskState.FAILED;
		}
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

	boolean isFailed()
	{
		return state == TaskState.FAILED;
	}

	/**
	 * Reads the file; a missing one throws FileNotFoundException, and one that is not a saved
	 * playlist leaves this failed and throws IOException.
	 */
	void load(Context context, String filename) throws IOException
	{
		state = TaskState.RUNNING;
		InputStream in = context.openFileInput(filename);
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// The whole file is gathered before parsing, because JSONObject needs the complete
			// text.
			for (int count = in.read(buffer); count != -1; count = in.read(buffer))
			{
				bytes.write(buffer, 0, count);
			}
			json = new JSONObject(bytes.toString("UTF-8"));
			// A valid JSON file with no timestamp key also throws JSONException here, so only
			// files written by save load.
			timestamp = json.getLong("timestamp");
			// Stays on another state, such as a cancel set while reading, instead of reporting
			// success.
			if (state == TaskState.RUNNING)
			{
				state = TaskState.FINISHED;
			}
		}
		catch (JSONException e)
		{
			state = TaskState.FAILED;
			// Wrapped so callers handle a bad file and a read error as one IOException type.
			throw new IOException(e);
		}
		finally
		{
			in.close();
		}
	}

	void save(Context context, String filename) throws IOException
	{
		state = TaskState.RUNNING;
		FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try
		{
			timestamp = System.currentTimeMillis();
			// The timestamp is put into the stored JSON object itself, so each save replaces the
			// key rather than adding a second one.
			out.write(json.put("timestamp", timestamp).toString().getBytes("UTF-8"));
			if (state == TaskState.RUNNING)
			{
				state = TaskState.FINISHED;
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * @return the loaded playlist, or null when nothing valid was loaded.
	 */
	Playlist toPlaylist(Context context)
	{
		// Pending, running, cancelled and failed files all give null, as does one built with no
		// playlist and never loaded.
		if ((json == null) || (state != TaskState.FINISHED))
		{
			return null;
		}
		try
		{
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < tracks.length(); i++)
			{
				JSONObject track = tracks.getJSONObject(i);
				items.add(new AudioItem(track.getString("uri"), track.getString("title"),
						track.getString("description"), PlayerType.valueOf(track.getString("type"))));
			}
			// The saved id goes back in as the owner, and the mode names are parsed with valueOf
			// to match the name() calls that wrote them.
			return new PlaylistBuilder(context).setName(json.getString("name")).setOwner(json.getString("id")).withTracks(items)
					.setPlaylistMode(PlaylistMode.valueOf(json.getString("playlistMode")))
					.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode"))).build();
		}
		catch (JSONException e)
		{
			// A missing key or a value of the wrong type gives null, the same result as nothing
			// loaded.
			return null;
		}
	}
}
