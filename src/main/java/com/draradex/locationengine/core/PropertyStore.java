/*
 * Keeps string settings in a Properties object owned by the store; dispose drops that object and
 * then runs the onReset hook.
 */
package com.draradex.locationengine.core;

import java.util.Properties;

/**
 * Represents an property store implementation.
 */
public class PropertyStore<T extends ComponentAccessor> implements Lifecycle, Attachable<T> {
    Properties properties;

    public PropertyStore() {
        this.properties = new Properties();
    }

    protected void onReset() {
    }

    public String getProperty(String key) {
        Properties properties = this.properties;

        return properties != null ? properties.getProperty(key) : null;
    }

    /**
     * After dispose, getProperty returns null for every key and setProperty is silently ignored.
     */
    @Override
    public final void dispose() {
        this.properties = null;

        this.onReset();
    }

    @Override
    public final void attachTo(T componentAccessor) {
    }

    public void setProperty(String key, String value) {
        Properties properties = this.properties;

        if (properties != null) {
            // Properties is a Hashtable, so a null key or value throws NullPointerException.
            properties.put(key, value);
        }
    }
}
