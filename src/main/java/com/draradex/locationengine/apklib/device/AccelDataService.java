/*
 * Feeds accelerometer samples to one SensorDataConsumer through Android's SensorManager. start
 * registers a nested listener at the UI delay and keeps the consumer only if registration
 * succeeds. Each accelerometer event then reaches that consumer as its timestamp and value array.
 * stop clears the consumer and unregisters the listener. release drops every reference, including
 * the listener's link back to this service, so any later event reaches nothing.
 */
package com.draradex.locationengine.apklib.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.core.service.SensorDataConsumer;

import java.util.List;

public final class AccelDataService extends com.draradex.locationengine.core.service.AccelDataService<ComponentAccessor>
{
	Context context;
	SensorManager sensorManager;
	SensorListener sensorListener = new SensorListener(this);
	SensorDataConsumer callback;

	public AccelDataService(final Context context)
	{
		this.context = context;

		// If this is null, or after release has cleared it, start and isAvailable report false,
		// and stop does nothing.
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	protected final boolean start(final SensorDataConsumer callback)
	{
		boolean started = false;

		final SensorManager sensorManager = this.sensorManager;
		final SensorListener sensorListener = this.sensorListener;

		if(sensorManager != null & sensorListener != null)
		{
			// registerListener returns false when it cannot register, for instance when
			// getDefaultSensor finds no accelerometer. In that case the previous callback stays in
			// place.
			started = sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);

			if(started)
			{
				this.callback = callback;
			}
		}

		return started;
	}

	@Override
	protected final boolean isAvailable()
	{
		boolean isAvailable = false;

		final SensorManager sensorManager = this.sensorManager;

		if(sensorManager != null)
		{
			final List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

			// The device counts as available when at least one accelerometer is listed.
			isAvailable = (sensorList != null) && (sensorList.size() > 0);
		}

		return isAvailable;
	}

	@Override
	protected final void release()
	{
		context = null;

		if(sensorListener != null)
		{
			// Breaking the back-link turns any event still delivered into a no-op, because
			// onSensorChanged checks owner for null first.
			sensorListener.owner = null;
			sensorListener = null;
		}

		callback = null;
		sensorManager = null;
	}

	@Override
	protected final void stop()
	{
		final SensorManager sensorManager = this.sensorManager;
		final SensorListener sensorListener = this.sensorListener;

		if(sensorManager != null && sensorListener != null)
		{
			// Clearing the callback before unregistering means an event already under way finds no
			// consumer.
			callback = null;

			sensorManager.unregisterListener(sensorListener);
		}
	}

	static final class SensorListener implements SensorEventListener
	{
		AccelDataService owner;

		SensorListener(final AccelDataService owner)
		{
			this.owner = owner;
		}

		@Override
		public final void onAccuracyChanged(final Sensor sensor, final int accuracy)
		{
			// ignored
		}

		@Override
		public final void onSensorChanged(final SensorEvent event)
		{
			final AccelDataService owner = this.owner;

			if(owner != null)
			{
				try
				{
					// The type check keeps events from other sensor types out of the consumer.
					if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
					{
						final SensorDataConsumer callback = owner.callback;

						if(callback != null)
						{
							// For the accelerometer, values carries the three axes in m/s², and
							// timestamp is the sensor's event time in nanoseconds.
							callback.onSensorData(event.timestamp, event.values);
						}
					}
				}
				catch(final Exception exception)
				{
					exception.printStackTrace();

					new StringBuilder("ERROR[").append(exception.getMessage()).append("]");
				}
			}
		}
	}
}
