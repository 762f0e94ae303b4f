package com.mivoro.KicauTengkekButo;

/**
 * Collects the tags of a track one by one, as MediaMetadataRetriever hands them out, and builds the
 * MediaMetadata. Unset or null tags become empty strings.
 */
final class MediaMetadataBuilder
{

	private String title;
	private String artist;
	private String album;
	private String year;
	private String duration;
	private String genre;

	/**
	 * Each setter overwrites the tag, so the last call wins.
	 */
	MediaMetadataBuilder title(String value)
	{
		title = value;
		return this;
	}

	MediaMetadataBuilder artist(String value)
	{
		artist = value;
		return this;
	}

	MediaMetadataBuilder album(String value)
	{
		album = value;
		return this;
	}

	MediaMetadataBuilder year(String value)
	{
		year = value;
		return this;
	}

	MediaMetadataBuilder duration(String value)
	{
		duration = value;
		return this;
	}

	MediaMetadataBuilder genre(String value)
	{
		genre = value;
		return this;
	}

	MediaMetadata build()
	{
		// Each call gives a new instance. The constructor turns nulls into empty strings.
		return new MediaMetadata(title, artist, album, year, duration, genre);
	}
}
