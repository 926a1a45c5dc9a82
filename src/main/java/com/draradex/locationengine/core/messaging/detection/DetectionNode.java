package com.draradex.locationengine.core.messaging.detection;

import com.draradex.locationengine.core.ComponentHolder;
import com.draradex.locationengine.messaging.MessageNode;

/**
 * A detector that a node arms by sending it TRUE under a tag and disarms with FALSE. While armed
 * it listens to its source and hands what it finds to that node under that tag; arming it again
 * changes nothing.
 */
abstract class DetectionNode extends MessageNode<ComponentHolder> {

    DetectionNode(ComponentHolder holder) {
        super(holder);
    }

    /**
     * Starts listening to the source; parentTag names what was asked for.
     */
    abstract void start();

    abstract void stop();

    @Override
    protected final void onDirect(MessageNode<?> sender, String tag, Object armed) {
        // Only TRUE arms; a FALSE or any other value sent directly is ignored.
        if (Boolean.TRUE.equals(armed)) {
            attach(sender, tag);
            start();
        }
    }

    @Override
    protected final void onForwarded(MessageNode<?> parent, String tag, Object armed) {
        // Only FALSE disarms; stop runs while still attached, before the tag is cleared.
        if (Boolean.FALSE.equals(armed)) {
            stop();
            attach(null, null);
        }
    }

    @Override
    protected final void onReset() {
        // A reset stops the source but leaves the node attached.
        stop();
    }
}
