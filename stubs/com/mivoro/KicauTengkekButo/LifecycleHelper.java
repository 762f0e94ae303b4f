package com.mivoro.KicauTengkekButo;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad and analytics service that the screens hook into at each step of their
 * life (its banner would go into the screen's content layout). That service is not part of this
 * app and is not rebuilt: every hook here does nothing.
 */
final class LifecycleHelper
{
	private LifecycleHelper()
	{
	}

	static void init()
	{
	}

	static void register(Activity activity)
	{
	}

	static void onCreate(Activity activity, LinearLayout contentLayout)
	{
	}

	static void onStart(Activity activity)
	{
	}

	static void onRestart()
	{
	}

	static void onResume(Activity activity)
	{
	}

	static void onPause(Activity activity)
	{
	}

	static void onStop(Activity activity)
	{
	}

	static void onDestroy(Activity activity)
	{
	}

	static void onBackPressed(Activity activity)
	{
	}
}
