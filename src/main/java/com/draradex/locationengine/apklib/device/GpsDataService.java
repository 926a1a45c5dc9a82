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
import com.draradex.locationengine.core.service.GroundTruthDataService;
import com.draradex.logging.ExceptionLog;

import java.util.Map;

/**
 * Data service which listens for location samples from the GPS provider.
 */
public final class GpsDataService extends GroundTruthDataService<ComponentAccessor>
{
	/**
	 * Fields are set in open and cleared in release; every use copies them into locals and checks
	 * for null, so calls made before open or after release do nothing.
	 */
	Context context;
	LocationManager locationManager;
	GpsListener listener;
	Handler handler;
	/**
	 * Milliseconds added to a fix time to get system time. Long.MIN_VALUE means it has not been
	 * computed yet for the current request.
	 */
	long clockOffset;
	ErrorDataService callback;

	public GpsDataService(final Context context)
	{
		super();

		this.context = context;
	}//GpsDataService

	@Override
	protected final void open(final ComponentAccessor accessor)
	{
		Context context = this.context;

		if (context != null)
		{
			//save local references to the platform's location manager, our listener, handler, and error callback
			this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			this.listener = new GpsListener(this);

			// The handler binds to the looper of the thread that calls open, so updates are
			// requested from that thread. The callback field is read when the message runs, so
			// assigning it after the handler is created still works.
			this.handler = new Handler()
			{
				@Override
				public final void handleMessage(Message message)
				{
					Context context = GpsDataService.this.context;
					LocationManager locationManager = GpsDataService.this.locationManager;
					GpsListener listener = GpsDataService.this.listener;
					ErrorDataService callback = GpsDataService.this.callback;

					// A null field means open did not complete or release already ran; the message
					// is then dropped without a report.
					if ((context != null) && (locationManager != null) && (listener != null) && (callback != null))
					{
						//only start if the required permission was granted
						if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED)
						{
							try
							{
								// Zero minimum time and zero minimum distance ask for every fix
								// the provider produces.
								locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
							}//try
							catch (Exception e)
							{
								//log stack trace
								ExceptionLog.logException("DefaultLocationGroundTruthDataService", e);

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
		// so the first fix of this request recomputes the offset.
		Handler handler = this.handler;

		//schedule the next update request
		if (handler != null)
		{
			//reset the clock offset such that it is computed again from the next sample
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
		GpsListener listener = this.listener;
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
					ExceptionLog.logException("DefaultLocationGroundTruthDataService", e);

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

	/**
	 * Listener registered with the location manager; it holds its owner only until release clears
	 * it.
	 */
	final static class GpsListener implements LocationListener
	{
		GpsDataService owner;

		GpsListener(final GpsDataService owner)
		{
			super();

			this.owner = owner;
		}//GpsListener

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
			// Fixes with a null owner or a null location are ignored.
			GpsDataService owner = this.owner;

			if ((owner != null) && (location != null))
			{
				long systemTime = System.currentTimeMillis();
				// Only the first fix after a request sets the offset. For example, system time
				// 1,000,500 and fix time 1,000,000 give 500.
				long clockOffset = owner.clockOffset;

				//clock offset has not yet been computed
				if (clockOffset == Long.MIN_VALUE)
				{
					//clock offset for this sample is relative to system time
					clockOffset = systemTime - location.getTime();
					owner.clockOffset = clockOffset;
				}//if

				//construct a new sample from the location
				LocationFix sample = new LocationFix();
				sample.timestamp = location.getTime();
				sample.provider = LocationFix.providerCode(location.getProvider());
				sample.latitude = location.getLatitude();
				sample.longitude = location.getLongitude();
				sample.altitude = location.getAltitude();
				sample.speed = location.getSpeed();
				sample.bearing = location.getBearing();
				sample.accuracy = location.getAccuracy();

				//describes the age of the sample
				StringBuilder builder;

				//check if the android version supports elapsed real time fix (API 17+)
				if (Build.VERSION.SDK_INT >= 17)
				{
					// From API 17 the age uses the monotonic elapsed-realtime clock, converted
					// from ns to ms. For example, 3,250,000,000 - 3,000,000,000 gives 250.
					sample.elapsedRealtimeNanos = location.getElapsedRealtimeNanos();
					sample.elapsedTime = (SystemClock.elapsedRealtimeNanos() - sample.elapsedRealtimeNanos) / 1000000;
					builder = new StringBuilder("age[elapsedRealtimeNanos]=");
				}//if
				else
				{
					// Below API 17 the age is system time minus the offset-corrected fix time.
					// With offset 500, system time 1,002,700 and fix time 1,002,000 give 200 ms.
					// The first fix after a request always gets age 0.
					sample.elapsedTime = systemTime - (sample.timestamp + clockOffset);
					builder = new StringBuilder("age[systemTime]=");
				}//else

				builder.append(sample.elapsedTime);

				//sample has been received; notify
				owner.emitSample(sample);
			}//if
		}//onLocationChanged
	}//GpsListener
}//GpsDataService
