/*
 * Serializable holder of nullable boxed identifier fields, read and written directly.
 */
package com.draradex.locationengine.model;

import java.io.Serializable;

public final class Descriptor implements Serializable {

    public Long key;
    public String bssid;
    public String ssid;
    public Integer major;
    public Integer minor;
}
