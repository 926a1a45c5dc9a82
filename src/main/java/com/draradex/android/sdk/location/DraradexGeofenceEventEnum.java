/*
 * Maps geofence event codes 0 to 2 to named events; valueOf(int) throws IllegalArgumentException
 * for any other code, and getEvent returns the code.
 */
package com.draradex.android.sdk.location;

/**
 * Events for geofence
 */
public enum DraradexGeofenceEventEnum {
	INGRESS_EGRESS(0),
	INGRESS(1),
	EGRESS(2);
	
	private int event;
	
	private DraradexGeofenceEventEnum(int event) {
		this.event = event;
	}
	
	public static DraradexGeofenceEventEnum valueOf(int value) {
		for (DraradexGeofenceEventEnum event : values()) {
			if (event.event == value) {
				return event;
			}
		}
		
		throw new IllegalArgumentException("event does not exist: " + value);
	}
	
	public final int getEvent() {
		return event;
	}
}
