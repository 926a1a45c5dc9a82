/*
 * Wraps a Scheduler and gives each submitted command a reusable DurableRunnable. The wrapper is
 * tracked in active while pending and moves to idle after it runs. A pool can be paused: pausing
 * cancels every pending wrapper through the scheduler, and while paused obtainTask returns null,
 * so new commands are dropped rather than held. release cancels and releases all wrappers and the
 * scheduler and nulls the fields, after which every method does nothing.
 */
package com.draradex.locationengine.threading;

import com.draradex.locationengine.core.Lifecycle;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool implements Lifecycle
{
	// 0 = running, 1 = paused
	AtomicInteger pauseState = new AtomicInteger(0);
	/**
	 * Pending wrappers keyed by their hashCode; unregister removes them under the same key.
	 */
	Map<Integer, DurableRunnable> active = new ConcurrentHashMap<Integer, DurableRunnable>();
	/**
	 * Finished wrappers waiting for reuse.
	 */
	Queue<DurableRunnable> idle = new ConcurrentLinkedQueue<DurableRunnable>();
	Scheduler scheduler;
	String name;

	public ThreadPool(String name, Scheduler scheduler)
	{
		this.name = name;
		this.scheduler = scheduler;
	}

	@Override
	public final void release()
	{
		// A null name marks the pool as released, and ProviderRegistry then builds a new pool
		// under the same name.
		name = null;
		pauseState = null;
		Map<Integer, DurableRunnable> active = this.active;
		if (active != null)
		{
			Collection<DurableRunnable> values = active.values();
			synchronized (active)
			{
				for (Iterator<DurableRunnable> it = values.iterator(); it.hasNext();)
				{
					DurableRunnable runnable = it.next();
					// Only wrappers that reached the scheduler have a handle to cancel.
					Object handle = runnable.handle;
					if (handle != null)
					{
						Scheduler scheduler = this.scheduler;
						if (scheduler != null)
							scheduler.cancel(handle);
					}
					runnable.release();
					it.remove();
				}
			}
			this.active = null;
		}
		
		Queue<DurableRunnable> idle = this.idle;
		if (idle != null)
		{
			synchronized (idle)
			{
				Iterator<DurableRunnable> it = idle.iterator();
				while (it.hasNext())
				{
					DurableRunnable runnable = it.next();
					runnable.release();
					it.remove();
				}
			}
			this.idle = null;
		}
		
		Scheduler scheduler = this.scheduler;
		if (scheduler != null)
		{
			scheduler.release();
			this.scheduler = null;
		}
	}

	protected DurableRunnable newTask()
	{
		return new DurableRunnable(this);
	}

	protected final synchronized DurableRunnable obtainTask()
	{
		final AtomicInteger pauseState = this.pauseState;
		final Queue<DurableRunnable> idle = this.idle;
		final Map<Integer, DurableRunnable> active = this.active;
		final String name = this.name;
		// Hands out a wrapper only while the pool is unreleased and running (pauseState 0).
		if (pauseState != null && idle != null && active != null && name != null && pauseState.get() == 0)
		{
			DurableRunnable runnable = null;
			if (idle.peek() != null)
			{
				runnable = idle.remove();
				// A wrapper whose pool is null has been released and is discarded in favour of a
				// new one.
				if (runnable.pool == null)
					runnable = null;
			}
			if (runnable == null)
				runnable = newTask();
			// Registered before the caller schedules it, so the wrapper's run finds it in active.
			active.put(runnable.hashCode(), runnable);
			return runnable;
		}
		return null;
	}


	public final synchronized void execute(Runnable command)
	{
		Scheduler scheduler = this.scheduler; 
		if (scheduler != null)
		{
			DurableRunnable runnable = obtainTask();
			if (runnable != null)
			{
				runnable.task = command;
				runnable.handle = scheduler.schedule(runnable);
			}
		}
	}

	/**
	 * Only the first removal returns true, so a wrapper runs its task at most once per
	 * registration.
	 */
	final boolean unregister(DurableRunnable task)
	{
		Map<Integer, DurableRunnable> active = this.active;
		if (active != null)
			return active.remove(task.hashCode()) != null;
		else
			return false;
	}

	/**
	 * Each wrapper is released as well as cancelled, so if the scheduler still runs it, run finds
	 * its pool null and does nothing; cancelled wrappers are not returned to idle.
	 */
	public final void cancelActive()
	{
		Map<Integer, DurableRunnable> active = this.active;
		Scheduler scheduler = this.scheduler;
		if (active != null && scheduler != null)
		{
			Collection<DurableRunnable> items = active.values();
			synchronized (active)
			{
				for (Iterator<DurableRunnable> it = items.iterator(); it.hasNext();)
				{
					DurableRunnable runnable = it.next();
					Object handle = runnable.handle;
					if (handle != null)
						scheduler.cancel(handle);
					runnable.release();
					it.remove();
				}
			}
		}
	}

	/**
	 * Clears the task and handle so a reused wrapper starts empty; after release the idle queue is
	 * null and the wrapper is dropped.
	 */
	final void recycle(DurableRunnable runnable)
	{
		Queue<DurableRunnable> idle = this.idle;
		if (idle != null)
		{
			runnable.task = null;
			runnable.handle = null;
			idle.add(runnable);
		}
	}

	public final void resume()
	{
		AtomicInteger pauseState = this.pauseState;
		// Resuming does not bring back work cancelled by pause; it only lets new commands through.
		if (pauseState != null && pauseState.get() == 1)
			pauseState.set(0);
	}

	public final void pause()
	{
		AtomicInteger pauseState = this.pauseState;
		if (pauseState != null && pauseState.get() == 0)
		{
			pauseState.set(1);
			// Cancels only on the change from running to paused, so pausing twice does no extra
			// work.
			cancelActive();
		}
	}
}
