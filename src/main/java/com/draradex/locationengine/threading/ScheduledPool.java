/*
 * A thread pool that can also run a command after a delay, using the same wrapper tracking as
 * execute, so delayed work can be cancelled or paused like other work.
 */
package com.draradex.locationengine.threading;

public class ScheduledPool extends ThreadPool
{
	public ScheduledPool(String name, DelayedScheduler scheduler)
	{
		super(name, scheduler);
	}

	public final synchronized void schedule(Runnable command, long delayMillis)
	{
		final DelayedScheduler scheduler = (DelayedScheduler)this.scheduler;
		if (scheduler != null)
		{
			// Null while the pool is paused or released, and the command is then dropped.
			DurableRunnable runnable = obtainTask();
			if (runnable != null)
			{
				runnable.task = command;
				// The handle is kept so cancelActive and release can withdraw the delayed run.
				runnable.handle = scheduler.schedule(runnable, delayMillis);
			}
		}
	}

	// cancels everything pending and schedules the command after one minute
	public final synchronized void replace(Runnable command)
	{
		// Cancels first so the new command is the only pending one.
		cancelActive();
		schedule(command, 60000l);
	}
}
