/*
 * The answer to the signal call; WebRequest only logs its status.
 */
package com.pelnoNex.model;

public class SignalBeans {
    private String status;

    public String getStatus() {
        return status;
    }
}
