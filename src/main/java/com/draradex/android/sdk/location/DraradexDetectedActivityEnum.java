/*
 * Maps the integer activity codes sent in intent extras to named activities; valueOf(int) scans
 * every constant for a matching code and throws IllegalArgumentException when none matches.
 */
package com.draradex.android.sdk.location;

/**
 * Enum representing detected activity
 */
public enum DraradexDetectedActivityEnum {
	IN_VEHICLE(0) /** In vehicle */,
	ON_FOOT(1) /** On foot */,
	STILL(2) /** Still */,
	TILTING(3) /** Tilting */,
	WALKING(4) /** Walking */,
	HOLDING(5),
	IN_VEHICLE_HOLDING(6),
	UNKNOWN(7) /** Unknown */;
	
	private int type;
	
	private DraradexDetectedActivityEnum(int type) {
		this.type = type;
	}
	
	public static DraradexDetectedActivityEnum valueOf(int value) {
		for (DraradexDetectedActivityEnum type : values()) {
			if (type.type == value) {
				return type;
			}
		}
		
		throw new IllegalArgumentException("type does not exist: " + value);
	}
}
