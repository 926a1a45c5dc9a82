/*
 * Wraps a command for a ThreadPool. When the scheduler runs it, it first removes itself from the
 * pool's active set, and only if it was still registered does the command run, after which it goes
 * back to the pool's idle queue for reuse. Exceptions from the command are printed and logged, not
 * thrown to the scheduler.
 */
package com.draradex.locationengine.threading;

import com.draradex.locationengine.core.Lifecycle;
import com.draradex.logging.ExceptionLog;

public class DurableRunnable implements Lifecycle, Runnable
{
	public ThreadPool pool;
	public Runnable task;
	/**
	 * Token the scheduler returned; the pool uses it to cancel the wrapper.
	 */
	Object handle;

	public DurableRunnable(ThreadPool pool)
	{
		this.pool = pool;
	}

	@Override
	public final void release()
	{
		pool = null;
		task = null;
		handle = null;
	}

	@Override
	public final void run()
	{
		ThreadPool pool = this.pool;
		Runnable task = this.task;
		if (pool != null && task != null)
			try
			{
				// False when cancelActive or release already removed this wrapper, so cancelled
				// work is skipped.
				if (pool.unregister(this))
					try
					{
						task.run();
					}
					finally
					{
						pool.recycle(this);
					}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				ExceptionLog.logException("DurableThreadPoolRunnable", ex);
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
