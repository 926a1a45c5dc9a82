package com.draradex.locationengine.apklib.concurrent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.core.service.ServiceTracker;
import com.draradex.locationengine.threading.Scheduler;

/**
 * Runs each scheduled Runnable on the given looper's thread, keeping the tracker's enter/exit
 * count for this name balanced around each run or cancel.
 */
public final class LooperRunnerService implements Scheduler
{
	Context context;
	ServiceTracker tracker;
	LooperRunnerHandler handler;
	String name;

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
			// Entered before sending; the matching exit happens in handleMessage or in cancel.
			tracker.startTracking(name);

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
		context = null;
		name = null;

		final LooperRunnerHandler handler = this.handler;

		if(handler != null)
		{
			handler.removeCallbacksAndMessages(null);
			handler.owner = null;

			this.handler = null;
		}

		tracker = null;
	}

	@Override
	public final void cancel(final Object task)
	{
		final LooperRunnerHandler handler = this.handler;
		final ServiceTracker tracker = this.tracker;
		final String name = this.name;

		if(handler != null && tracker != null && name != null)
		{
			try
			{
				// Expects the Integer returned by schedule; any other object throws
				// ClassCastException, though the tracker is still exited.
				handler.removeMessages(((Integer)task).intValue());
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
