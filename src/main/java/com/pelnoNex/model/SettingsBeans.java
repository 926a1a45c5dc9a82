package com.pelnoNex.model;

public class SettingsBeans {
    private String pressdetectedlevel;
    private String sosdetected;
    private String fixedambertime;

    public String getPressdetectedlevel() {
        return pressdetectedlevel;
    }

    public String getSosdetected() {
        return sosdetected;
    }

    public String getFixedambertime() {
        return fixedambertime;
    }
}
