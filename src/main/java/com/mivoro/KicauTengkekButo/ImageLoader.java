package com.mivoro.KicauTengkekButo;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Shows a drawable resource, such as a screen's background image, in an image view.
 */
final class ImageLoader
{
	private ImageLoader()
	{
	}

	static void loadImage(ImageView imageView, Resources resources, int drawableId)
	{
		// drawableId must name a drawable resource, or Resources throws NotFoundException.
		imageView.setImageDrawable(resources.getDrawable(drawableId));
	}
}
