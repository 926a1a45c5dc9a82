package com.pelnoNex.model;

public class SettingsBeans {
    private String pressdetectedlevel;
    private String sosdetected;

    public String getPressdetectedlevel() {
        return pressdetectedlevel;
    }

    public String getSosdetected() {
        return sosdetected;
    }
}
