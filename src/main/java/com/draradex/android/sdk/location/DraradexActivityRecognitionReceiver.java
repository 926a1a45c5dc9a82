package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Use this class to receive fused activity data.  Place an instance of this class in your
 * AndroidManifest.xml where it can access intents from the Draradex SDK.
 * 
 */
public abstract class DraradexActivityRecognitionReceiver extends BroadcastReceiver {
	static final String TAG = DraradexActivityRecognitionReceiver.class.getSimpleName();
	
	/**
	 * Construct a DraradexDetectedActivities object from intent extras and callback
	 * @param context Context passed in by Android system
	 * @param detectedActivities DraradexDetectedActivities object containing most probable activity and probabilities
	 * for various activity types.
	 */
    protected abstract void onDetectedActivities(Context context, DraradexDetectedActivities detectedActivities);

    @Override
    public final void onReceive(Context context, Intent intent) {
    	// This also catches exceptions thrown by onDetectedActivities, so they are logged here and
    	// never reach the system.
    	try {
	        DraradexDetectedActivities detectedActivities = DraradexDetectedActivities.fromIntent(intent);
	        
	        if (detectedActivities != null) {
	        	onDetectedActivities(context, detectedActivities);
	        }
	    
    	} catch (Exception e) {
    		e.printStackTrace();
    		
    		Log.e(TAG, null, e);
    	}
    }
}
