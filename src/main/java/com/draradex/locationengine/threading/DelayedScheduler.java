/*
 * Adds a way to schedule a task after a delay in milliseconds.
 */
package com.draradex.locationengine.threading;

public interface DelayedScheduler extends Scheduler
{
	Object schedule(Runnable task, long delayMillis);
}
