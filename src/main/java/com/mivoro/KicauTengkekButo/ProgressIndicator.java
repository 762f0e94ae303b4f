package com.mivoro.KicauTengkekButo;

import android.os.Handler;

/**
 * Runs a task twice a second between start and stop; the screens use it to blink the current time
 * while paused.
 */
final class ProgressIndicator
{
	private static final long INTERVAL_MILLIS = 500L;

	/**
	 * Handler() binds to the creating thread's looper.
	 */
	private final Handler handler = new Handler();
	private final Runnable task;
	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			task.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	ProgressIndicator(Runnable task)
	{
		this.task = task;
	}

	void start()
	{
		// Removing first keeps repeated start calls from running two ticks.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	void stop()
	{
		handler.removeCallbacks(tick);
	}
}
