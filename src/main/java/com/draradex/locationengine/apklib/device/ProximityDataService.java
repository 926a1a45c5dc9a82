package com.draradex.locationengine.apklib.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.logging.ExceptionLog;

import java.util.Map;
import java.util.Queue;

/**
 * Data service which listens for proximity state changes.
 */
public final class ProximityDataService extends com.draradex.locationengine.core.service.ProximityDataService<ComponentAccessor>
{
	/**
	 * The sensor manager and sensor are looked up once, in the constructor, and cleared in
	 * release.
	 */
	Context context;
	SensorManager sensorManager;
	Sensor sensor;
	ProximityListener listener;

	public ProximityDataService(final Context context)
	{
		// context must be non-null, since the sensor manager is fetched from it right below.
		super();

		//save a reference to the context
		this.context = context;

		//save a reference to the sensor manager and proximity sensor
		this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		// This is null on devices without a proximity sensor, and start then registers nothing.
		this.sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}//ProximityDataService

	@Override
	protected final void start(final Map<String, Object> arguments)
	{
		SensorManager sensorManager = this.sensorManager;
		Sensor sensor = this.sensor;

		//if the service is referenced properly
		if ((sensorManager != null) && (sensor != null))
		{
			//create a new proximity listener
			if (this.listener == null)
			{
				// The listener is created once and reused, so stop unregisters the same instance
				// that start registered.
				this.listener = new ProximityListener(this);
			}//if

			//register the listener for the proximity sensor
			sensorManager.registerListener(this.listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}//if
	}//start

	@Override
	protected final void stop(Map<String, Object> arguments)
	{
		SensorManager sensorManager = this.sensorManager;
		ProximityListener listener = this.listener;

		//if the service is referenced properly
		if ((sensorManager != null) && (listener != null))
		{
			// If start never created a listener, there is nothing to unregister.
			sensorManager.unregisterListener(listener);
		}//if
	}//stop

	@Override
	protected final void release()
	{
		//release the context
		this.context = null;

		//release the proximity listener
		if (this.listener != null)
		{
			// Clearing owner makes events still delivered after release return immediately.
			this.listener.owner = null;
			this.listener = null;
		}//if

		//release the sensor
		this.sensor = null;

		//release the sensor manager
		this.sensorManager = null;
	}//release

	final static class ProximityListener implements SensorEventListener
	{
		ProximityDataService owner;

		ProximityListener(final ProximityDataService owner)
		{
			super();

			this.owner = owner;
		}//ProximityListener

		@Override
		public final void onAccuracyChanged(final Sensor sensor, final int accuracy)
		{
			//do nothing
		}//onAccuracyChanged

		@Override
		public final void onSensorChanged(final SensorEvent event)
		{
			ProximityDataService owner = this.owner;

			// Events from any other sensor type are ignored.
			if ((owner != null) && (event.sensor.getType() == Sensor.TYPE_PROXIMITY))
			{
				//get the current proximity value
				float distance = event.values[0];
				Queue<Listener> listeners = owner.listeners;

				if (listeners != null)
				{
					//the first value is only remembered; later changes notify the listeners
					if (owner.lastValue == null)
					{
						// The first reading is only stored, so listeners hear about changes and
						// not the initial state.
						owner.lastValue = distance;
					}//if
					else if (owner.lastValue.floatValue() != distance)
					{
						owner.lastValue = distance;

						// The queue is iterated under its own monitor; code that changes the queue
						// needs to hold the same lock.
						synchronized (listeners)
						{
							for (Listener listener : listeners)
							{
								// Each listener is guarded separately, so one that throws does not
								// stop the rest from being notified.
								try
								{
									listener.onProximityChanged();
								}//try
								catch (Exception e)
								{
									e.printStackTrace();

									ExceptionLog.logException("ProximityDataService", e);
								}//catch
							}//for
						}//synchronized
					}//else if
				}//if
			}//if
		}//onSensorChanged
	}//ProximityListener
}//ProximityDataService
