package com.mivoro.KicauTengkekButo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * One track of a playlist, as given by the playlist's resource arrays: its file or URI, title,
 * description and kind. Parcelable, so a screen can keep it across a restart and hand it to a
 * service.
 */
public final class AudioItem implements Parcelable
{
	/**
	 * Empty URI and texts with type ASSET, so isSame matches it only to another empty asset item.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", PlayerType.ASSET);

	private final String uri;
	private final String title;
	private final String description;
	private final PlayerType trackType;

	public AudioItem(String uri, String title, String description, PlayerType trackType)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/**
	 * The item that matches no track.
	 */
	static AudioItem empty()
	{
		return EMPTY;
	}

	static boolean isSame(AudioItem first, AudioItem second)
	{
		// False when either item is null.
		return (first != null) && first.isSame(second);
	}

	boolean isSame(AudioItem other)
	{
		// Identity is the URI and type only. Title and description do not count, so a retitled
		// track is still the same one.
		return (other != null) && uri.equals(other.uri) && (trackType == other.trackType);
	}

	String getUri()
	{
		return uri;
	}

	String getTitle()
	{
		return title;
	}

	String getDescription()
	{
		return description;
	}

	// The playlist resources carry no tags, so artist, album and year are empty.
	String getArtist()
	{
		return "";
	}

	String getAlbum()
	{
		return "";
	}

	String getYear()
	{
		return "";
	}

	PlayerType getTrackType()
	{
		return trackType;
	}

	boolean isAsset()
	{
		return trackType == PlayerType.ASSET;
	}

	boolean isRemote()
	{
		// STREAM counts as remote but not as downloadable; only URL is both.
		return (trackType == PlayerType.URL) || (trackType == PlayerType.STREAM);
	}

	boolean isDownloadable()
	{
		return trackType == PlayerType.URL;
	}

	File getLocalCopy()
	{
		// Takes the URI as a file path as it stands, with no lookup in the audio cache.
		return new File(uri);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// createFromParcel reads these four in this order.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates arguments left to right, so the reads follow writeToParcel's order.
			return new AudioItem(in.readString(), in.readString(), in.readString(), PlayerType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
