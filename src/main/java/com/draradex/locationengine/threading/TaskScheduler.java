/*
 * Adapts delayed scheduling to network tasks: both schedule methods cast the task to NetworkTask
 * and pass it to scheduleTask.
 */
package com.draradex.locationengine.threading;

public abstract class TaskScheduler implements DelayedScheduler
{
	public abstract Object scheduleTask(NetworkTask task, long delayMillis);

	@Override
	public final Object schedule(Runnable task)
	{
		// Undelayed scheduling is a zero delay.
		return schedule(task, 0l);
	}

	@Override
	public final Object schedule(Runnable task, long delayMillis)
	{
		return scheduleTask((NetworkTask)task, delayMillis);
	}
}
