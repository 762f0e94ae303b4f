/*
 * Computes once and then caches whether to use home-as-up: true unless the theme is "none" and
 * ThemeHelper.findTheme returns null; later arguments are ignored.
 */
package com.mivoro.KicauTengkekButo;

import android.app.Activity;

public final class HomeAsUpHelper
{
	private boolean resolved;
	private boolean useHomeAsUp;
	
	public final boolean shouldUseHomeAsUp(Activity callerActivity, String theme)
	{
		if ( !resolved )
		{
	
			useHomeAsUp = !"none".equals( theme ) ||
				(ThemeHelper.findTheme( callerActivity ) != null);

			resolved = true;
		}

		return useHomeAsUp;
	}
}
