/*
 * Decodes one geofence hit from the extras of a Location into a serializable event. The extras
 * hold a context string and, for each geofence index N, a key g_N whose value is pipe-separated
 * quoted fields for id, latitude, longitude, radius and event. DraradexGeofenceEventsReceiver
 * calls fromLocation once per index and collects the results, while fromIntent decodes only index
 * 0. An event is returned only when every field parses; any other outcome gives null.
 */
package com.draradex.android.sdk.location;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.io.Serializable;

/**
 * Object containing geofence data
 */
public class DraradexGeofenceEvent implements Serializable {
	private static final long serialVersionUID = -8324847736283931602L;
	
	static final String TAG = DraradexGeofenceEvent.class.getSimpleName();
	
	/**
	 * Set from the context extra; when it is neither ingress nor egress, both flags stay false.
	 */
	boolean ingress;
	boolean egress;
	
	String geofenceId;
	
	double latitude;
	double longitude;
	
	int radius;
	
	/**
	 * Raw event code from the fifth field; nothing here checks it against
	 * DraradexGeofenceEventEnum.
	 */
	int event;
	
	// A Location is not serializable, so it is left out when the event is serialized.
	transient Location location;
	
	private DraradexGeofenceEvent() {}
	
	/**
	 * Decodes only g_0. The intent must not be null, because this call sits outside any try.
	 */
	public static DraradexGeofenceEvent fromIntent(Intent intent) {
		Location location = intent.getParcelableExtra("location");
		
		return fromLocation(location, 0);
	}
	
	/**
	 * Called once per index by DraradexGeofenceEventsReceiver. Any exception while parsing, such
	 * as missing extras, a missing key or a bad number, is logged and yields null.
	 */
	static DraradexGeofenceEvent fromLocation(Location location, int geofenceIndex) {
        
		if (location != null) {
			try {
	           	Bundle extras = location.getExtras();
	            
	        	String context = extras.getString("context");
	            
	        	String geofenceKey = "g_" + geofenceIndex;
	        	
	        	String geofenceValue = extras.getString(geofenceKey);
	        	
	        	// The split is on a literal pipe, which is why a pipe inside the id travels as %7C
	        	// and is restored after splitting.
	        	String[] geofenceParams = geofenceValue.split("\\|");
	            int numGeofenceParams = geofenceParams != null ? geofenceParams.length : 0;
	        	
	            // At least five fields are needed; any fields after the fifth are ignored.
	            if (numGeofenceParams > 4) {
		            DraradexGeofenceEvent geofenceData = new DraradexGeofenceEvent();
		            
		        	geofenceData.setIngress("ingress".equals(context));
		        	geofenceData.setEgress("egress".equals(context));
		        	
		        	/*
		        	 * parameter order in geofences array is...
		        	 * 
		        	 * geofence id
		        	 * latitude
		        	 * longitude
		        	 * radius
		        	 * events
		        	 */
		        	
		        	String geofenceIdStr = geofenceParams[0];
		        	// Each field ends at its last double quote. A field with no quote stops
		        	// decoding, and the method falls through to return null.
		        	int geofenceIdIdx = geofenceIdStr.lastIndexOf("\"");
		        	
		        	if (geofenceIdIdx != -1) {
		        		// The id field drops two leading characters before its text, while the
		        		// numeric fields below drop one.
		        		geofenceIdStr = geofenceIdStr.substring(2, geofenceIdIdx);
		        		
		        		geofenceIdIdx = geofenceIdStr.indexOf("%7C");
		            	
		            	if (geofenceIdIdx != -1) {
		            		geofenceIdStr = geofenceIdStr.replaceAll("%7C", "|");
		            	}
		            	
		            	geofenceData.setGeofenceId(geofenceIdStr);
		            	
		            	String latitudeStr = geofenceParams[1];
		            	int latitudeIdx = latitudeStr.lastIndexOf("\"");
		            	
		            	if (latitudeIdx != -1) {
		            		// Example: for the field "40.5" the last quote is at index 5, so
		            		// substring(1, 5) yields 40.5 for Double.valueOf; a non-numeric value
		            		// throws, and the catch returns null.
		            		latitudeStr = latitudeStr.substring(1, latitudeIdx);
		            		
		            		geofenceData.setLatitude(Double.valueOf(latitudeStr));
		            		
		            		String longitudeStr = geofenceParams[2];
			            	int longitudeIdx = longitudeStr.lastIndexOf("\"");
			            	
			            	if (longitudeIdx != -1) {
			            		longitudeStr = longitudeStr.substring(1, longitudeIdx);
			            		
			            		geofenceData.setLongitude(Double.valueOf(longitudeStr));
			            		
			            		String radiusStr = geofenceParams[3];
				            	int radiusIdx = radiusStr.lastIndexOf("\"");
				            	
				            	if (radiusIdx != -1) {
				            		radiusStr = radiusStr.substring(1, radiusIdx);
				            		
				            		
				            		// Integer.valueOf rejects decimals, so a radius such as 10.5
				            		// throws and the method gives null.
				            		geofenceData.setRadius(Integer.valueOf(radiusStr));
				            		
				            		String eventStr = geofenceParams[4];
					            	int eventIdx = eventStr.lastIndexOf("\"");
					            	
					            	if (eventIdx != -1) {
					            		eventStr = eventStr.substring(1, eventIdx);
					            		
					            		geofenceData.setEvent(Integer.valueOf(eventStr));
					            		
					            		// The location is attached only after all five fields have
					            		// decoded.
					            		geofenceData.setLocation(location);
					            		
					            		return geofenceData;
					            	}
				            	}
			            	}
		            	}
		        	}
	            }

	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		
	    		Log.e(TAG, null, e);
	    	}
		}
    	
    	return null;
	}
	
	private void setEgress(boolean egress) {
		this.egress = egress;
	}
	
	private void setEvent(int event) {
		this.event = event;
	}
	
	private void setGeofenceId(String geofenceId) {
		this.geofenceId = geofenceId;
	}
	
	private void setIngress(boolean ingress) {
		this.ingress = ingress;
	}
	
	private void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	private void setLocation(Location location) {
		this.location = location;
	}
	
	private void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	private void setRadius(int radius) {
		this.radius = radius;
	}
	
	public int getEvent() {
		return event;
	}

	public String getGeofenceId() {
		return geofenceId;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	/**
	 * 
	 * @return Location provided by Draradex SDK, or null for an event that was serialized
	 */
	public Location getLocation() {
		return location;
	}

	public double getLongitude() {
		return longitude;
	}
	
	public int getRadius() {
		return radius;
	}

	public boolean isEgress() {
		return egress;
	}
	
	public boolean isIngress() {
		return ingress;
	}

	@Override
	public String toString() {
		return "DraradexGeofenceEvent{" + 
				"ingress=" + ingress +
				", egress=" + egress +
				", geofenceId='" + geofenceId + '\'' +
				", latitude=" + latitude +
				", longitude=" + longitude +
				", radius=" + radius +
				", event=" + event +
				", location=" + location +
				'}';
	}
}
