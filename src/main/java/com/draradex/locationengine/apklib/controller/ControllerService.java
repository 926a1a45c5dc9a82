package com.draradex.locationengine.apklib.controller;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;

import com.draradex.locationengine.apklib.ClientDatabase;
import com.draradex.locationengine.apklib.LocationEngineListener;
import com.draradex.locationengine.apklib.client.Client;
import com.draradex.locationengine.apklib.client.ClientKey;
import com.draradex.locationengine.apklib.support.EngineUtils;
import com.draradex.locationengine.core.EngineComponents;
import com.draradex.locationengine.core.LocationEventHandler;
import com.draradex.locationengine.core.ServiceRunner;
import com.draradex.locationengine.core.geofence.data.ClusterPoint;
import com.draradex.locationengine.core.geofence.data.LocationBatch;
import com.draradex.locationengine.core.geofence.data.TrackedPoint;
import com.draradex.locationengine.core.geofence.state.GeofenceState;
import com.draradex.locationengine.core.geofence.store.GeofenceStore;
import com.draradex.locationengine.geofence.GeofenceParams;
import com.draradex.locationengine.model.LocationFix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the clients' requests in {@link ClientDatabase}, so they survive a restart, and hands the
 * engine's events to the receiver class each client names. It runs the geofence states over the
 * geofences of all clients while there is one, and the in-vehicle tracker while a client asks for
 * in-vehicle locations.
 */
public class ControllerService implements LocationEngineListener, LocationEventHandler.DataCallback {
	/**
	 * Client types, one per request kind. A client of a type names the app's receiver that decodes
	 * the events of that kind.
	 */
	public static final String TYPE_GEOFENCE = "geofence";
	/**
	 * Kept clients are queried by these values, so changing one stops finding the clients kept
	 * before.
	 */
	public static final String TYPE_ACTIVITY = "activity";
	public static final String TYPE_DEVICE_HOLDING = "deviceHolding";
	public static final String TYPE_IN_VEHICLE_LOCATION = "inVehicleLocation";

	/**
	 * Null once shut down, after which nothing is kept or sent.
	 */
	Context context;

	final GeofenceStore geofenceStore;
	final ServiceRunner<GeofenceParams, GeofenceState> geofencing;
	/**
	 * The in-vehicle tracker, null until the engine's tracking part hands it over.
	 */
	public ServiceRunner<?, ?> tracking;

	/**
	 * The device controller's activity recognition, run while a client asks for activities or
	 * device holding.
	 */
	public ServiceRunner<?, ?> activityRecognition;

	ControllerService(Context context, EngineComponents components, LocationEventHandler engine) {
		this.context = context;
		geofenceStore = new GeofenceStore(components.locationEngineSimpleDataStore);
		final GeofenceParams params = new GeofenceParams(components, geofenceStore);
		// Fresh geofence states are made on each start; disposing them shuts the params' service
		// down.
		geofencing = new ServiceRunner<GeofenceParams, GeofenceState>(params) {
			@Override
			public GeofenceState createRunner(GeofenceParams params) {
				return new GeofenceState(params);
			}

			@Override
			public void onDispose() {
				params.service.shutdown();
			}
		};
		// the engine disposes the geofence states when it shuts down, and hands their batches here
		engine.pendingTasks.add(geofencing);
		// Tracker results reach this callback too and are skipped in onData.
		engine.callbacks.add(this);
		// Resumes geofencing for the geofences kept from before a restart.
		updateGeofences();
	}

	/**
	 * null after shutdown; every caller then does nothing.
	 */
	private SQLiteDatabase database() {
		Context context = this.context;
		return context != null ? ClientDatabase.getInstance(context).database : null;
	}

	private Map<?, Client> queryClients(String... types) {
		Context context = this.context;
		// null after shutdown, which every caller reads as "nothing to do".
		return context != null ? ClientDatabase.getInstance(context).queryClients(types) : null;
	}

	/**
	 * Runs the part that serves the clients of the type as they now ask.
	 */
	private void update(String type) {
		if (TYPE_GEOFENCE.equals(type)) {
			updateGeofences();
		} else if (TYPE_IN_VEHICLE_LOCATION.equals(type)) {
			updateTracking();
		} else {
			// Activity and device holding, and any other type, drive activity recognition.
			updateActivityRecognition();
		}
	}

	/**
	 * Keeps the client. For a client already kept, the receiver class is replaced and the tags are
	 * merged, so each geofence adds to the others.
	 */
	public final void addClient(Client client) {
		SQLiteDatabase database = database();
		if (database == null) {
			return;
		}
		Client kept = ClientDatabase.findClient(database, client.getKey());
		if (kept == null) {
			ClientDatabase.insertClient(database, client);
		} else {
			// Merged tag by tag: a geofence with the same id is replaced, and the others stay.
			if (client.tags != null) {
				for (Map.Entry<String, String> tag : client.tags.entrySet()) {
					kept.putTag(tag.getKey(), tag.getValue());
				}
			}
			// The latest receiver class serves all tags of this client.
			kept.receiverClass = client.receiverClass;
			ClientDatabase.updateClient(database, kept);
		}
		// Runs after the write, so the runner sees the new set of requests.
		update(client.type);
	}

	/**
	 * Removes the keys of the client's tags from the client kept, and the client once it has no tag
	 * left.
	 */
	public final void removeTags(Client client) {
		SQLiteDatabase database = database();
		Client kept = database != null ? ClientDatabase.findClient(database, client.getKey()) : null;
		// With no kept client or no tags given, nothing changes and the runners are not updated.
		if (kept == null || client.tags == null) {
			return;
		}
		for (String key : client.tags.keySet()) {
			kept.removeTag(key);
		}
		// A client left with no tags is deleted, so it no longer counts as a request.
		if (kept.tags == null || kept.tags.isEmpty()) {
			ClientDatabase.deleteClient(database, kept.getKey());
		} else {
			ClientDatabase.updateClient(database, kept);
		}
		update(client.type);
	}

