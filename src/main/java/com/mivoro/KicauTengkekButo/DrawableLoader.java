/*
 * Works through the provider's pending requests. Each one is answered from the drawable cache, or
 * loaded from the provider's TypedArray and then cached, and the result is posted to the
 * provider's handler as a delivery runnable. run holds this loader's lock and keeps taking
 * requests from the front until the queue is empty.
 */
package com.mivoro.KicauTengkekButo;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class DrawableLoader implements Runnable
{
	final DrawableProvider loader;

	private DrawableLoader(DrawableProvider provider)
	{
		loader = provider;
	}

	@Override
	public final void run()
	{
		synchronized (this)
		{
			do
			{
				if (loader.pending.size() <= 0)
				{
					break;
				}
				DrawableRequest request = (DrawableRequest)loader.pending.remove(0);
				if (request != null)
				{
					if (loader.cache.contains(request.index) && loader.cache.get(request.index) != null)
					{
						loader.handler.post(new CachedDrawableDelivery(this, request));
						continue;
					}
					Context context = loader.contextRef != null ? (Context)loader.contextRef.get() : null;
					TypedArray typedarray = loader.drawablesRef != null ? (TypedArray)loader.drawablesRef.get() : null;
					// A missing TypedArray is rebuilt from the context's resources and then read
					// again.
					if (typedarray == null && context != null)
					{
						loader.loadDrawables(context.getResources());
						if (loader.drawablesRef != null)
						{
							typedarray = (TypedArray)loader.drawablesRef.get();
						}
					}
					// Requests with no context, no array, or an index outside the array's range
					// get no callback.
					if (context != null && typedarray != null && request != null && request.index >= 0 && request.index < 0xffffff && request.index < typedarray.length())
					{
						// A NotFoundException is swallowed, so that request is dropped without
						// delivery.
						try
						{
							Drawable drawable = typedarray.getDrawable(request.index);
							if (drawable != null)
							{
								loader.cache.put(request.index, drawable);
								loader.handler.post(new DrawableDelivery(this, request, drawable));
							}
						}
						catch (Resources.NotFoundException notfoundexception) { }
					}
				}
			} while (true);
		}
	}

	DrawableLoader(DrawableProvider provider, byte ignored)
	{
		this(provider);
	}
}
