/*
 * Maps a geofence's stored integer event code to the direction it reports; fromCode scans every
 * value and throws IllegalArgumentException for an unknown code.
 */
package com.draradex.locationengine.core.geofence.data;

public enum BreachEvent {

    INGRESS_EGRESS(0),

    INGRESS(1),

    EGRESS(2);

    private int code;

    BreachEvent(int code) {
        this.code = code;
    }

    public static BreachEvent fromCode(int code) {
        for (BreachEvent event : values()) {
            if (event.code == code) {
                return event;
            }
        }
        throw new IllegalArgumentException("event does not exist: " + code);
    }
}
