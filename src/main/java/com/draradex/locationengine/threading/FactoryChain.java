/*
 * Holds an ordered list of factories and asks each in turn. The constructor's default factory
 * starts the list, and addFirst puts each new factory in front, so the most recently added one is
 * tried first and the default is tried last.
 */
package com.draradex.locationengine.threading;

import com.draradex.locationengine.core.ComponentAccessor;

import java.util.ArrayList;
import java.util.List;

public final class FactoryChain<T extends Scheduler> implements Factory<T>
{
	final List<Factory<T>> factories = new ArrayList<Factory<T>>();

	public FactoryChain(Factory<T> defaultFactory)
	{
		factories.add(defaultFactory);
	}

	// the first factory that returns a scheduler wins
	@Override
	public final T create(ComponentAccessor context, String name)
	{
		final List<Factory<T>> factories = this.factories;
		if (factories != null)
		{
			final int size = factories.size();
			for (int i = 0; i < size; i++)
			{
				T ret = factories.get(i).create(context, name);
				if (ret != null)
					return ret;
			}
		}
		// Reached when every factory returns null, so callers can receive a null scheduler.
		return null;
	}

	public final void addFirst(Factory<T> factory)
	{
		final List<Factory<T>> factories = this.factories;
		if (factories != null)
			factories.add(0, factory);
	}
}
