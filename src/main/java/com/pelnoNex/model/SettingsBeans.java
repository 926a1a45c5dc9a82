/*
 * Gson fills this answer to getSettings from the same-named keys, with no setters. Every value
 * stays a string, and any key the server leaves out stays null.
 */
package com.pelnoNex.model;

public class SettingsBeans {
    /**
     * Stored under "pressdetectedlevel", while sosdetected goes under "SOSDetected".
     */
    private String pressdetectedlevel;
    private String sosdetected;
    private String selectedminute;
    private String selectedsecond;
    private String fixedambertime;

    public String getPressdetectedlevel() {
        return pressdetectedlevel;
    }

    public String getSosdetected() {
        return sosdetected;
    }

    public String getSelectedminute() {
        return selectedminute;
    }

    public String getSelectedsecond() {
        return selectedsecond;
    }

    public String getFixedambertime() {
        return fixedambertime;
    }
}
