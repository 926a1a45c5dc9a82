/*
 * Serializable error record holding a message and, when built from a Throwable, that throwable
 * with its message copied in; toString is the only reader.
 */
package com.draradex.locationengine.model;

import java.io.Serializable;

public final class ErrorData implements Serializable {

    private String errorMessage;
    private Throwable throwable;

    public ErrorData(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public ErrorData(Throwable throwable) {
        this.errorMessage = throwable.getMessage();
        this.throwable = throwable;
    }

    @Override
    public final String toString() {
        return "ModelErrorData{" +
                "errorMessage='" + errorMessage + '\'' +
                ", throwable=" + throwable +
                '}';
    }
}
