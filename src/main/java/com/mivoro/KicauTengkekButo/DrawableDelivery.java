/*
 * Hands a freshly loaded drawable, captured at construction, to the request's listener when run;
 * if the listener is null at run time, the drawable is dropped.
 */
package com.mivoro.KicauTengkekButo;

import android.graphics.drawable.Drawable;

final class DrawableDelivery implements Runnable
{
	final DrawableLoader loader;
	final DrawableRequest item;
	final Drawable drawable;

	DrawableDelivery(DrawableLoader drawableloader, DrawableRequest request, Drawable drawable)
	{
		loader = drawableloader;
		item = request;
		this.drawable = drawable;
	}

	@Override
	public final void run()
	{
		if (item.listener != null)
		{
			item.listener.onDrawableLoaded(drawable);
		}
	}
}
