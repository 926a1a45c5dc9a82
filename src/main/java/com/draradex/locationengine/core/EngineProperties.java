/*
 * Reads typed settings from a java.util.Properties object that may be null, falling back to false,
 * 0 or null when the object or the key is absent.
 */
package com.draradex.locationengine.core;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * Represents an property store implementation.
 */
public class EngineProperties<T extends ComponentAccessor> implements Attachable<T> {
    /**
     * Public and reassignable; each getter copies it to a local first, so a concurrent
     * reassignment to null cannot fail mid-read.
     */
    public Properties properties;

    public EngineProperties(Properties properties) {
        this.properties = properties;
    }

    public final boolean getBoolean(String key) {
        Properties properties = this.properties;

        if (properties != null) {
            String propertyValue = properties.getProperty(key);

            // Blank values count as missing, but the value is parsed untrimmed: parseBoolean
            // ignores case, so "TRUE" gives true while " true" gives false.
            if (propertyValue != null && propertyValue.trim().length() > 0) {
                return Boolean.parseBoolean(propertyValue);
            }
        }

        return false;
    }

    public final int getInt(String key) {
        Properties properties = this.properties;

        if (properties != null) {
            String propertyValue = properties.getProperty(key);

            // A value such as " 5" passes the blank check, but Integer.parseInt rejects the space,
            // so the method returns 0, the same as a missing key.
            if (propertyValue != null && propertyValue.trim().length() > 0) {
                try {
                    return Integer.parseInt(propertyValue);
                }
                catch (NumberFormatException e) {
                    Logger.getLogger("LocationEngineProperties");
                }
            }
        }

        return 0;
    }

    public final String getString(String key) {
        Properties properties = this.properties;

        if (properties != null) {
            return properties.getProperty(key);
        }

        return null;
    }

    @Override
    public final void attachTo(T componentAccessor) {
    }
}
