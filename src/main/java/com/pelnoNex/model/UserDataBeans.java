/*
 * The user record that VerifyBeans carries as data in the verifyOTP answer. Gson fills each field
 * from its same-named key, and a key the server leaves out stays null.
 */
package com.pelnoNex.model;

public class UserDataBeans {
    private String fullname;
    private String ref;
    private String emailaddress;
    private String contractarea;
    private String office;
    private String lindex;

    public String getFullname() {
        return fullname;
    }

    public String getRef() {
        return ref;
    }

    public String getEmailaddress() {
        return emailaddress;
    }

    public String getContractarea() {
        return contractarea;
    }

    public String getOffice() {
        return office;
    }

    public String getLindex() {
        return lindex;
    }
}
