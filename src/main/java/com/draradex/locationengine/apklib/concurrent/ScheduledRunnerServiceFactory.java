/*
 * Builds an AlarmScheduledRunnerService for each service name, or returns null when no context was
 * given.
 */
package com.draradex.locationengine.apklib.concurrent;

import android.content.Context;

import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.threading.Factory;
import com.draradex.locationengine.threading.Scheduler;

public final class ScheduledRunnerServiceFactory implements Factory
{
	final Context context;

	public ScheduledRunnerServiceFactory(final Context context)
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
			// This string is the action root: the alarm service appends suffixes such as
			// "_EXACT_ALARM" to it and uses their hash codes as request codes, so each service
			// name keeps its own alarms and receiver actions.
			final String actionName = "com.draradex.locationengine.apklib.concurrent.DefaultScheduledRunnerServiceFactory.intent.action." + serviceName + "ScheduledRunnerService";

			service = new AlarmScheduledRunnerService(componentAccessor, context, actionName);
		}

		return service;
	}
}
