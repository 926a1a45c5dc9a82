package com.draradex.locationengine.apklib.deviceservice;

import android.content.Intent;
import android.os.Bundle;

import com.draradex.android.sdk.location.DraradexDetectedActivityEnum;
import com.draradex.locationengine.apklib.ComponentHolder;
import com.draradex.locationengine.apklib.controller.ControllerService;
import com.draradex.locationengine.core.EngineComponents;
import com.draradex.locationengine.core.service.MotionSensorService;
import com.draradex.locationengine.core.service.ProximityDataService;
import com.draradex.locationengine.core.service.SensorDataConsumer;
import com.draradex.locationengine.math.BackoffMath;
import com.draradex.locationengine.math.TrackStatistics;
import com.draradex.locationengine.messaging.ProcessorNode;
import com.draradex.locationengine.model.SensorBuffer;
import com.draradex.locationengine.model.SensorData;
import com.draradex.locationengine.threading.ThreadPool;

import java.util.ArrayList;

/**
 * Tells the clients what the device does. Accelerometer samples fill windows of twenty, the
 * capacity of a {@link SensorBuffer}; each full window is classified on the
 * "ActivityRecognitionHandler" pool and its kinds, most probable first, go to the activity
 * clients, stationary while STILL is the most probable. A change of the proximity sensor while
 * the motion service finds the device moving means it is held: the device holding clients hear of
 * each change at once, on the "activityDataUpdateNowThreadPool" pool, with the latest kinds.
 */
public final class ActivityRecognitionProcessor extends ProcessorNode<ComponentHolder>
		implements SensorDataConsumer, ProximityDataService.Listener, MotionSensorService.MotionStopListener {

	/**
	 * The kinds told apart, each with the spread of the acceleration's magnitude (its standard
	 * deviation, m/s²) typical of it: a still device shows the sensor's noise, a ride shakes it a
	 * little and steps jolt it. STILL and IN_VEHICLE lie equally far, on the log scale below, from
	 * the motion service's 0.1 m/s², so the kinds split still from moving where it does.
	 */
	static final DraradexDetectedActivityEnum[] KINDS = {DraradexDetectedActivityEnum.STILL,
			DraradexDetectedActivityEnum.IN_VEHICLE, DraradexDetectedActivityEnum.WALKING};
	/**
	 * Indexed like KINDS, one spread per kind; a kind added there needs its spread here.
	 */
	static final double[] SPREADS = {0.025, 0.3, 3};

	final EngineComponents components;
	final ThreadPool recognition;
	final ThreadPool updateNow;

	/**
	 * Null once released, after which nothing is sent.
	 */
	ControllerService controller;
	/**
	 * Filled on the sensor thread; a full window is replaced before it goes to the pool, so
	 * classify reads a buffer nothing writes any more.
	 */
	SensorBuffer window = new SensorBuffer();
	/**
	 * Replaced whole, never changed after it is published, so the device holding pool reads a
	 * complete list; null until the first window is classified.
	 */
	volatile ArrayList<Bundle> activities;
	/**
	 * The motion service's last verdict, null before the first.
	 */
	volatile Boolean moving;

	public ActivityRecognitionProcessor(ComponentHolder holder, ControllerService controller) {
		super(holder, "ACTIVITY_RECOGNITION");
		this.controller = controller;
		components = holder.components;
		recognition = components.runnerManager.getThreadPool("ActivityRecognitionHandler");
		updateNow = components.runnerManager.getThreadPool("activityDataUpdateNowThreadPool");
	}

	@Override
	public void process() {
		components.sensorDataService.startAccelerometer(this);
		components.proximityDataService.addListener(this);
		components.significantMotionDataService.addStopListener(this);
	}

	@Override
	protected void resetState() {
		// Cleared first, so a classification or device holding update still running on a pool
		// sends nothing once reset begins.
		controller = null;
		components.sensorDataService.stopAccelerometer();
		components.proximityDataService.removeListener(this);
		components.significantMotionDataService.removeStopListener(this);
		recognition.cancelActive();
		updateNow.cancelActive();
	}

	@Override
	public void onSensorData(long timestamp, float[] values) {
		final SensorBuffer window = this.window;
		window.add(new SensorData(timestamp, values[0], values[1], values[2]));
		// The next sample goes into the new window while this one is classified.
		if (window.size == 20) {
			this.window = new SensorBuffer();
			recognition.execute(new Runnable() {
				@Override
				public void run() {
					classify(window);
				}
			});
		}
	}

	/**
	 * Each kind weighs by how near, on a log scale, the window's spread lies to the kind's; the
	 * confidences are the shares of the weights.
	 */
	void classify(SensorBuffer window) {
		double spread = TrackStatistics.magnitudeStdDev(window);
		double[] weights = new double[KINDS.length];
		double total = 0;
		for (int i = 0; i < KINDS.length; i++) {
			// The 0.02 offset keeps the log finite for a spread of zero. Then STILL weighs
			// exp(-log(0.02/0.045)²) ≈ 0.52, IN_VEHICLE about 0.0005 and WALKING next to nothing,
			// so STILL gets a confidence near 0.999.
			double distance = Math.log((spread + 0.02) / (SPREADS[i] + 0.02));
			weights[i] = Math.exp(-distance * distance);
			total += weights[i];
		}
		// The last sample dates every kind of the window.
		long time = BackoffMath.toWallClockMillis(window.get(window.size - 1).timestamp);
		ArrayList<Bundle> activities = new ArrayList<Bundle>(KINDS.length);
		for (int i = 0; i < KINDS.length; i++) {
			double confidence = weights[i] / total;
			Bundle activity = new Bundle();
			// the type codes are the kinds' declaration order
			activity.putInt("type", KINDS[i].ordinal());
			activity.putDouble("confidence", confidence);
			activity.putLong("timestamp", time);
			// most probable first
			int at = 0;
			// >= puts a kind after any of equal confidence already placed, so ties keep the order
			// of KINDS.
			while (at < activities.size() && activities.get(at).getDouble("confidence") >= confidence) {
				at++;
			}
			activities.add(at, activity);
		}
		this.activities = activities;
		deliver(ControllerService.TYPE_ACTIVITY, new Intent(), activities.get(0).getInt("type") == DraradexDetectedActivityEnum.STILL.ordinal());
	}

	@Override
	public void onProximityChanged() {
		updateNow.execute(new Runnable() {
			@Override
			public void run() {
				// deviceHolding only when the last verdict was moving, stationary only when it was
				// still; before the first verdict both are false.
				deliver(ControllerService.TYPE_DEVICE_HOLDING, new Intent().putExtra("deviceHolding", Boolean.TRUE.equals(moving)), Boolean.FALSE.equals(moving));
			}
		});
	}

	@Override
	public void onMotionChanged(boolean isMoving) {
		// Read on the device holding pool, so the field is volatile.
		moving = isMoving;
	}

	private void deliver(String type, Intent event, boolean stationary) {
		ControllerService controller = this.controller;
		if (controller != null) {
			// A device holding event sent before the first classification carries a null activity
			// list.
			controller.deliver(type, event.putParcelableArrayListExtra("detectedActivities", activities)
					.putExtra("stationary", stationary));
		}
	}
}
