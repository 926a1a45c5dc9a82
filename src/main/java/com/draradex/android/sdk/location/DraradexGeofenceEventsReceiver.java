package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Use this class to receive geofence events.  Place an instance of this class in your
 * AndroidManifest.xml where it can access intents from the Draradex SDK.
 */
public abstract class DraradexGeofenceEventsReceiver extends BroadcastReceiver {
	static final String TAG = DraradexGeofenceEventsReceiver.class.getSimpleName();
	
	/**
	 * Construct a DraradexGeofenceEvent object list from intent extras and callback
	 * @param context Context passed in by Android system
	 * @param geofenceEvents List of DraradexGeofenceEvent that contain geofence data
	 */
    protected abstract void onGeofenceEvents(Context context, List<DraradexGeofenceEvent> geofenceEvents);

    @Override
    public final void onReceive(Context context, Intent intent) {
    	// This also catches exceptions from onGeofenceEvents, so they are logged and never reach
    	// the system.
    	try {
	        Location location = null;
	        
	        if (intent != null) {
	        	location = intent.getParcelableExtra("location");
	        }
	        
	        if (location != null) {
	        	Bundle extras = location.getExtras();
	            
	        	if (extras != null) {
	            	// The count arrives as a string extra. A null or blank value means no events
	            	// and no callback.
	            	String numGeofencesStr = extras.getString("numGeofences");
	            	
	            	if (numGeofencesStr != null && numGeofencesStr.trim().length() > 0) {
		            	// A non-numeric count throws NumberFormatException, which is caught below,
		            	// so the broadcast is dropped.
		            	int numGeofences = Integer.valueOf(numGeofencesStr);
		            	
		            	if (numGeofences > 0) {
		            		List<DraradexGeofenceEvent> geofenceEvents = new ArrayList<DraradexGeofenceEvent>(numGeofences);
		            		
			            	// Entries g_0 to g_(n-1) are decoded in order. An entry that fails to
			            	// parse is added as null, so list positions match the indices and
			            	// callers must expect null elements.
			            	for (int i = 0; i < numGeofences; i++) {
			            		DraradexGeofenceEvent geofenceEvent = DraradexGeofenceEvent.fromLocation(location, i);
			            		
			            		geofenceEvents.add(geofenceEvent);
			            	}
			            	
			            	onGeofenceEvents(context, geofenceEvents);
		            	}
	            	}
	            }
	        }
	        
    	} catch (Exception e) {
    		e.printStackTrace();
    		
    		Log.e(TAG, null, e);
    	}
    }
}
