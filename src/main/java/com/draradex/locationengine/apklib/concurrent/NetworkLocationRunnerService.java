package com.draradex.locationengine.apklib.concurrent;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.draradex.locationengine.apklib.support.EngineUtils;
import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.core.service.ServiceTracker;
import com.draradex.locationengine.model.LocationFix;
import com.draradex.locationengine.threading.NetworkTask;
import com.draradex.locationengine.threading.TaskScheduler;
import com.draradex.logging.ExceptionLog;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs each NetworkTask after its delay with a fix from the network provider. When the delay ends a
 * single update is requested through a broadcast on this service's action; the fix that arrives is
 * delivered to every waiting task, inside a tracker hold named after the action. When no update can
 * be requested, the waiting tasks run without a fix.
 */
public final class NetworkLocationRunnerService extends TaskScheduler
{
	Context context;
	LocationManager locationManager;
	PendingIntent locationIntent;
	LocationReceiver receiver;
	Handler handler;
	ServiceTracker tracker;
	String action;
	/**
	 * Tasks whose delay has ended and that wait for the next fix; all of them get the same fix.
	 */
	Queue<NetworkTask> waiting = new ConcurrentLinkedQueue<NetworkTask>();

	/**
	 * Uses the calling thread's looper for the delays, so this must be called on a thread that has
	 * one.
	 */
	public NetworkLocationRunnerService(final ComponentAccessor componentAccessor, final Context context, final String action)
	{
		this.context = context;
		this.action = action;
		this.tracker = componentAccessor.getWakeLockDataService();
		this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

		// The request code is the action's hash, so services with different actions get their own
		// pending intents. FLAG_UPDATE_CURRENT reuses the one for the same action.
		this.locationIntent = PendingIntent.getBroadcast(context, action.hashCode(), new Intent(action), PendingIntent.FLAG_UPDATE_CURRENT);
		this.receiver = new LocationReceiver(this);
		// only senders holding the app's signature permission, such as the location manager with
		// this service's pending intent, reach the receiver
		context.registerReceiver(this.receiver, new IntentFilter(action), context.getPackageName() + ".permission.ENGINE_BROADCAST", null);

		this.handler = new Handler()
		{
			@Override
			public final void handleMessage(final Message message)
			{
				request((NetworkTask)message.obj);
			}
		};
	}

	/**
	 * The task itself is the handle that cancel takes.
	 */
	@Override
	public final Object scheduleTask(final NetworkTask task, final long delayMillis)
	{
		final Handler handler = this.handler;

		if (handler != null)
		{
			// Message code 0, with the task as its object, lets cancel find this message again.
			handler.sendMessageDelayed(handler.obtainMessage(0, task), delayMillis);

			return task;
		}

		// After release, no handler is left and the task never runs.
		return null;
	}

	@Override
	public final void cancel(final Object task)
	{
		final Handler handler = this.handler;
		final Queue<NetworkTask> waiting = this.waiting;

		if (handler != null && waiting != null)
		{
			// A task still in its delay leaves the handler; one already waiting for its fix leaves
			// the queue.
			handler.removeMessages(0, task);
			waiting.remove(task);
		}
	}

	@Override
	public final void release()
	{
		final Handler handler = this.handler;

		if (handler != null)
		{
			// Drops all pending delays; those tasks never run.
			handler.removeCallbacksAndMessages(null);
			this.handler = null;
		}

		if (receiver != null)
		{
			EngineUtils.unregisterSafely("NetworkLocationRunnerService", context, receiver);
			// Cleared so a broadcast already under way finds no owner and does nothing.
			receiver.owner = null;
			receiver = null;
		}

		if (locationManager != null && locationIntent != null)
		{
			// Cancels a single update still pending, so no fix arrives after release.
			locationManager.removeUpdates(locationIntent);
		}

		if (waiting != null)
		{
			// Waiting tasks are dropped without running.
			waiting.clear();
			waiting = null;
		}

		locationIntent = null;
		locationManager = null;
		tracker = null;
		context = null;
	}

	/**
	 * Runs on the handler's thread when a task's delay ends.
	 */
	final void request(final NetworkTask task)
	{
		final Context context = this.context;
		final LocationManager locationManager = this.locationManager;
		final Queue<NetworkTask> waiting = this.waiting;

		if (context != null && locationManager != null && waiting != null)
		{
			// Queued before the request, so a fix that comes back at once still finds the task.
			waiting.add(task);

			// The network provider works with coarse permission. Without it, the tasks run now
			// without a fix.
			if (context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED)
			{
				try
				{
					// Tasks queued while this update is pending share the fix it brings.
					locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationIntent);

					return;
				}
				catch (Exception e)
				{
					ExceptionLog.logException("NetworkLocationRunnerService", e);
				}
			}

			// Reached when the permission is missing or the request threw. Every waiting task runs
			// without a fix, including those queued earlier.
			runWaiting(null);
		}
	}

	/**
	 * Hands the fix to every waiting task, or runs each of them when there is no fix.
	 */
	final void runWaiting(final LocationFix fix)
	{
		final Queue<NetworkTask> waiting = this.waiting;
		final ServiceTracker tracker = this.tracker;
		final String action = this.action;

		// After release this does nothing.
		if (waiting != null && tracker != null && action != null)
		{
			// One hold, named after the action, covers all the tasks for this fix.
			tracker.startTracking(action);

			try
			{
				NetworkTask task;

				while ((task = waiting.poll()) != null)
				{
					if (fix != null)
						task.deliver(fix);
					else
						task.run();
				}
			}
			finally
			{
				// Released even when a task throws; the tasks after it stay queued for the next
				// fix.
				tracker.stopTracking(action);
			}
		}
	}

	static final class LocationReceiver extends BroadcastReceiver
	{
		NetworkLocationRunnerService owner;

		LocationReceiver(final NetworkLocationRunnerService owner)
		{
			this.owner = owner;
		}

		@Override
		public final void onReceive(final Context context, final Intent intent)
		{
			final NetworkLocationRunnerService owner = this.owner;
			// A broadcast without a fix, such as a provider being turned on or off, is ignored.
			final Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);

			if (owner != null && location != null)
			{
				owner.runWaiting(EngineUtils.fromLocation(location));
			}
		}
	}
}
