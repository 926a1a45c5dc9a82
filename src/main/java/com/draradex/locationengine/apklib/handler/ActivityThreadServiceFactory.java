/*
 * Gives two named services their own background thread. For each of the two names it starts a new
 * HandlerThread and wraps that thread's looper in a LooperRunnerService; any other name, or a
 * missing context, gives null.
 */
package com.draradex.locationengine.apklib.handler;

import android.content.Context;
import android.os.HandlerThread;

import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.apklib.concurrent.LooperRunnerService;
import com.draradex.locationengine.threading.Factory;
import com.draradex.locationengine.threading.Scheduler;

public final class ActivityThreadServiceFactory implements Factory<Scheduler>
{
	final Context context;

	public ActivityThreadServiceFactory(final Context context)
	{
		this.context = context;
	}

	@Override
	public final Scheduler create(final ComponentAccessor componentAccessor, final String serviceName)
	{
		Scheduler service = null;

		final Context context = this.context;

		if(context != null)
		{
			if("ActivityRecognitionHandler".equals(serviceName))
			{
				// The thread name ends in the current time in milliseconds, so threads created by
				// separate calls usually get distinct names.
				final HandlerThread handlerThread = new HandlerThread("activityRecognitionHandlerThread" + System.currentTimeMillis());
				handlerThread.start();

				// getLooper waits until the started thread has prepared its looper, so start must
				// be called before it, as it is here.
				service = new LooperRunnerService(componentAccessor, context, handlerThread.getLooper(), serviceName);
			}
			else if("activityDataUpdateNowThreadPool".equals(serviceName))
			{
				final HandlerThread handlerThread = new HandlerThread("activityDataUpdateNowThreadPoolThread" + System.currentTimeMillis());
				handlerThread.start();

				service = new LooperRunnerService(componentAccessor, context, handlerThread.getLooper(), serviceName);
			}
		}

		return service;
	}
}
