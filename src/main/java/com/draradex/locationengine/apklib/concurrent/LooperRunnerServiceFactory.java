/*
 * Builds a LooperRunnerService for each requested name, bound to the looper of whichever thread
 * calls create, because the three-argument constructor takes Looper.myLooper().
 */
package com.draradex.locationengine.apklib.concurrent;

import android.content.Context;

import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.threading.Factory;
import com.draradex.locationengine.threading.Scheduler;

public final class LooperRunnerServiceFactory implements Factory<Scheduler>
{
	final Context context;

	public LooperRunnerServiceFactory(final Context context)
	{
		this.context = context;
	}

	@Override
	public final Scheduler create(final ComponentAccessor componentAccessor, final String serviceName)
	{
		Scheduler service = null;

		final Context context = this.context;

		// With no context stored, create returns null and no runner is built.
		if(context != null)
		{
			service = new LooperRunnerService(componentAccessor, context, serviceName);
		}

		return service;
	}
}
