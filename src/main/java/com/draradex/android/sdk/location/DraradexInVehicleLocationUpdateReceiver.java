package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Use this class to receive locations after a user gets in a vehicle.  Place an instance of this class in your
 * AndroidManifest.xml where it can access intents from the Draradex SDK.
 */
public abstract class DraradexInVehicleLocationUpdateReceiver extends BroadcastReceiver {
	static final String TAG = DraradexInVehicleLocationUpdateReceiver.class.getSimpleName();
	
	/**
	 * Construct a DraradexInVehicleLocation object from intent extras and callback
	 * @param context Context passed in by Android system
	 * @param inVehicleLocation DraradexInVehicleLocation containing the location and its decoded points
	 */
    protected abstract void onInVehicleLocationUpdate(Context context, DraradexInVehicleLocation inVehicleLocation);

    /**
     * Final so all decoding happens in fromIntent. A null result, from a missing location extra or
     * a decode failure, skips the callback. Exceptions from onInVehicleLocationUpdate are caught
     * and logged, not propagated.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
    	try {
	        DraradexInVehicleLocation inVehicleLocation = DraradexInVehicleLocation.fromIntent(intent);
	        
	        if (inVehicleLocation != null) {
	        	onInVehicleLocationUpdate(context, inVehicleLocation);
	        }
	    
    	} catch (Exception e) {
    		e.printStackTrace();
    		
    		Log.e(TAG, null, e);
    	}
    }
}
