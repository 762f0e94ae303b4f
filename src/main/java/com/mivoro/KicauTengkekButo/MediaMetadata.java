package com.mivoro.KicauTengkekButo;

/**
 * The tags read from a bundled or device track: title, artist, album, year, duration and genre.
 * Missing tags are empty strings, never null.
 */
final class MediaMetadata
{

	/**
	 * Built through the constructor, so its fields are empty strings as well.
	 */
	private static final MediaMetadata EMPTY = new MediaMetadata(null, null, null, null, null, null);

	private final String title;
	private final String artist;
	private final String album;
	private final String year;
	private final String duration;
	private final String genre;

	MediaMetadata(String title, String artist, String album, String year, String duration, String genre)
	{
		// Getters therefore never return null, and their values can be shown directly.
		this.title = orEmpty(title);
		this.artist = orEmpty(artist);
		this.album = orEmpty(album);
		this.year = orEmpty(year);
		this.duration = orEmpty(duration);
		this.genre = orEmpty(genre);
	}

	/**
	 * The metadata of a track whose tags could not be read; always the same instance.
	 */
	static MediaMetadata empty()
	{
		return EMPTY;
	}

	private static String orEmpty(String value)
	{
		return value == null ? "" : value;
	}

	String getArtist()
	{
		return artist;
	}

	String getAlbum()
	{
		return album;
	}

	String getYear()
	{
		return year;
	}
}
