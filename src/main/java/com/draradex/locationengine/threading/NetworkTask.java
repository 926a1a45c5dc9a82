/*
 * A Runnable that can also be handed a location fix.
 */
package com.draradex.locationengine.threading;

import com.draradex.locationengine.model.LocationFix;

public interface NetworkTask extends Runnable
{
	public abstract void deliver(LocationFix value);
}
