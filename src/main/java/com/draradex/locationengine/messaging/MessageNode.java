package com.draradex.locationengine.messaging;

import com.draradex.locationengine.core.ComponentHolder;
import com.draradex.locationengine.core.Lifecycle;
import com.draradex.locationengine.threading.ThreadPool;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Generic messaging node for inter-node communication
 * <p/>
 * Messages carry a generic Object payload and are delivered
 * asynchronously on the node's own thread pool.
 */
public abstract class MessageNode<T extends ComponentHolder> implements Lifecycle {

    ThreadPool threadPool;
    T engine;
    protected MessageNode parent;
    protected String parentTag;
    /**
     * Finished Message objects are recycled through this pool to avoid allocating one per
     * message.
     */
    Queue<Message> messagePool = new ConcurrentLinkedQueue();

    public MessageNode(T componentHolder) {

        this.engine = componentHolder;
        // The constructor needs a non-null holder with components; every node gets its own pool
        // named after its class.
        this.threadPool = engine.components.runnerManager.getThreadPool(getClass().getName() + ":messageQueueThreadPool");
    }

    @Override
    public final void release() {

        // The order matters: threadPool and messagePool are cleared first so that enqueue() drops
        // new messages after release.
        engine = null;

        if (threadPool != null) {
            threadPool.release();
            threadPool = null;
        }

        if (messagePool != null) {
            // Each pooled message is released, which clears its owner and stops it from returning
            // to the pool.
            synchronized (messagePool) {
                Iterator<Message> iterator = messagePool.iterator();
                while (iterator.hasNext()) {
                    iterator.next().release();
                    iterator.remove();
                }
            }
            messagePool = null;
        }

        parent = null;
        parentTag = null;

        onReset();

    }

    /**
     * Set the edge parent
     *
     * @param parent node to set as parent
     */
    protected final void attach(MessageNode parent, String tag) {

        this.parent = parent;
        this.parentTag = tag;
    }

    protected void dispatch(MessageNode<?> src, String srcTag, Object msg) {

        // An attached node always reports its parent as the source, not the actual sender.
        if (parent != null) {

            onForwarded(parent, srcTag, msg);
        } else {

            onDirect(src, srcTag, msg);
        }
    }

    /**
     * Emit payload to the parent node
     */
    protected final void emit(Object msg) {

        post(parent, parentTag, msg);
    }

    protected abstract void onReset();

    /**
     * Handles a message while this node has no parent
     */
    protected abstract void onDirect(MessageNode<?> src, String tag, Object msg);

    /**
     * Handles a message while this node is attached to a parent; {@code src} is the parent
     */
    protected abstract void onForwarded(MessageNode<?> src, String tag, Object msg);

    /**
     * Queues a message from {@code src} for asynchronous dispatch on this node's thread pool
     */
    public final synchronized void enqueue(MessageNode src, String srcTag, Object msg) {

        Message message;
        Queue messagePool = this.messagePool;
        ThreadPool threadPool = this.threadPool;

        // Messages that arrive after release() are dropped without notice.
        if ((messagePool == null) || (threadPool == null)) {

            return;
        }

        if (messagePool.peek() != null) {

            message = (Message) messagePool.remove();
        } else {

            message = new Message(this);
        }

        // Here source holds the sender, and Message.run passes it to dispatch() as src.
        message.source = src;
        message.tag = srcTag;
        message.payload = msg;

        // The node's handlers run asynchronously, so the order of delivery depends on the thread
        // pool.
        threadPool.execute(message);
    }

    /**
     * post event to MessageNode
     */
    protected final void post(MessageNode downStream, String downStreamTag, Object payload) {

        // A node with no parent quietly discards anything it emits or notifies.
        if (downStream != null) {

            downStream.enqueue(this, downStreamTag, payload);
        }
    }

    /**
     * Send a null payload
     */
    protected final void notifyParent() {

        post(parent, parentTag, null);
    }

    /**
     * Runnable message.
     * <p/>
     * Encapsulates a message send request.
     */
    static final class Message implements Lifecycle, Runnable {

        Object payload;
        MessageNode source;
        String tag;
        MessageNode owner;

        Message(MessageNode owner) {

            this.owner = owner;
        }

        @Override
        public final void release() {

            owner = null;
            payload = null;
            source = null;
            tag = null;
        }

        @Override
        public final void run() {

            MessageNode owner = this.owner;
            MessageNode source = this.source;
            String tag = this.tag;

            // A message with a null tag is never dispatched and never returned to the pool.
            // Because notifyParent() sends a null payload, the payload itself is allowed to be
            // null.
            if ((owner != null) && (source != null) && (tag != null)) {

                owner.dispatch(source, tag, payload);

                /* release the source and payload, but don't clear the rest,
                 * keep it pristine for reuse */

                MessageNode currentOwner = this.owner;
                // The owner is read again because release() may have run during dispatch; in that
                // case the message is not pooled.
                Queue messagePool = (currentOwner != null) ? currentOwner.messagePool : null;

                if (messagePool != null) {

                    this.source = null;
                    this.tag = null;
                    this.payload = null;

                    messagePool.add(this);
                }
            }
        }
    }
}
