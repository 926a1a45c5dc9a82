/*
 * The answer to verifyOTP: a status and a message, with the user's record under the data key.
 */
package com.pelnoNex.model;

public class VerifyBeans {
    private String status;
    private String message;
    private UserDataBeans data;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public UserDataBeans getData() {
        return data;
    }
}
