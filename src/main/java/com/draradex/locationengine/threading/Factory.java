/*
 * Creates a scheduler for a context and pool name; a null result means the factory declines.
 */
package com.draradex.locationengine.threading;

import com.draradex.locationengine.core.ComponentAccessor;

public interface Factory<T extends Scheduler>
{
	T create(ComponentAccessor context, String name);
}
