/*
 * Base class for providers whose lifecycle calls are turned into messages. Start, stop, shutdown
 * and custom codes are posted to a handler with its own thread pool, so onStart, onStop, onDestroy
 * and onMessage run on that pool instead of the caller's thread. attachTo must come first because
 * it creates the handler; until then every call is ignored. Registered StateCallbacks hear about
 * each start and stop. Unless keepAlive is set, stopping pauses the pool, and startWith or
 * shutdown resumes it before posting.
 */
package com.draradex.locationengine.threading;

import com.draradex.locationengine.core.Attachable;
import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.core.LifecycleBase;
import com.draradex.locationengine.math.QueueUtil;
import com.draradex.logging.ExceptionLog;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class ProviderBase<T extends ComponentAccessor> extends LifecycleBase implements Attachable<T>
{
	final static class HandlerImpl extends AbstractHandler
	{
		ProviderBase provider;

		HandlerImpl(ProviderBase provider, ComponentAccessor context)
		{
			// The pool name is the provider's class name followed by ":handler".
			super(context, provider.getClass().getName() + ":" + "handler");
			this.provider = provider;
		}

		@Override
		protected final void handleMessage(int what, Object payload)
		{
			ProviderBase provider = this.provider;
			if (provider != null)
				switch (what)
				{
					case MESSAGE_START:
					{
						// The payload is the params map given to startWith, or null from start.
						provider.onStart((Map<String, Object>)payload);
						provider.notifyListeners(true);
						break;
					}
					case MESSAGE_STOP:
					{
						// Skips the stop work when shutdown has already removed the handler.
						AbstractHandler handler = provider.handler;
						if (handler != null)
						{
							provider.onStop((Map<String, Object>)payload);
							provider.notifyListeners(false);
							// unless kept alive, pending work is dropped once stopped
							if (!provider.keepAlive)
							{
								ThreadPool threadPool = handler.threadPool;
								if (threadPool != null)
									threadPool.pause();
							}
						}
						break;
					}
					case MESSAGE_SHUTDOWN:
					{
						provider.onStop(null);
						provider.notifyListeners(false);

						// The running message was removed from the pool's active set before it
						// started, so releasing the pool here does not cancel it. Its later
						// recycling finds the pool's and handler's queues gone and does nothing.
						provider.name = null;
						HandlerImpl handler = provider.handler;
						if (handler != null)
						{
							handler.release();
							provider.handler = null;
						}

						Queue<ProviderBase.StateCallback> listeners = provider.listeners;
						if (listeners != null)
						{
							listeners.clear();
							provider.listeners = null;
						}

						// Runs last, after the handler and listeners are gone.
						provider.onDestroy();
						break;
					}
					default:
					{
						provider.onMessage(what, payload);
						break;
					}
				}
		}

		@Override
		protected final void onRelease()
		{
			provider = null;
		}
	}

	public interface StateCallback
	{
		void onStateChanged(boolean started);
	}

	/**
	 * These sit at the top of the int range so subclasses can use small codes, such as the 0 from
	 * postDefaultMessage, for onMessage; a code equal to one of these is handled here instead.
	 */
	protected static final int MESSAGE_START = Integer.MAX_VALUE - 1;
	protected static final int MESSAGE_STOP = Integer.MAX_VALUE - 2;
	protected static final int MESSAGE_SHUTDOWN = Integer.MAX_VALUE - 3;

	String name;
	HandlerImpl handler;
	protected Queue<StateCallback> listeners = new ConcurrentLinkedQueue<StateCallback>();
	/**
	 * When true, stop leaves the pool running and startWith does not resume it.
	 */
	boolean keepAlive;

	public ProviderBase(String name)
	{
		this(name, false);
	}

	public ProviderBase(String name, boolean keepAlive)
	{
		this.name = name;
		this.keepAlive = keepAlive;
	}

	protected void onMessage(int what, Object payload)
	{
	}

	protected void onAttach(T context)
	{
	}

	/**
	 * Locks the queue so it is not changed during notifyListeners; after shutdown the queue is
	 * null and the call is ignored.
	 */
	public final void addListener(StateCallback listener)
	{
		Queue<StateCallback> listeners = this.listeners;
		if (listeners != null)
			synchronized (listeners)
			{
				QueueUtil.addIfAbsent(listeners, listener);
			}
	}

	@Override
	public final void attachTo(T context)
	{
		handler = new HandlerImpl(this, context);
		onAttach(context);
	}

	protected final void postMessage(int what, Object payload)
	{
		HandlerImpl handler = this.handler;
		if (handler != null)
			handler.post(what, payload);
	}

	final void notifyListeners(boolean started)
	{
		Queue<StateCallback> listeners = this.listeners;
		if (listeners != null)
			synchronized (listeners)
			{
				// A listener that throws is logged under the provider name, and the remaining
				// listeners are still notified.
				for (StateCallback listener : listeners)
				{
					try
					{
						listener.onStateChanged(started);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						ExceptionLog.logException(name, e);
					}
				}
			}
	}
	
	@Override
	public final void startWith(Map<String, Object> params)
	{
		HandlerImpl handler = this.handler;
		if (handler != null)
		{
			// Only a provider without keepAlive is ever paused by stop, and the resume must come
			// before the post, because a paused pool drops new messages.
			if (!keepAlive)
			{
				ThreadPool threadPool = handler.threadPool;
				if (threadPool != null)
					threadPool.resume();
			}
			handler.post(MESSAGE_START, params);
		}
	}

	@Override
	public final void stopWith(Map<String, Object> params)
	{
		HandlerImpl handler = this.handler;
		if (handler != null)
			handler.post(MESSAGE_STOP, params);
	}

	@Override
	public final void shutdown()
	{
		HandlerImpl handler = this.handler;
		if (handler != null)
		{
			// A stopped provider's pool is paused and would drop the message, so it is resumed
			// first, as for a start.
			ThreadPool threadPool = handler.threadPool;
			if (threadPool != null)
				threadPool.resume();
			handler.post(MESSAGE_SHUTDOWN, null);
		}
	}

	@Override
	public final void start()
	{
		startWith(null);
	}

	/**
	 * Code 0 matches none of the lifecycle codes, so it goes to onMessage.
	 */
	public final void postDefaultMessage()
	{
		postMessage(0, null);
	}

	@Override
	public final void stop()
	{
		stopWith(null);
	}
}
