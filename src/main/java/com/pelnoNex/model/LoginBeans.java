/*
 * Gson fills this answer to userLogin from the same-named JSON keys.
 */
package com.pelnoNex.model;

public class LoginBeans {
    private String status;
    private String otp;

    public String getStatus() {
        return status;
    }

    public String getOtp() {
        return otp;
    }
}
