/*
 * Gson fills both fields from the same-named keys of the getKillSignal answer.
 */
package com.pelnoNex.model;

public class KillSignalBeans {
    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
