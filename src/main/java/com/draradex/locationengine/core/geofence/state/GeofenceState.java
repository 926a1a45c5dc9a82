/*
 * Drives the geofence engine as a message-driven state machine that hands control between a
 * passive geofence state, a stationary detector and an orbit state. Each sub-state is started by a
 * START message and reports back with an END message, and dispatch switches the node's tag before
 * queuing the next start. Ingress and egress batches are filtered by each geofence's event setting
 * and forwarded to listeners, while the geofences the device is inside are kept as a serialized
 * key list under one property. Any exception falls back to the geofence state.
 */
package com.draradex.locationengine.core.geofence.state;

import com.draradex.locationengine.core.PropertyStore;
import com.draradex.locationengine.geofence.GeofenceParams;
import com.draradex.locationengine.route.codec.PlaceKeyParser;
import com.draradex.locationengine.route.codec.PlaceKeySerializer;
import com.draradex.locationengine.core.geofence.data.BreachEvent;
import com.draradex.locationengine.core.geofence.data.ClusterPoint;
import com.draradex.locationengine.core.geofence.data.LocationBatch;
import com.draradex.locationengine.core.geofence.data.PlaceKey;
import com.draradex.locationengine.core.geofence.state.states.OrbitState;
import com.draradex.locationengine.core.geofence.state.states.PassiveState;
import com.draradex.locationengine.messaging.MessageNode;
import com.draradex.locationengine.messaging.ProcessorNode;
import com.draradex.locationengine.stationary.StationaryDetector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public final class GeofenceState extends ProcessorNode<GeofenceParams> {

    PassiveState passiveState;

    StationaryDetector stationaryState;

    OrbitState orbitState;

    /**
     * Persists the ingress key list; nulled by resetState, after which location batches no longer
     * update it.
     */
    PropertyStore store;

    public GeofenceState(GeofenceParams params) {
        super(params, "GEOFENCE_STATE");
        this.store = params.components.locationEngineSimpleDataStore;
        this.passiveState = new PassiveState(params);
        this.orbitState = new OrbitState(params);
        this.stationaryState = new StationaryDetector(params);
    }

    @Override
    public final void process() {
        // Queues the start message to itself instead of starting a sub-state directly, so startup
        // goes through the same dispatch path as every later transition.
        enqueue(this, "GEOFENCE_START", null);
    }

    @Override
    protected final void dispatch(MessageNode from, String type, Object message) {
        // Drops every message while no tag is set.
        if (tag == null) {
            return;
        }

        try {

            if (type == "GEOFENCE_START") {
                if (passiveState != null) {
                    passiveState.enqueue(this, "GEOFENCE_START", null);
                }

            } else if (type == "GEOFENCE_EGRESS_LOCATION") {

                final LocationBatch batch = (LocationBatch) message;

                // Listeners get the filtered copy, but the stored list below is updated from every
                // breach in the batch, whatever its event code.
                filterBreaches(batch, true);

                final PropertyStore store = this.store;
                if (store != null) {

                    // batch.breaches is the unfiltered queue; filterBreaches leaves it unchanged.
                    final Queue<ClusterPoint> breaches = batch.breaches;
                    if (breaches == null || breaches.peek() == null) {
                        return;
                    }

                    // With no stored list the size is 0, so nothing is removed and the store is
                    // left as it was.
                    final String ingressGeofenceIdsValue = store.getProperty("ingressGeofenceKeys");
                    final List<PlaceKey> ingressGeofenceIds = ingressGeofenceIdsValue != null ? PlaceKeyParser.parse(ingressGeofenceIdsValue) : null;

                    final int ingressGeofenceIdsSize = ingressGeofenceIds != null ? ingressGeofenceIds.size() : 0;
                    if (ingressGeofenceIdsSize > 0) {

                        int egresses = 0;

                        // Each breach removes at most one matching key. Example: stored [A, B] and
                        // breaches for B and C leave [A] with one egress.
                        for (ClusterPoint breach : breaches) {
                            PlaceKey key = breach.geofence.getKey();
                            for (Iterator<PlaceKey> iterator = ingressGeofenceIds.iterator(); iterator.hasNext(); ) {
                                if (key.equals(iterator.next())) {
                                    iterator.remove();
                                    egresses++;
                                    break;
                                }
                            }
                        }

                        // Writes back only when something was removed, avoiding a needless store
                        // write.
                        if (egresses > 0) {
                            store.setProperty("ingressGeofenceKeys", PlaceKeySerializer.serialize(ingressGeofenceIds));
                        }
                    }
                }

            } else if (type == "GEOFENCE_INGRESS_LOCATION") {

                final LocationBatch batch = (LocationBatch) message;

                filterBreaches(batch, false);

                final PropertyStore store = this.store;
                if (store != null) {

                    final Queue<ClusterPoint> breaches = batch.breaches;
                    if (breaches == null || breaches.peek() == null) {
                        return;
                    }

                    String ingressGeofenceIdsValue = store.getProperty("ingressGeofenceKeys");
                    List<PlaceKey> ingressGeofenceIds = ingressGeofenceIdsValue != null ? PlaceKeyParser.parse(ingressGeofenceIdsValue) : null;
                    if (ingressGeofenceIds == null) {
                        ingressGeofenceIds = new ArrayList<>();
                    }

                    int ingresses = 0;

                    for (ClusterPoint breach : breaches) {
                        final PlaceKey key = breach.geofence.getKey();
                        // Size is read per breach, so a key added earlier in this batch is found
                        // and not added twice.
                        final int ingressGeofenceIdsSize = ingressGeofenceIds.size();
                        boolean hit = false;
                        for (int x = 0; x < ingressGeofenceIdsSize; ++x) {
                            if (key.equals(ingressGeofenceIds.get(x))) {
                                hit = true;
                                break;
                            }
                        }
                        if (!hit) {
                            ingresses++;
                            ingressGeofenceIds.add(key);
                        }
                    }

                    // Example: stored [A] and breaches for A and B store [A, B]; if every key was
                    // already present, nothing is written.
                    if (ingresses > 0) {
                        String values = PlaceKeySerializer.serialize(ingressGeofenceIds);
                        store.setProperty("ingressGeofenceKeys", values);
                    }
                }

            } else if (type == "GEOFENCE_PASSIVE_LOCATION") {

                final LocationBatch batch = (LocationBatch) message;

                // Passive batches go to listeners whole, with no event filtering and no store
                // update.
                notifyListeners(batch);

            } else if (type == "GEOFENCE_END") {
                // Sets the tag before queuing, so the stationary start is dispatched under the new
                // state; the same order holds for each transition below.
                setTag("STATIONARY_STATE");
                enqueue(this, "STATIONARY_START", null);

            } else if (type == "GEOFENCE_END_ORBIT") {
                setTag("GEOFENCE_ORBIT_STATE");
                enqueue(this, "GEOFENCE_ORBIT_START", null);
            } else if (type == "STATIONARY_START") {
                // Null after resetState, so a late start message is ignored.
                if (stationaryState != null) {
                    stationaryState.enqueue(this, "STATIONARY_START", null);
                }

            } else if (type == "STATIONARY_END") {
                setTag("GEOFENCE_STATE");
                enqueue(this, "GEOFENCE_START", null);

            } else if (type == "GEOFENCE_ORBIT_START") {
                if (orbitState != null) {
                    orbitState.enqueue(this, "GEOFENCE_ORBIT_START", null);
                }

            } else if (type == "GEOFENCE_ORBIT_END") {
                setTag("GEOFENCE_STATE");
                enqueue(this, "GEOFENCE_START", null);

            } else if (type == "GEOFENCE_ORBIT_END_STATIONARY") {
                setTag("STATIONARY_STATE");
                enqueue(this, "STATIONARY_START", null);
            }

        } catch (Exception e) {
            // Any failure, including an unknown event code from fromCode, returns to the geofence
            // state and restarts the passive state.
            e.printStackTrace();
            new StringBuilder("ERROR[").append(e.getMessage()).append("]");
            setTag("GEOFENCE_STATE");
            enqueue(this, "GEOFENCE_START", null);
        }
    }

    @Override
    protected final void resetState() {
        // Releases each sub-state once and nulls it, so a second reset or later start messages
        // skip it.
        if (passiveState != null) {
            passiveState.release();
            passiveState = null;
        }
        if (orbitState != null) {
            orbitState.release();
            orbitState = null;
        }
        if (stationaryState != null) {
            stationaryState.release();
            stationaryState = null;
        }
        store = null;
    }

    /* emits a copy of the batch holding only the breaches whose geofence listens for this direction */
    private void filterBreaches(LocationBatch batch, boolean egress) {
        final Queue<ClusterPoint> breaches = batch.breaches;
        if (breaches == null || breaches.peek() == null) {
            return;
        }

        final LinkedList<ClusterPoint> filteredBreaches = new LinkedList<>();

        for (ClusterPoint breach : breaches) {
            // Throws IllegalArgumentException for an unknown code, which aborts the whole filter
            // and reaches the catch in dispatch.
            final BreachEvent event = BreachEvent.fromCode(breach.geofence.event);
            if ((event == BreachEvent.INGRESS_EGRESS) ||
                (egress && event == BreachEvent.EGRESS) ||
                (!egress && event == BreachEvent.INGRESS)) {
                filteredBreaches.add(breach);
            }
        }

        // Nothing is emitted when no breach listens for this direction.
        if (filteredBreaches.size() > 0) {
            // The LocationBatch constructor only copies the LocationFix part, so the id and
            // filtered queue are set by hand.
            LocationBatch geofenceData = new LocationBatch(batch);
            geofenceData.geofenceId = batch.geofenceId;
            geofenceData.breaches = filteredBreaches;
            notifyListeners(geofenceData);
        }
    }
}
