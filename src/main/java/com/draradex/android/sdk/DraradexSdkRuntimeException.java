package com.draradex.android.sdk;

/**
 * Unchecked error of the Draradex SDK. The code tells its kind: 401 for credentials that are
 * refused, 500 for an instance that was shut down or a failure inside the SDK.
 */
public class DraradexSdkRuntimeException extends RuntimeException {
    /**
     * 401 or 500, as the class comment gives; callers use the code to tell refused credentials
     * from any other failure.
     */
    public final int code;

    public DraradexSdkRuntimeException(final int code, final String message) {
        super(message);
        this.code = code;
    }

    /**
     * Always throws: an SDK exception as it is, any other exception wrapped with code 500.
     */
    public static void throwDraradexSdkRuntimeException(final Exception e) {
        if (e instanceof DraradexSdkRuntimeException) {
            throw (DraradexSdkRuntimeException) e;
        }
        // For a non-null exception, String.valueOf gives its toString, the class name and message,
        // so the message is never empty even when the cause has none.
        final DraradexSdkRuntimeException exception = new DraradexSdkRuntimeException(500, String.valueOf(e));
        // The original failure stays reachable as the cause, with its stack.
        exception.initCause(e);
        throw exception;
    }
}
