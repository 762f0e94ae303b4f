package com.mivoro.KicauTengkekButo;

/**
 * How a playlist built from resources is expanded.
 */
public enum ExpandMode
{
	/**
	 * The only mode; PlaylistBuilder.setExpandMode ignores its argument.
	 */
	AUTOMATIC
}
