/*
 * A component that attaches to a LocationEngine and can be switched on or off through setActive.
 */
package com.draradex.locationengine.tracking;

import com.draradex.locationengine.core.Attachable;

public interface EngineCallback extends Attachable<LocationEngine> {
    public abstract void setActive(boolean active);
}
