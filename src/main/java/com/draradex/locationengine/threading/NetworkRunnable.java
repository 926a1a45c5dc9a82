/*
 * Adds to DurableRunnable a deliver path that forwards a location fix to the wrapped task. This
 * follows the same steps as run: remove itself from the pool's active set, forward only if it was
 * still registered, then return to the idle queue, with exceptions printed and logged.
 */
package com.draradex.locationengine.threading;

import com.draradex.locationengine.model.LocationFix;
import com.draradex.logging.ExceptionLog;

public final class NetworkRunnable extends DurableRunnable implements NetworkTask
{
	public NetworkRunnable(ThreadPool pool)
	{
		super(pool);
	}

	@Override
	public final void deliver(LocationFix value)
	{
		ThreadPool pool = this.pool;
		// The wrapped task must implement NetworkTask; the cast sits outside the try, so any other
		// task makes deliver throw.
		NetworkTask task = (NetworkTask)this.task;
		if (pool != null && task != null)
			try
			{
				// False means the wrapper was already cancelled or consumed, so the fix is not
				// forwarded.
				if (pool.unregister(this))
					try
					{
						task.deliver(value);
					}
					finally
					{
						pool.recycle(this);
					}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				ExceptionLog.logException("NetworkLocationDurableThreadPoolRunnable", ex);
			}
		else
		{
			if (pool != null)
				new StringBuilder("runnable=").append(hashCode()).append("|threadPool=").append(pool.name);
			else
				new StringBuilder("runnable=").append(hashCode()).append("|threadPool=null");
			if (task == null)
				new StringBuilder("runnable=").append(hashCode()).append("|command=null");
		}				
	}
}
