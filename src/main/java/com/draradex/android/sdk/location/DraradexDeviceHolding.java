/*
 * Pairs the deviceHolding flag from an intent with the activities that
 * DraradexDetectedActivities.fromIntent parses from the same intent. fromIntent returns null when
 * the flag's extra is absent; the activities may be null while the holding object is still
 * returned.
 */
package com.draradex.android.sdk.location;

import android.content.Intent;

import java.io.Serializable;

/**
 * Device holding data from activity recognition engine
 */
public class DraradexDeviceHolding implements Serializable {
	private static final long serialVersionUID = 9147448257928402149L;

	boolean holding;
    
    DraradexDetectedActivities detectedActivities;
    
    private DraradexDeviceHolding() { }
    
    public static DraradexDeviceHolding fromIntent(Intent intent) {
    	// The intent must not be null. This presence check separates holding broadcasts from
    	// others, since getBooleanExtra alone would read a missing flag as false.
    	if (intent.hasExtra("deviceHolding")) {
    		boolean holding = intent.getBooleanExtra("deviceHolding", false);
    		
	        DraradexDetectedActivities detectedActivities = DraradexDetectedActivities.fromIntent(intent);
	        
	        DraradexDeviceHolding deviceHolding = new DraradexDeviceHolding();
	        
	        deviceHolding.setHolding(holding);
	        deviceHolding.setDetectedActivities(detectedActivities);
	        
	        return deviceHolding;
    	}
        
        return null;
    }

    private void setDetectedActivities(DraradexDetectedActivities detectedActivities) {
		this.detectedActivities = detectedActivities;
	}
    
    private void setHolding(boolean holding) {
		this.holding = holding;
	}

	public DraradexDetectedActivities getDetectedActivities() {
		return detectedActivities;
	}
	
	public boolean isHolding() {
		return holding;
	}

	@Override
    public String toString() {
        return "DraradexDeviceHolding{" + 
        		"holding=" + holding +
                ", detectedActivities=" + detectedActivities +
                '}';
    }
}
