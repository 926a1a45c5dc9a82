package com.draradex.locationengine.core;

import com.draradex.locationengine.messaging.ProcessorNode;

/**
 * Represents an auxiliary service runner.
 */
public abstract class ServiceRunner<T extends ComponentHolder, V extends ProcessorNode<T>> implements Lifecycle {
    /**
     * Non-null only between a successful start and releaseRunner; isRunning reports exactly this.
     */
    V runner;
    public T owner;

    public abstract V createRunner(T owner);

    public ServiceRunner(T owner) {
        this.owner = owner;
    }

    public void onDispose() {
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public final void dispose() {
        // The owner is cleared first, so a later start finds no owner and creates no runner.
        this.owner = null;

        this.releaseRunner();

        this.onDispose();
    }

    public final synchronized void releaseRunner() {
        V runner = this.runner;

        if (runner != null) {
            runner.release();
            this.runner = null;
        }
    }

    /**
     * Determines whether the runner is running
     *
     * @return true if the runner is running; otherwise, false
     */
    public final boolean isRunning() {
        return runner != null;
    }

    /**
     * Creates a runner for the current owner and starts it.
     */
    public final synchronized void start() {
        T owner = this.owner;

        if (owner != null) {
            // A runner already started is released before its replacement is made. A null runner
            // from createRunner leaves the service not running.
            this.releaseRunner();

            V runner = this.createRunner(owner);

            if (runner != null) {
                runner.process();

                this.runner = runner;
            }
        }
    }
}
