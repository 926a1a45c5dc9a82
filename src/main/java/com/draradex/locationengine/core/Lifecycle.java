package com.draradex.locationengine.core;

/**
 * Represents an entity that can be torn down. Implementers override the one name their callers
 * use; each name falls through to the next, so shutdown, dispose, release and reset all reach it.
 */
public interface Lifecycle {
    default void shutdown() {
        dispose();
    }

    default void dispose() {
        release();
    }

    default void release() {
        reset();
    }

    /**
     * The end of the chain; an implementer that overrides none of the four names tears down
     * nothing.
     */
    default void reset() {
    }
}
