package com.mivoro.KicauTengkekButo;

import android.graphics.drawable.Drawable;

/**
 * A request for the drawable at one index of a DrawableProvider's array, and who gets it.
 */
final class DrawableRequest
{
	interface Listener
	{
		void onDrawableLoaded(Drawable drawable);
	}

	/**
	 * An index into the provider's array resource.
	 */
	final int index;
	/**
	 * Receives the drawable on the provider's handler.
	 */
	final Listener listener;

	DrawableRequest(int index, Listener listener)
	{
		this.index = index;
		this.listener = listener;
	}
}
