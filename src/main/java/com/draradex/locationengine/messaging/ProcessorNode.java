/*
 * Hands location fixes from the messaging layer to the engine's registered callbacks:
 * notifyListeners passes a fix to each callback in the session handler's queue, one at a time
 * under that queue's lock. Both message hooks are final and empty, so messages dispatched to such
 * a node are dropped, and subclasses do their work in process(). A reset, which
 * MessageNode.release runs last, clears the tag and then calls the resetState hook.
 */
package com.draradex.locationengine.messaging;

import com.draradex.logging.ExceptionLog;
import com.draradex.locationengine.core.ComponentHolder;
import com.draradex.locationengine.core.LocationEventHandler;
import com.draradex.locationengine.model.LocationFix;

import java.util.Queue;

/**
 * Base class for processing nodes
 * <p/>
 * Delivers location fixes to the callbacks registered with the engine's location handler.
 */
public abstract class ProcessorNode<T extends ComponentHolder> extends MessageNode<T> {

    protected String tag;

    public ProcessorNode(T engine, String tag) {
        super(engine);
        this.tag = tag;
    }

    protected final void notifyListeners(LocationFix data) {

        // Reads engine once into a local, so the null check and the later use see the same
        // reference even if release clears the field.
        T engine = this.engine;
        LocationEventHandler locationHandler = (engine != null) ? engine.components.sessionHandler : null;

        if ((engine != null) && (locationHandler != null)) {

            Queue<LocationEventHandler.DataCallback> callbacks = locationHandler.callbacks;

            if (callbacks == null) {
                return;
            }

            synchronized (callbacks) {

                if (callbacks.peek() != null) {

                    for (LocationEventHandler.DataCallback callback : callbacks) {

                        // Each callback gets its own try, so one that throws is logged and the
                        // rest still receive the fix.
                        try {

                            callback.onData(
                                    callback,
                                    data
                            );
                        } catch (Exception e) {

                            e.printStackTrace();
                            ExceptionLog.logException("LocationEngine", e);
                        }
                    }
                }
            }
        }
    }

    protected final void setTag(String tag) {

        // Changes the tag only when one is already set and differs; while tag is null, as after
        // onReset, the call leaves it null.
        if ((this.tag != null) && !this.tag.equals(tag)) {

            this.tag = tag;
        }
    }

    @Override
    public final void onReset() {

        tag = null;
        resetState();
    }

    @Override
    public final void onDirect(MessageNode src, String srcTag, Object msg) {
    }

    /**
     * Processing hook implemented by subclasses.
     */
    public abstract void process();

    @Override
    public final void onForwarded(MessageNode src, String srcTag, Object msg) {
    }

    protected void resetState() {
    }
}
