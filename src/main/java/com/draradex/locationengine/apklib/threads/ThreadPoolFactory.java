/*
 * Builds schedulers by name: each of three recognised pool names gets its own newly started
 * HandlerThread whose looper backs a new LooperRunnerService, while any other name, or a null
 * context, yields null.
 */
package com.draradex.locationengine.apklib.threads;

import android.content.Context;
import android.os.HandlerThread;

import com.draradex.locationengine.apklib.concurrent.LooperRunnerService;
import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.threading.Factory;
import com.draradex.locationengine.threading.Scheduler;

public final class ThreadPoolFactory
	implements Factory<Scheduler>
{
	final Context context;

	public ThreadPoolFactory(final Context context)
	{
		this.context = context;
	}

	@Override
	public Scheduler create(final ComponentAccessor componentAccessor, final String name)
	{
		final Context context = this.context;
		if (context != null)
		{
			if ("DefaultGeomCacheServicePurgeThreadPool".equals(name))
			{
				// The current milliseconds are appended so threads from repeated calls get
				// differing names; start must come before getLooper, which returns null for a
				// thread that has not started.
				final HandlerThread handlerThread = new HandlerThread("DefaultGeomCacheServicePurgeThreadPoolThread" + System.currentTimeMillis());
				handlerThread.start();
				// No reference to the HandlerThread is kept here; only its looper is passed to the
				// service.
				return new LooperRunnerService(componentAccessor, context, handlerThread.getLooper(), name);
			}
			else if ("DefaultRouteCacheServicePurgeThreadPool".equals(name))
			{
				final HandlerThread handlerThread = new HandlerThread("DefaultRouteCacheServicePurgeThreadPoolThread" + System.currentTimeMillis());
				handlerThread.start();
				return new LooperRunnerService(componentAccessor, context, handlerThread.getLooper(), name);
			}
			else if ("trackerUpdateThreadPool".equals(name))
			{
				final HandlerThread handlerThread = new HandlerThread("trackerUpdateThreadPoolThread" + System.currentTimeMillis());
				handlerThread.start();
				return new LooperRunnerService(componentAccessor, context, handlerThread.getLooper(), name);
			}
		}
		return null;
	}
}
