package com.draradex.locationengine.apklib.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.model.ErrorData;
import com.draradex.locationengine.model.LocationFix;
import com.draradex.locationengine.core.service.ErrorDataService;
import com.draradex.locationengine.core.service.PassiveLocationDataService;
import com.draradex.logging.ExceptionLog;

import java.util.Map;

/**
 * Data service which listens for location samples from the passive provider.
 */
public final class PassiveDataService extends PassiveLocationDataService<ComponentAccessor>
{
	/**
	 * Fields are set in open and cleared in release; every use copies them into locals and checks
	 * for null, so calls made before open or after release do nothing.
	 */
	Context context;
	LocationManager locationManager;
	PassiveListener listener;
	Handler handler;
	/**
	 * Milliseconds added to a GPS fix time to get system time; Long.MIN_VALUE means unset. Fixes
	 * from other providers never read or set it.
	 */
	long clockOffset;
	ErrorDataService callback;

	public PassiveDataService(final Context context)
	{
		super();

		//save a local reference to the context
		this.context = context;
	}//PassiveDataService

	@Override
	protected final void open(final ComponentAccessor accessor)
	{
		Context context = this.context;

		if (context != null)
		{
			//save local references to the platform's location manager and our listener
			this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			this.listener = new PassiveListener(this);

			// The handler binds to the looper of the thread that calls open, so updates are
			// requested from that thread. The callback field is read when the message runs.
			this.handler = new Handler()
			{
				@Override
				public final void handleMessage(Message message)
				{
					Context context = PassiveDataService.this.context;
					LocationManager locationManager = PassiveDataService.this.locationManager;
					PassiveListener listener = PassiveDataService.this.listener;
					ErrorDataService callback = PassiveDataService.this.callback;

					// A null field means open did not complete or release already ran; the message
					// is then dropped without a report.
					if ((context != null) && (locationManager != null) && (listener != null) && (callback != null))
					{
						//only start if the required permission was granted
						if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED)
						{
							try
							{
								// The passive provider delivers fixes that other requests produce
								// and does not start a provider by itself. The zero limits take
								// every such fix.
								locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, listener);
							}//try
							catch (Exception e)
							{
								//log stack trace
								ExceptionLog.logException("DefaultPassiveLocationDataService", e);

								//report the exception
								callback.reportError(new ErrorData(e));
							}//catch
						}//if
						else
						{
							//report the missing permission
							callback.reportError(new ErrorData("Permission not granted: " + Manifest.permission.ACCESS_FINE_LOCATION));
						}//else
					}//if
				}//handleMessage
			};