	public final void removeClient(Client client) {
		SQLiteDatabase database = database();
		if (database != null) {
			ClientDatabase.deleteClient(database, client.getKey());
		}
		// Also runs with no database; the query then returns null and nothing changes.
		update(client.type);
	}

	/**
	 * Hands the geofences of all clients to the store, and runs the geofence states while there is
	 * one. Each geofence is a tag: its id, and the g_i string ["id"|"lat"|"lon"|"radius"|"event"].
	 */
	private void updateGeofences() {
		Map<?, Client> clients = queryClients(TYPE_GEOFENCE);
		if (clients == null) {
			return;
		}
		List<TrackedPoint> points = new ArrayList<TrackedPoint>();
		for (Client client : clients.values()) {
			if (client.tags != null) {
				for (Map.Entry<String, String> tag : client.tags.entrySet()) {
					// Strips brackets and quotes, then splits on |.
					// ["a%7Cb"|"52.5"|"13.4"|"100"|"3"] gives a%7Cb, 52.5, 13.4, 100 and 3. The id
					// comes from the tag key; radius and event must be integers.
					String[] fields = tag.getValue().replaceAll("[\\[\\]\"]", "").split("\\|");
					TrackedPoint point = new TrackedPoint(tag.getKey(), Double.parseDouble(fields[1]), Double.parseDouble(fields[2]),
							Integer.parseInt(fields[3]), Integer.parseInt(fields[4]));
					// The package lets onData find the client of a breach.
					point.owner = client.packageName;
					points.add(point);
				}
			}
		}
		geofenceStore.update(points);
		// With no geofence left, the states are released.
		run(geofencing, !points.isEmpty());
	}

	/**
	 * Runs the in-vehicle tracker while a client of in-vehicle locations is kept.
	 */
	public final void updateTracking() {
		Map<?, Client> clients = queryClients(TYPE_IN_VEHICLE_LOCATION);
		// Does nothing until the tracker is set; LocationEngineServiceFactory calls this again
		// once it sets it.
		if (clients != null && tracking != null) {
			run(tracking, !clients.isEmpty());
		}
	}

	/**
	 * Starts the runner for the first request it serves and releases it after the last.
	 */
	private static void run(ServiceRunner<?, ?> runner, boolean requested) {
		// Released on each update with no request; started only when not running, so repeated
		// updates never restart it.
		if (!requested) {
			runner.releaseRunner();
		} else if (!runner.isRunning()) {
			runner.start();
		}
	}

	/**
	 * Runs the activity recognition while a client asks for activities or device holding.
	 */
	public final void updateActivityRecognition() {
		// Until activityRecognition is set, nothing runs.
		ServiceRunner<?, ?> runner = activityRecognition;
		Map<?, Client> clients = runner != null ? queryClients(TYPE_ACTIVITY, TYPE_DEVICE_HOLDING) : null;
		if (clients != null) {
			run(runner, !clients.isEmpty());
		}
	}

	/**
	 * Hands a batch of geofence breaches to the geofence clients, which are all of this app, as
	 * the engine is bound in its process: the fix as "location", whose extras hold the geofences as
	 * g_0, g_1, ... with their count as "numGeofences" and the batch type ("ingress" or "egress")
	 * as "context".
	 */
	@Override
	public final void onData(LocationEventHandler.DataCallback callback, LocationFix location) {
		SQLiteDatabase database = database();
		if (database == null || !(location instanceof LocationBatch)) {
			return;
		}
		LocationBatch batch = (LocationBatch) location;
		Bundle extras = new Bundle();
		for (ClusterPoint breach : batch.breaches) {
			Client client = ClientDatabase.findClient(database, new ClientKey(TYPE_GEOFENCE, breach.geofence.owner));
			// a geofence removed since the fix has no tag left
			String value = client != null ? client.getTag(breach.geofence.id) : null;
			if (value != null) {
				// The index is the count so far, so a skipped breach leaves no gap. With three
				// breaches and the second one removed, the extras are g_0 and g_1.
				extras.putString("g_" + extras.size(), value);
			}
		}
		if (extras.size() > 0) {
			// Counted before "numGeofences" and "context" are added, so it counts geofences only.
			extras.putString("numGeofences", String.valueOf(extras.size()));
			// The batch type, "ingress" or "egress", per the comment above.
			extras.putString("context", batch.geofenceId);
			Location fix = EngineUtils.toLocation(batch);
			fix.setExtras(extras);
			deliver(TYPE_GEOFENCE, new Intent().putExtra("location", fix));
		}
	}

	/**
	 * Sends the event to the receiver class of each client of the type, as an explicit broadcast
	 * carrying the event's action and extras.
	 */
	public final void deliver(String type, Intent event) {
		Context context = this.context;
		// After shutdown this is null, so nothing is sent.
		Map<?, Client> clients = queryClients(type);
		if (clients == null) {
			return;
		}
		for (Client client : clients.values()) {
			// setClassName makes the broadcast explicit, which receivers declared in the manifest
			// need from Android 8 on. Each client gets its own copy of the event.
			context.sendBroadcast(new Intent(event).setClassName(client.packageName, client.receiverClass));
		}
	}

	@Override
	public void onShutdown(Map<String, Object> data) {
		// the app stopped the engine: no event goes out any more
		shutdown();
	}

	@Override
	public void shutdown() {
		// Only drops the context; the clients stay in the database for the next start.
		context = null;
	}
}
