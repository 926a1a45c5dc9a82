package com.draradex.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

public final class ExceptionLog {

    /**
     * A null throwable throws NullPointerException, since printStackTrace is called on it.
     */
    public static void logException(String tag, Throwable throwable) {
        // the stack trace is formatted but not written to the logger
        final StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        // tag names the java.util.logging logger, which getLogger creates if it does not exist
        // yet.
        Logger.getLogger(tag);
    }

}
