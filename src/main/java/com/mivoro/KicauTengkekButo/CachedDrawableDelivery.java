/*
 * Hands an already cached drawable to a request's listener, looking it up in the provider's cache
 * only when run, and skipping delivery if the listener or the entry is null.
 */
package com.mivoro.KicauTengkekButo;

import android.graphics.drawable.Drawable;

final class CachedDrawableDelivery implements Runnable
{
	final DrawableLoader loader;
	final DrawableRequest item;

	CachedDrawableDelivery(DrawableLoader drawableloader, DrawableRequest request)
	{
		loader = drawableloader;
		item = request;
	}

	@Override
	public final void run()
	{
		if (item.listener != null)
		{
			Drawable drawable = loader.loader.cache.get(item.index);
			if (drawable != null)
			{
				item.listener.onDrawableLoaded(drawable);
			}
		}
	}
}
