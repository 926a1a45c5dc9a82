package com.draradex.locationengine.apklib.concurrent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.core.service.ServiceTracker;
import com.draradex.locationengine.threading.Scheduler;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs each scheduled Runnable on the given looper's thread, keeping the tracker's enter/exit
 * count for this name balanced around each run, cancel or release.
 */
public final class LooperRunnerService implements Scheduler
{
	Context context;
	ServiceTracker tracker;
	LooperRunnerHandler handler;
	String name;
	// messages sent and not yet handled or removed, each entered in the tracker once
	final AtomicInteger queued = new AtomicInteger();

	public LooperRunnerService(final ComponentAccessor componentAccessor, final Context context, final Looper looper, final String name)
	{
		this.context = context;
		this.name = name;

		this.handler = new LooperRunnerHandler(this, looper);
		this.tracker = componentAccessor.getWakeLockDataService();
	}

	/**
	 * Uses the calling thread's looper, so this must be called on a thread that has one.
	 */
	public LooperRunnerService(final ComponentAccessor componentAccessor, final Context context, final String name)
	{
		this(componentAccessor, context, Looper.myLooper(), name);
	}

	@Override
	public final Object schedule(final Runnable runnable)
	{
		Object result = null;

		final ServiceTracker tracker = this.tracker;
		final String name = this.name;
		final LooperRunnerHandler handler = this.handler;

		// After release() the fields are null and scheduling becomes a no-op that returns null.
		if(tracker != null && name != null && handler != null)
		{
			// Entered before sending; the matching exit happens in handleMessage, cancel or release.
			tracker.startTracking(name);
			queued.incrementAndGet();

			final Message message = Message.obtain();
			// The message is keyed by the runnable's hash code, and that key is the handle
			// returned to the caller, so runnables with equal hash codes share a key.
			message.what = runnable.hashCode();
			message.obj = runnable;

			handler.sendMessage(message);

			result = message.what;
		}

		return result;
	}

	@Override
	public final void release()
	{
		final ServiceTracker tracker = this.tracker;
		final String name = this.name;

		context = null;
		this.name = null;

		final LooperRunnerHandler handler = this.handler;

		if(handler != null)
		{
			handler.removeCallbacksAndMessages(null);
			handler.owner = null;

			// the messages removed above leave the tracker as a cancel does
			for(int n = queued.getAndSet(0); tracker != null && n > 0; n--)
			{
				tracker.stopTracking(name);
			}

			this.handler = null;
		}

		this.tracker = null;
	}

	@Override
	public final void cancel(final Object task)
	{
		final LooperRunnerHandler handler = this.handler;
		final ServiceTracker tracker = this.tracker;
		final String name = this.name;

		// Expects the Integer returned by schedule; any other object throws ClassCastException. Only
		// a task still queued is exited: one that has run, or was cancelled, holds no entry.
		if(handler != null && tracker != null && name != null && handler.hasMessages(((Integer)task).intValue()))
		{
			try
			{
				handler.removeMessages(((Integer)task).intValue());
				queued.decrementAndGet();
			}
			finally
			{
				tracker.stopTracking(name);
			}
		}
	}

	/**
	 * Holds its owner in a field that release() clears, so messages already being delivered become
	 * no-ops.
	 */
	static final class LooperRunnerHandler extends Handler
	{
		LooperRunnerService owner;

		LooperRunnerHandler(final LooperRunnerService owner, final Looper looper)
		{
			super(looper);

			this.owner = owner;
		}

		@Override
		public final void handleMessage(final Message message)
		{
			final LooperRunnerService owner = this.owner;

			final ServiceTracker tracker = owner != null ? owner.tracker : null;
			final String name = owner != null ? owner.name : null;

			if(owner != null && tracker != null && name != null)
			{
				owner.queued.decrementAndGet();

				try
				{
					((Runnable)message.obj).run();
				}
				finally
				{
					tracker.stopTracking(name);
				}
			}
		}
	}
}
