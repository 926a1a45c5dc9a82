/*
 * A ScheduledPool whose wrappers are NetworkRunnable, so pending tasks can also receive location
 * fixes.
 */
package com.draradex.locationengine.threading;

public final class NetworkPool extends ScheduledPool
{
	public NetworkPool(String name, TaskScheduler scheduler)
	{
		super(name, scheduler);
	}

	@Override
	protected final DurableRunnable newTask()
	{
		return new NetworkRunnable(this);
	}
}
