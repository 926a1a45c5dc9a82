package com.draradex.locationengine.apklib.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.model.ErrorData;
import com.draradex.locationengine.model.LocationFix;
import com.draradex.locationengine.core.service.ErrorDataService;
import com.draradex.locationengine.core.service.NetworkLocationDataService;
import com.draradex.locationengine.apklib.support.EngineUtils;
import com.draradex.logging.ExceptionLog;

import java.util.Map;

/**
 * Data service which listens for location samples from the Network provider.
 */
public final class NetworkDataService extends NetworkLocationDataService<ComponentAccessor>
{
	/**
	 * Fields are set in open and cleared in release; every use copies them into locals and checks
	 * for null, so calls made before open or after release do nothing.
	 */
	Context context;
	LocationManager locationManager;
	NetworkListener listener;
	Handler handler;
	ErrorDataService callback;

	public NetworkDataService(final Context context)
	{
		super();

		this.context = context;
	}//NetworkDataService

	@Override
	protected final void open(final ComponentAccessor accessor)
	{
		Context context = this.context;

		if (context != null)
		{
			//save local references to the platform's location manager, our listener, handler, and error callback
			this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			this.listener = new NetworkListener(this);

			// The handler binds to the looper of the thread that calls open, so updates are
			// requested from that thread.
			this.handler = new Handler()
			{
				@Override
				public final void handleMessage(Message message)
				{
					Context context = NetworkDataService.this.context;
					LocationManager locationManager = NetworkDataService.this.locationManager;
					NetworkListener listener = NetworkDataService.this.listener;
					ErrorDataService callback = NetworkDataService.this.callback;

					// A null field means open did not complete or release already ran; the message
					// is then dropped without a report.
					if ((context != null) && (locationManager != null) && (listener != null) && (callback != null))
					{
						//only start if the required permission was granted
						if (context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED)
						{
							try
							{
								// Zero minimum time and zero minimum distance ask for every fix
								// the network provider produces.
								locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
							}//try
							catch (Exception e)
							{
								//log stack trace
								ExceptionLog.logException("DefaultNetworkLocationDataService", e);

								//report the exception
								callback.reportError(new ErrorData(e));
							}//catch
						}//if
						else
						{
							//report the missing permission
							callback.reportError(new ErrorData("Permission not granted: " + Manifest.permission.ACCESS_COARSE_LOCATION));
						}//else
					}//if
				}//handleMessage
			};

			// Assigned after the handler is created; handleMessage reads it only when a message
			// runs.
			this.callback = accessor.getErrorDataService();
		}//if
	}//open

	@Override
	protected final void requestSample(Map<String, Object> arguments)
	{
		// This service keeps no clock offset, so a request only posts the registration message.
		Handler handler = this.handler;

		//schedule the next update request
		if (handler != null)
		{
			handler.sendEmptyMessage(0);
		}//if
	}//requestSample

	@Override
	protected final void stop(Map<String, Object> arguments)
	{
		Context context = this.context;
		LocationManager locationManager = this.locationManager;
		NetworkListener listener = this.listener;
		ErrorDataService callback = this.callback;

		// stop does nothing unless open ran and release has not.
		if ((context != null) && (locationManager != null) && (listener != null) && (callback != null))
		{
			//only stop if the required permission was granted
			if (context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED)
			{
				try
				{
					locationManager.removeUpdates(listener);
				}//try
				catch (Exception e)
				{
					//log stack trace
					ExceptionLog.logException("DefaultNetworkLocationDataService", e);

					//report the exception
					callback.reportError(new ErrorData(e));
				}//catch
			}//if
			else
			{
				//report the missing permission
				callback.reportError(new ErrorData("Permission not granted: " + Manifest.permission.ACCESS_COARSE_LOCATION));
			}//else
		}//if
	}//stop

	/**
	 * Returns false when the service is not open or already released, when the permission check
	 * fails, or when the query throws. The last two cases are also reported to the callback.
	 */
	@Override
	public final boolean isEnabled()
	{
		Context context = this.context;
		ErrorDataService callback = this.callback;
		LocationManager locationManager = this.locationManager;

		if ((context != null) && (callback != null) && (locationManager != null))
		{
			//only check if the required permission was not denied
			if (context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_DENIED)
			{
				try
				{
					// An exception here falls through to the final return false.
					return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				}//try
				catch (Exception e)
				{
					//log stack trace
					ExceptionLog.logException("DefaultNetworkLocationDataService", e);

					//report the exception
					callback.reportError(new ErrorData(e));
				}//catch
			}//if
			else
			{
				//report the missing permission
				callback.reportError(new ErrorData("Permission not granted: " + Manifest.permission.ACCESS_COARSE_LOCATION));
			}//else
		}//if

		return false;
	}//isEnabled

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
	final static class NetworkListener implements LocationListener
	{
		NetworkDataService owner;

		NetworkListener(final NetworkDataService owner)
		{
			super();

			this.owner = owner;
		}//NetworkListener

		@Override
		public final void onProviderDisabled(final String provider)
		{
			NetworkDataService owner = this.owner;

			//tell the status listeners the provider is off
			if (owner != null)
			{
				owner.onUnavailable();
			}//if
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
			NetworkDataService owner = this.owner;

			// The location is not null-checked here. It is passed as is to
			// EngineUtils.fromLocation, and only a non-null result is emitted.
			if (owner != null)
			{
				LocationFix sample = EngineUtils.fromLocation(location);

				if (sample != null)
				{
					StringBuilder builder = new StringBuilder("network sample received = ");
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
			}//if
		}//onLocationChanged
	}//NetworkListener
}//NetworkDataService
