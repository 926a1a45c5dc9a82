/*
 * Turns a service name into an action string and builds a NetworkLocationRunnerService with it;
 * with a null context create returns null instead.
 */
package com.draradex.locationengine.apklib.concurrent;

import android.content.Context;

import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.threading.Factory;
import com.draradex.locationengine.threading.Scheduler;

public final class NetworkRunnerServiceFactory implements Factory
{
	final Context context;

	public NetworkRunnerServiceFactory(final Context context)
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
			// The name sits between a fixed prefix and a fixed suffix, so two different service
			// names yield two different action strings.
			final String actionName = "com.draradex.locationengine.apklib.concurrent.DefaultNetworkLocationRunnerServiceFactory.intent.action." + serviceName + "NetworkLocationRunnerService";

			service = new NetworkLocationRunnerService(componentAccessor, context, actionName);
		}

		return service;
	}
}
