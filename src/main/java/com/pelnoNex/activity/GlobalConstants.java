package com.pelnoNex.activity;

public class GlobalConstants {

    public static final String MESSAGE_RECEIVED = "com.hospital.refresh.newmessage";



    /**
     * Services and receivers read this name, so every reader must use the same value.
     */
    public static String PREF_NAME = "com.orbisalert.response"; // Common preference name
    public static final String RED_ALERT = "00000000001"; // RED ALERT NUMBER
    public static final String AMBER_ALERT = "00000000002"; // AMBER ALERT NUMBER
    public static final String SMS_ALERT = "00000000003"; // SMS ALERT NUMBER

    public static final String SPEED="v1.0.1";




}
