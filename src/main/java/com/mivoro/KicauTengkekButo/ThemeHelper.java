package com.mivoro.KicauTengkekButo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Sets up a screen's action bar from the app's theme and the screen's label, and handles the
 * options items that every screen shares (the about dialog).
 */
final class ThemeHelper
{
	// The about dialog's id in each screen's onCreateDialog.
	private static final int DIALOG_ABOUT = 0;

	private ThemeHelper()
	{
	}

	static int getThemeId(Context context)
	{
		// The manifest's application theme; 0 when it sets none.
		return context.getApplicationInfo().theme;
	}

	/**
	 * @return the theme that the manifest gives the activity, or null when it has none of its own.
	 */
	static Integer findTheme(Activity activity)
	{
		try
		{
			int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).theme;
			// A theme of 0 means the manifest gives the activity no theme of its own.
			return theme != 0 ? Integer.valueOf(theme) : null;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}

	static void setupActionBar(ActionBar actionBar, boolean useLogo, boolean homeAsUp)
	{
		actionBar.setDisplayUseLogoEnabled(useLogo);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	// The bar shows the screen's own label.
	static void applyTheme(Activity activity, ActionBar actionBar, int themeId)
	{
		actionBar.setTitle(activity.getTitle());
	}

	static void updateActionBar(ActionBar actionBar, int themeId)
	{
		// Null when the screen has no action bar.
		if (actionBar != null)
		{
			actionBar.setDisplayShowTitleEnabled(true);
		}
	}

	static String getAppName(Context context, int themeId)
	{
		return context.getString(R.string.app_name);
	}

	static boolean handleOptionsItem(Activity activity, MenuItem item)
	{
		if (item.getItemId() == R.id.about)
		{
			activity.showDialog(DIALOG_ABOUT);
			return true;
		}
		// False lets the screen handle its other items itself.
		return false;
	}
}
