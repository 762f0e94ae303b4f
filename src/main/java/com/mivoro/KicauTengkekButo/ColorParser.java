package com.mivoro.KicauTengkekButo;

import android.graphics.Color;

/**
 * Parses a colour string such as "#bebebe"; an invalid one throws IllegalArgumentException.
 */
final class ColorParser
{
	private ColorParser()
	{
	}

	static int parseColor(String color)
	{
		// Takes "#RRGGBB", "#AARRGGBB" or one of the colour names Color knows.
		return Color.parseColor(color);
	}
}
