package com.draradex.locationengine.core.geofence.state.states;

import com.draradex.locationengine.geofence.GeofenceParams;

/**
 * The geofencing state inside a geofence: it runs like PassiveState, started by
 * GEOFENCE_ORBIT_START, and ends with GEOFENCE_ORBIT_END_STATIONARY when the device is still, or
 * with GEOFENCE_ORBIT_END when a fix puts the device outside every geofence.
 */
public final class OrbitState extends PassiveState {

    public OrbitState(GeofenceParams params) {
        // inside is true, so this state ends once a fix finds the device in no geofence.
        super(params, "GEOFENCE_ORBIT_END_STATIONARY", "GEOFENCE_ORBIT_END", true);
    }
}
