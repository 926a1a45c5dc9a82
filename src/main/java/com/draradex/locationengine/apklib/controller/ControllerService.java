package com.draradex.locationengine.apklib.controller;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.draradex.locationengine.apklib.ClientDatabase;
import com.draradex.locationengine.apklib.LocationEngineListener;
import com.draradex.locationengine.apklib.client.Client;

import java.util.Map;

/**
 * Keeps the clients' requests in {@link ClientDatabase}, so they survive a restart, and hands the
 * engine's events to the receiver class each client names.
 */
public class ControllerService implements LocationEngineListener {
	/**
	 * Client types, one per request kind. A client of a type names the app's receiver that decodes
	 * the events of that kind.
	 */
	public static final String TYPE_GEOFENCE = "geofence";
	public static final String TYPE_ACTIVITY = "activity";
	public static final String TYPE_DEVICE_HOLDING = "deviceHolding";
	public static final String TYPE_IN_VEHICLE_LOCATION = "inVehicleLocation";

	/**
	 * Null once shut down, after which nothing is kept or sent.
	 */
	Context context;

	ControllerService(Context context) {
		this.context = context;
	}

	private SQLiteDatabase database() {
		Context context = this.context;
		return context != null ? ClientDatabase.getInstance(context).database : null;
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
			if (client.tags != null) {
				for (Map.Entry<String, String> tag : client.tags.entrySet()) {
					kept.putTag(tag.getKey(), tag.getValue());
				}
			}
			kept.receiverClass = client.receiverClass;
			ClientDatabase.updateClient(database, kept);
		}
	}

	/**
	 * Removes the keys of the client's tags from the client kept, and the client once it has no tag
	 * left.
	 */
	public final void removeTags(Client client) {
		SQLiteDatabase database = database();
		Client kept = database != null ? ClientDatabase.findClient(database, client.getKey()) : null;
		if (kept == null || client.tags == null) {
			return;
		}
		for (String key : client.tags.keySet()) {
			kept.removeTag(key);
		}
		if (kept.tags == null || kept.tags.isEmpty()) {
			ClientDatabase.deleteClient(database, kept.getKey());
		} else {
			ClientDatabase.updateClient(database, kept);
		}
	}

	public final void removeClient(Client client) {
		SQLiteDatabase database = database();
		if (database != null) {
			ClientDatabase.deleteClient(database, client.getKey());
		}
	}

	/**
	 * Sends the event to the receiver class of each client of the type, as an explicit broadcast
	 * carrying the event's action and extras.
	 */
	public final void deliver(String type, Intent event) {
		Context context = this.context;
		Map<?, Client> clients = context != null ? ClientDatabase.getInstance(context).queryClients(new String[] {type}) : null;
		if (clients == null) {
			return;
		}
		for (Client client : clients.values()) {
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
		context = null;
	}
}
