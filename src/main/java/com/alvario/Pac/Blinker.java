/*
 * Builds a runnable that posts itself again: each run does the work and reschedules after interval
 * milliseconds, and a run that finds running false neither works nor reschedules, which ends the
 * loop.
 */
package com.alvario.Pac;

import android.os.Handler;

/**
 * Runs a runnable every interval on the main thread while running is set. The owner starts it by
 * posting task and setting running, and stops it by removing task and clearing running.
 */
public class Blinker
{
	public final Handler handler = new Handler();
	public final int interval = 500;
	public boolean running;
	public final Runnable task;

	public Blinker(final Runnable runnable)
	{
		task = new Runnable()
		{
			@Override
			public void run()
			{
				if (running)
				{
					runnable.run();
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
