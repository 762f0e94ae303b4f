package com.mivoro.KicauTengkekButo;

/**
 * A live stream's statistics as its server's statistics page gives them: status (0 = offline),
 * current, unique, peak and maximum listeners, bitrate and the song now playing.
 */
final class StreamMetadata
{

	/**
	 * Compared by identity: equals is not overridden, so a new all-zero StreamMetadata is not
	 * equal to this instance.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	private final int status;
	private final int currentListeners;
	private final int uniqueListeners;
	private final int peakListeners;
	private final int maxListeners;
	private final int bitrate;
	private final String songTitle;

	StreamMetadata(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String songTitle)
	{
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		// A null title is stored as "", so getSongTitle never returns null.
		this.songTitle = songTitle == null ? "" : songTitle;
	}

	/**
	 * No statistics; always the same instance, which the screens compare against.
	 */
	static StreamMetadata empty()
	{
		return EMPTY;
	}

	int getStatus()
	{
		return status;
	}

	int getCurrentListeners()
	{
		return currentListeners;
	}

	int getUniqueListeners()
	{
		return uniqueListeners;
	}

	int getPeakListeners()
	{
		return peakListeners;
	}

	int getMaxListeners()
	{
		return maxListeners;
	}

	int getBitrate()
	{
		return bitrate;
	}

	String getSongTitle()
	{
		return songTitle;
	}
}
