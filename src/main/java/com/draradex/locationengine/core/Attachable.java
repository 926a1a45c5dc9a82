package com.draradex.locationengine.core;

/**
 * Represents an attachable entity.
 */
public interface Attachable<T extends ComponentAccessor> {
    /**
     * Gives the implementer the shared component accessor so it can reach other services.
     */
    void attachTo(T componentAccessor);
}
