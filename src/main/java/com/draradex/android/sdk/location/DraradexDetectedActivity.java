package com.draradex.android.sdk.location;

import android.os.Bundle;

import java.io.Serializable;

/**
 * Detected activity from activity recognition engine
 */
public class DraradexDetectedActivity implements Serializable {
	private static final long serialVersionUID = -1202658157141971576L;

	DraradexDetectedActivityEnum detectedActivity;
    double confidence;
    long timestamp;
    
    @SuppressWarnings("unused")
    private DraradexDetectedActivity() { }
    
    /**
     * Throws IllegalArgumentException if "type" matches no DraradexDetectedActivityEnum code.
     * Missing keys read as 0, so an absent "type" maps to IN_VEHICLE.
     */
    DraradexDetectedActivity(Bundle data) {
    	detectedActivity = DraradexDetectedActivityEnum.valueOf(data.getInt("type"));
        confidence = data.getDouble("confidence");
        timestamp = data.getLong("timestamp");
    }

	public double getConfidence() {
		return confidence;
	}

	public DraradexDetectedActivityEnum getDetectedActivity() {
		return detectedActivity;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return "DraradexDetectedActivity [detectedActivity="
				+ detectedActivity + ", confidence=" + confidence
				+ ", timestamp=" + timestamp + "]";
	}
}
