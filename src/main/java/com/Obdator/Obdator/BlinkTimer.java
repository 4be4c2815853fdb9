/*
 * A Handler loop: start posts tick one interval ahead, each tick runs the task and then posts
 * itself again, and stop removes the pending tick, so the task keeps repeating until stop is
 * called.
 */
package com.Obdator.Obdator;

import android.os.Handler;

/**
 * Runs a task every half second on the main thread between start and stop; the screens use it to
 * blink the current time while playback is paused.
 */
public class BlinkTimer
{
	private static final long INTERVAL_MILLIS = 500;

	/**
	 * Bound to the looper of the thread that constructs the timer, so every tick runs on that
	 * thread.
	 */
	private final Handler handler = new Handler();
	private final Runnable task;
	private final Runnable tick = new Runnable()
	{
		@Override
		public final void run()
		{
			task.run();
			handler.postDelayed( this, INTERVAL_MILLIS );
		}
	};

	public BlinkTimer( final Runnable task )
	{
		this.task = task;
	}

	/**
	 * Starting again restarts the ticks, so a timer never runs twice.
	 */
	public void start()
	{
		handler.removeCallbacks( tick );
		handler.postDelayed( tick, INTERVAL_MILLIS );
	}

	public void stop()
	{
		handler.removeCallbacks( tick );
	}
}
