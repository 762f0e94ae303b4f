/*
 * Mutable record for one entry of its owning TrackCatalog: title, artist, album and genre start as
 * empty strings, and items starts as an empty list.
 */
package com.mivoro.KicauTengkekButo;

import java.util.ArrayList;
import java.util.List;

final class TrackInfo
{
	final TrackCatalog owner;
	String artist;
	String album;
	String genre;
	List items;
	String title;

	private TrackInfo(TrackCatalog catalog)
	{
		owner = catalog;
		title = "";
		artist = "";
		album = "";
		genre = "";
		items = new ArrayList();
	}

	TrackInfo(TrackCatalog catalog, byte ignored)
	{
		this(catalog);
	}
}
