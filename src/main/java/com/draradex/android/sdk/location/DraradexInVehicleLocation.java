/*
 * Rebuilds a Location from an intent's location extra and decodes the trail of points packed into
 * that location's extras. fromIntent builds on the received location, then, when numPoints is
 * present, reads each p_i value as eight pipe-separated quoted fields. Each fully decoded point
 * becomes another instance made with the provider-only constructor, and the list is stored on the
 * outer instance. DraradexInVehicleLocationUpdateReceiver passes non-null results to its subclass;
 * any exception during decoding is logged and gives null.
 */
package com.draradex.android.sdk.location;

import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.draradex.locationengine.model.LocationFix;

import java.util.ArrayList;
import java.util.List;

/**
 * Location of last "in vehicle" transition
 */
public class DraradexInVehicleLocation extends Location {
	static final String TAG = DraradexInVehicleLocation.class.getSimpleName();
	
	/**
	 * Null unless the source extras held numPoints. Each point is itself a
	 * DraradexInVehicleLocation whose own points list is null.
	 */
	List<DraradexInVehicleLocation> points;	
	
    private DraradexInVehicleLocation() {
    	// Decoded points take their provider from LocationFix, not from the source location.
    	super(LocationFix.providerName(3));
    }
    
	/**
	 * Builds on the received location through Location's copy constructor; the points list is
	 * added afterwards.
	 */
	@SuppressWarnings("deprecation")
	private DraradexInVehicleLocation(Location location) {
		super(location);
	}
	
