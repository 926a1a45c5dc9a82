/*
 * Runs int-coded messages with a payload on a thread pool looked up by name from the context,
 * calling the subclass's handleMessage on that pool's thread. Message wrappers are reused: the
 * queue named pending holds idle wrappers, not queued work; post takes one from it or makes a new
 * one, and each wrapper puts itself back after running. release frees the pool and the idle
 * wrappers, nulls both fields, and then calls onRelease.
 */
package com.draradex.locationengine.threading;

import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.core.Lifecycle;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class AbstractHandler implements Lifecycle
{
	ThreadPool threadPool;
	Queue<PendingMessage> pending = new ConcurrentLinkedQueue<PendingMessage>();

	static final class PendingMessage implements Lifecycle, Runnable
	{
		/**
		 * Null once released, which makes both run and recycle do nothing.
		 */
		AbstractHandler handler;
		int what = -1;
		Object payload;

		PendingMessage(AbstractHandler handler)
		{
			this.handler = handler;
		}

		// returns this message to the handler's pool for reuse
		private void recycle()
		{
			AbstractHandler handler = this.handler;
			// After the handler is released its queue is null, so a wrapper that finishes later is
			// simply dropped.
			Queue<PendingMessage> pending = handler != null? handler.pending : null;
			if (pending != null)
			{
				what = -1;
				payload = null;
				pending.add(this);
			}
		}

		@Override
		public final void release()
		{
			handler = null;
			payload = null;
		}

		@Override
		public final void run()
		{
			AbstractHandler handler = this.handler;
			if (handler != null)
				try
				{
					// Cleared in recycle, so a reused wrapper never carries over an old payload.
					handler.handleMessage(what, payload);
				}
				finally
				{
					// In finally, so the wrapper is returned for reuse even when handleMessage
					// throws.
					recycle();
				}
		}
	}

	public AbstractHandler(ComponentAccessor context, String name)
	{
		threadPool = context.getRunnerManager().getThreadPool(name);
	}

	@Override
	public final void release()
	{
		ThreadPool threadPool = this.threadPool;
		if (threadPool != null)
		{
			threadPool.release();
			this.threadPool = null;
		}

		Queue<PendingMessage> pending = this.pending;
		if (pending != null)
		{
			synchronized (pending)
			{
				Iterator<PendingMessage> it = pending.iterator();
				while (it.hasNext())
				{
					PendingMessage message = it.next();
					// Clears each idle wrapper's handler so it can no longer run or return itself.
					message.release();
					it.remove();
				}
			}
			this.pending = null;
		}

		onRelease();
	}

	protected abstract void onRelease();
	protected abstract void handleMessage(int what, Object payload);

	/**
	 * Does nothing after release; the message is also dropped when the pool's execute finds the
	 * pool paused or released.
	 */
	public final synchronized void post(int what, Object payload)
	{
		Queue<PendingMessage> pending = this.pending;
		ThreadPool threadPool = this.threadPool;
		if (pending != null && threadPool != null)
		{
			PendingMessage message = pending.poll();
			if (message == null)
				message = new PendingMessage(this);
			message.what = what;
			message.payload = payload;
			threadPool.execute(message);
		}
	}
}
