/*
 * Runs a task and returns a handle that cancel accepts to withdraw it.
 */
package com.draradex.locationengine.threading;

import com.draradex.locationengine.core.Lifecycle;

public interface Scheduler extends Lifecycle
{
	Object schedule(Runnable task);
	void cancel(Object handle);
}