	/**
	 * Construct a location object from DraradexInVehicleLocationUpdateReceiver#onReceive(Context context, Intent intent)
	 * @param intent Intent passed from Android system in DraradexInVehicleLocationUpdateReceiver#onReceive(Context context, Intent intent)
	 * @return DraradexInVehicleLocation containing location data
	 */
	public static DraradexInVehicleLocation fromIntent(Intent intent) {
    	try {
    		Location locationExtra = null;
    		
    		if (intent != null) {
    			locationExtra = intent.getParcelableExtra("location");
    		}
			
			if (locationExtra != null) {
				DraradexInVehicleLocation location = new DraradexInVehicleLocation(locationExtra);
				
				Bundle extras = locationExtra.getExtras();
				
				// Without numPoints, the location is returned with points left null rather than
				// empty.
				if (extras != null && extras.containsKey("numPoints")) {
					String numPointsStr = extras.getString("numPoints");
					// The count arrives as a string. A non-number, or a negative count rejected by
					// the ArrayList constructor, throws and makes the whole method return null.
					int numPoints = Integer.valueOf(numPointsStr);
					
					List<DraradexInVehicleLocation> points = new ArrayList<DraradexInVehicleLocation>(numPoints);
					
			        for (int i = 0; i < numPoints; i++) {
			        	String pointKey = "p_" + i;
			        	
			        	// Every index below numPoints needs a p_i key; a missing one throws, and
			        	// the catch returns null for the whole location.
			        	String pointValue = extras.getString(pointKey);
			        	
			        	String[] pointParams = pointValue.split("\\|");
			            int numPointParams = pointParams != null ? pointParams.length : 0;
			        	
			            // Points with any other field count are skipped, so points can be shorter
			            // than numPoints; for example, numPoints 2 with p_1 holding seven fields
			            // yields one point.
			            if (numPointParams == 8) {
			            	DraradexInVehicleLocation point = new DraradexInVehicleLocation();
				            
				            /*
				        	 * parameter order in points array is...
				        	 * 
				        	 * latitude
				        	 * longitude
				        	 * altitude
				        	 * time
				        	 * accuracy
				        	 * speed
				        	 * bearing
				        	 * elapsedRealtimeNanos (if API 17 or greater else n/a)
				        	 */
				            
				        	String latitudeStr = pointParams[0];
			            	// Each field ends at its last double quote. A field without one drops
			            	// the point, because the nested checks fall through without adding it
			            	// and the loop moves on.
			            	int latitudeIdx = latitudeStr.lastIndexOf("\"");
			            	
			            	if (latitudeIdx != -1) {
			            		// The first field drops two leading characters; each later field
			            		// drops one.
			            		latitudeStr = latitudeStr.substring(2, latitudeIdx);
			            		
			            		point.setLatitude(Double.valueOf(latitudeStr));
			            		
			            		String longitudeStr = pointParams[1];
				            	int longitudeIdx = longitudeStr.lastIndexOf("\"");
				            	
				            	if (longitudeIdx != -1) {
				            		longitudeStr = longitudeStr.substring(1, longitudeIdx);
				            		
				            		point.setLongitude(Double.valueOf(longitudeStr));
				            		
				            		String altitudeStr = pointParams[2];
					            	int altitudeIdx = altitudeStr.lastIndexOf("\"");
					            	
					            	if (altitudeIdx != -1) {
					            		altitudeStr = altitudeStr.substring(1, altitudeIdx);
					            		
					            		point.setAltitude(Double.valueOf(altitudeStr));
					            		
					            		String timeStr = pointParams[3];
						            	int timeIdx = timeStr.lastIndexOf("\"");
						            	
						            	if (timeIdx != -1) {
						            		timeStr = timeStr.substring(1, timeIdx);
						            		
						            		// Time parses as long, and accuracy, speed and bearing
						            		// below parse as float; a malformed number throws and
						            		// voids the whole result.
						            		point.setTime(Long.valueOf(timeStr));
						            		
						            		String accuracyStr = pointParams[4];
							            	int accuracyIdx = accuracyStr.lastIndexOf("\"");
							            	
							            	if (accuracyIdx != -1) {
							            		accuracyStr = accuracyStr.substring(1, accuracyIdx);
							            		
							            		point.setAccuracy(Float.valueOf(accuracyStr));
							            		
							            		String speedStr = pointParams[5];
								            	int speedIdx = speedStr.lastIndexOf("\"");
								            	
								            	if (speedIdx != -1) {
								            		speedStr = speedStr.substring(1, speedIdx);
								            		
								            		point.setSpeed(Float.valueOf(speedStr));
								            		
								            		String bearingStr = pointParams[6];
									            	int bearingIdx = bearingStr.lastIndexOf("\"");
									            	
									            	if (bearingIdx != -1) {
									            		bearingStr = bearingStr.substring(1, bearingIdx);
									            		
									            		point.setBearing(Float.valueOf(bearingStr));
									            		
									            		// setElapsedRealtimeNanos exists only from API 17.
									            		// On older devices the eighth field is not read at
									            		// all, and the point is still kept.
									            		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
									            			String elapsedRealtimeNanosStr = pointParams[7];
										            		int elapsedRealtimeNanosIdx = elapsedRealtimeNanosStr.lastIndexOf("\"");
										            		
										            		if (elapsedRealtimeNanosIdx != -1) {
										            			elapsedRealtimeNanosStr = elapsedRealtimeNanosStr.substring(1, elapsedRealtimeNanosIdx);
										            			
										            			point.setElapsedRealtimeNanos(Long.valueOf(elapsedRealtimeNanosStr));
										            		} else {
										            			// Moves to the next index without adding this point,
										            			// as a missing quote does in the earlier fields.
										            			continue;
										            		}
									            		}
									            		
									            		// Reached only after every required field has
									            		// decoded.
									            		points.add(point);
									            	}
								            	}
							            	}
						            	}
					            	}
				            	}
			            	}
			            }
			        }
			        
			        /* decoding done */
					
					location.setPoints(points);
		        }
		        
		        return location;
			}
        
    	} catch (Exception e) {
    		e.printStackTrace();
    		
    		Log.e(TAG, null, e);
    	}
		
		return null;
    }
    
    private void setPoints(List<DraradexInVehicleLocation> points) {
		this.points = points;
	}

	public List<DraradexInVehicleLocation> getPoints() {
		return points;
	}

	@Override
	public String toString() {
		return "DraradexInVehicleLocation{" +
				"points=" + points +
				"} " + super.toString();
	}
}
