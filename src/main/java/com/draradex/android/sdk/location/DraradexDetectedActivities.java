/*
 * Parses an intent's activity recognition extras into one object holding the list of detected
 * activities, the most probable one and a stationary flag. Apart from deserialization, fromIntent
 * is the only creator: it reads a parcelable list of Bundles, turns each into a
 * DraradexDetectedActivity and reads the stationary flag, and only it calls the private setters.
 * Any exception while parsing is logged and gives null, so callers never get a partly filled
 * object.
 */
package com.draradex.android.sdk.location;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Detected activities from activity recognition engine
 */
public class DraradexDetectedActivities implements Serializable {
	private static final long serialVersionUID = -4823932595583033764L;
	static final String TAG = DraradexDetectedActivities.class.getSimpleName();
    
    /**
     * Kept in the order the sender listed them; getDetectedActivities returns this list itself,
     * not a copy.
     */
    List<DraradexDetectedActivity> detectedActivities;
    
    /**
     * Same instance as the first list entry; null when that list is empty.
     */
    DraradexDetectedActivity mostProbableActivity;
    
    boolean stationary;
    
    private DraradexDetectedActivities() { /* prevent public construction */ }
    
    /**
     * Construct a DraradexDetectedActivities object from intent extras
     * @param intent Intent passed by Draradex SDK in DraradexActivityRecognitionReceiver#onReceive(Context context, Intent intent) 
     * @return DraradexDetectedActivities object if intent contains detected activities, null otherwise
     */
    public static DraradexDetectedActivities fromIntent(Intent intent) {
    	try {
	        // A null intent or a missing extra leaves this null, and the method then returns null.
	        ArrayList<?> parcelableDetectedActivities = intent != null ? intent.getParcelableArrayListExtra("detectedActivities") : null;
	        
	        if (parcelableDetectedActivities != null) {
	        	DraradexDetectedActivities detectedActivities = new DraradexDetectedActivities();
		        
	        	int numActivities = parcelableDetectedActivities.size();
	        	
	            detectedActivities.setDetectedActivities(new ArrayList<DraradexDetectedActivity>(numActivities));
	            
		        for (int i = 0; i < numActivities; i++) {
		        	// An element that is not a Bundle throws ClassCastException, and the catch
		        	// turns that into a null result for the whole intent.
		        	Bundle data = (Bundle) parcelableDetectedActivities.get(i);
		  	        
		        	DraradexDetectedActivity detectedActivity = new DraradexDetectedActivity(data);
		        	
		        	// The first entry is taken as the most probable activity, so the sender must
		        	// put it first; an empty list still returns an object, with
		        	// mostProbableActivity left null.
		        	if (i == 0) {
		        		detectedActivities.setMostProbableActivity(detectedActivity);
		        	}
		        	
		        	detectedActivities.getDetectedActivities().add(detectedActivity);
		        }
		        
		        // A missing stationary extra reads as false.
		        detectedActivities.setStationary(intent.getBooleanExtra("stationary", false));
		        
		        return detectedActivities;
	        }
        
    	} catch (Exception e) {
    		e.printStackTrace();
    		
    		Log.e(TAG, null, e);
    	}
        
        return null;
    }

    private void setDetectedActivities(List<DraradexDetectedActivity> detectedActivities) {
		this.detectedActivities = detectedActivities;
	}

    private void setMostProbableActivity(DraradexDetectedActivity mostProbableActivity) {
		this.mostProbableActivity = mostProbableActivity;
	}
	
	private void setStationary(boolean value) {
    	this.stationary = value;
    }

	public List<DraradexDetectedActivity> getDetectedActivities() {
		return detectedActivities;
	}

	public DraradexDetectedActivity getMostProbableActivity() {
		return mostProbableActivity;
	}
	
	public boolean isStationary() {
    	return stationary;
    }

	@Override
	public String toString() {
		return "DraradexDetectedActivities [mostProbableActivity="
				+ mostProbableActivity + ", detectedActivities="
				+ detectedActivities + ", stationary=" + stationary + "]";
	}
}