			this.callback = accessor.getErrorDataService();
		}//if
	}//open

	@Override
	protected final void requestSample(Map<String, Object> arguments)
	{
		// Each request starts a new offset estimate. The reset comes before the message is posted,
		// so the first GPS fix of this request recomputes the offset.
		Handler handler = this.handler;

		//schedule the next update request
		if (handler != null)
		{
			//reset the clock offset such that it is computed again from the next gps sample
			this.clockOffset = Long.MIN_VALUE;

			//request an update; if available, the listener will receive a callback
			handler.sendEmptyMessage(0);
		}//if
	}//requestSample

	@Override
	protected final void stop(Map<String, Object> arguments)
	{
		Context context = this.context;
		LocationManager locationManager = this.locationManager;
		PassiveListener listener = this.listener;
		ErrorDataService callback = this.callback;

		// stop does nothing unless open ran and release has not.
		if ((context != null) && (locationManager != null) && (listener != null) && (callback != null))
		{
			//only stop if the required permission was granted
			if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED)
			{
				try
				{
					locationManager.removeUpdates(listener);
				}//try
				catch (Exception e)
				{
					//log stack trace
					ExceptionLog.logException("DefaultPassiveLocationDataService", e);

					//report the exception
					callback.reportError(new ErrorData(e));
				}//catch
			}//if
			else
			{
				//report the missing permission
				callback.reportError(new ErrorData("Permission not granted: " + Manifest.permission.ACCESS_FINE_LOCATION));
			}//else
		}//if
	}//stop

	@Override
	protected final void release()
	{
		//release local references
		this.context = null;
		this.callback = null;

		//stop/release the location request handler
		if (this.handler != null)
		{
			// Dropping pending messages keeps a queued request from registering the listener after
			// release.
			this.handler.removeCallbacksAndMessages(null);
			this.handler = null;
		}//if

		//release the listener to this service
		if (this.listener != null)
		{
			// Clearing owner makes fixes still delivered after release return without touching
			// this service.
			this.listener.owner = null;
			this.listener = null;
		}//if

		//release the location manager
		this.locationManager = null;
	}//release

	final static class PassiveListener implements LocationListener
	{
		PassiveDataService owner;

		PassiveListener(final PassiveDataService owner)
		{
			super();

			this.owner = owner;
		}//PassiveListener

		@Override
		public final void onProviderDisabled(final String provider)
		{
			//do nothing
		}//onProviderDisabled

		@Override
		public final void onProviderEnabled(final String provider)
		{
			//do nothing
		}//onProviderEnabled

		@Override
		public final void onStatusChanged(final String provider, final int status, final Bundle extras)
		{
			//do nothing
		}//onStatusChanged

		@Override
		public final void onLocationChanged(final Location location)
		{
			PassiveDataService owner = this.owner;

			if ((owner != null) && (location != null))
			{
				long systemTime = System.currentTimeMillis();
				// The provider is matched by its literal name; only "gps" fixes set or use the
				// clock offset.
				boolean fromGps = "gps".equals(location.getProvider());
				// Non-GPS fixes that arrive before the first GPS fix leave the offset unset.
				long clockOffset = owner.clockOffset;

				//clock offset has not yet been computed
				if ((fromGps) && (clockOffset == Long.MIN_VALUE))
				{
					//clock offset for this sample is relative to system time
					clockOffset = systemTime - location.getTime();
					owner.clockOffset = clockOffset;
				}//if

				//construct a new sample from the location
				LocationFix sample = new LocationFix();
				// Non-GPS fix times are capped at system time so their age is never negative. For
				// example, fix time 5,300 and system time 5,000 give timestamp 5,000 and age 0.
				sample.timestamp = (fromGps) ? location.getTime() : Math.min(systemTime, location.getTime());
				sample.provider = LocationFix.providerCode(location.getProvider());
				sample.latitude = location.getLatitude();
				sample.longitude = location.getLongitude();
				sample.altitude = location.getAltitude();
				sample.speed = location.getSpeed();
				sample.bearing = location.getBearing();
				sample.accuracy = location.getAccuracy();

				//describes the age of the sample
				StringBuilder ageBuilder;

				//gps fix times are taken as they are; other fix times are capped at the current time
				if (fromGps)
				{
					//check if the android version supports elapsed real time fix (API 17+)
					if (Build.VERSION.SDK_INT >= 17)
					{
						// GPS fixes are aged the same way GpsDataService ages them.
						sample.elapsedRealtimeNanos = location.getElapsedRealtimeNanos();
						sample.elapsedTime = (SystemClock.elapsedRealtimeNanos() - sample.elapsedRealtimeNanos) / 1000000;
						ageBuilder = new StringBuilder("age[elapsedRealtimeNanos]=");
					}//if
					else
					{
						// clockOffset cannot be Long.MIN_VALUE here, because a GPS fix sets it
						// above whenever it is unset.
						sample.elapsedTime = systemTime - (sample.timestamp + clockOffset);
						ageBuilder = new StringBuilder("age[systemTime]=");
					}//else
				}//if
				else
				{
					if (Build.VERSION.SDK_INT >= 17)
					{
						long currentTime = SystemClock.elapsedRealtimeNanos();

						// The fix's elapsed realtime is capped at the current time so the age is
						// at least 0. For example, now at 9,000,000,000 ns and a fix at
						// 9,200,000,000 ns give 0 ms.
						sample.elapsedRealtimeNanos = Math.min(currentTime, location.getElapsedRealtimeNanos());
						sample.elapsedTime = (currentTime - sample.elapsedRealtimeNanos) / 1000000;
						ageBuilder = new StringBuilder("age[elapsedRealtimeNanos]=");
					}//if
					else
					{
						// No offset correction is used here; the cap on timestamp already keeps
						// this at 0 or more.
						sample.elapsedTime = systemTime - sample.timestamp;
						ageBuilder = new StringBuilder("age[systemTime]=");
					}//else
				}//else

				ageBuilder.append(sample.elapsedTime);

				StringBuilder builder = new StringBuilder("passive sample received = ");
				builder.append(sample.timestamp);
				builder.append(", ");
				builder.append(LocationFix.providerName(sample.provider));
				builder.append(", ");
				builder.append(sample.latitude);
				builder.append(", ");
				builder.append(sample.longitude);
				builder.append(", ");
				builder.append(sample.altitude);
				builder.append(", ");
				builder.append(sample.speed);
				builder.append(", ");
				builder.append(sample.bearing);
				builder.append(", ");
				builder.append(sample.accuracy);
				builder.append(", ");
				builder.append(sample.elapsedRealtimeNanos);
				builder.append(", ");
				builder.append(sample.elapsedTime);

				//sample has been received; notify
				owner.emitSample(sample);
			}//if
		}//onLocationChanged
	}//PassiveListener
}//PassiveDataService
