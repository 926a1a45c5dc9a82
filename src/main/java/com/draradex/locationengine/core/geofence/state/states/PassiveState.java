package com.draradex.locationengine.core.geofence.state.states;

import com.draradex.locationengine.core.geofence.data.ClusterPoint;
import com.draradex.locationengine.core.geofence.data.LocationBatch;
import com.draradex.locationengine.geofence.GeofenceParams;
import com.draradex.locationengine.geofence.GeofenceService;
import com.draradex.locationengine.messaging.MessageNode;

/**
 * The geofencing state outside every geofence. On GEOFENCE_START it attaches to GeofenceState and
 * starts the geofence service, whose breach batches it hands on as GEOFENCE_EGRESS_LOCATION,
 * GEOFENCE_INGRESS_LOCATION and GEOFENCE_PASSIVE_LOCATION. It stops the service, detaches and ends
 * with GEOFENCE_END when the service finds the device still, or with GEOFENCE_END_ORBIT when a fix
 * puts the device inside a geofence. A start while it runs changes nothing.
 */
public class PassiveState extends MessageNode<GeofenceParams> implements GeofenceService.EgressListener,
        GeofenceService.IngressListener, GeofenceService.PassiveListener, GeofenceService.ClusterChangeListener,
        GeofenceService.StateListener {

    GeofenceService service;

    final String stationaryEnd;

    final String clusterEnd;

    /**
     * Whether this state is the one inside a geofence; a fix that changes that ends it.
     */
    final boolean inside;

    public PassiveState(GeofenceParams params) {
        this(params, "GEOFENCE_END", "GEOFENCE_END_ORBIT", false);
    }

    PassiveState(GeofenceParams params, String stationaryEnd, String clusterEnd, boolean inside) {
        super(params);
        // Null once onReset has run; after that, starts and ends do nothing.
        this.service = params.service;
        this.stationaryEnd = stationaryEnd;
        this.clusterEnd = clusterEnd;
        this.inside = inside;
    }

    @Override
    protected final void onDirect(MessageNode<?> sender, String msgId, Object data) {
        GeofenceService service = this.service;
        if (service != null) {
            // The sender becomes the parent that receives the breach batches and the end.
            attach(sender, msgId);
            // the service's stop clears these queues, so each start fills them again
            service.egressListeners.add(this);
            service.ingressListeners.add(this);
            service.passiveListeners.add(this);
            service.clusterListeners.add(this);
            service.stateListeners.add(this);
            service.start();
        }
    }

    @Override
    protected final void onForwarded(MessageNode<?> parent, String msgId, Object data) {
    }

    @Override
    protected final void onReset() {
        // Stops the service and drops it for good, so this state never starts again.
        GeofenceService service = this.service;
        if (service != null) {
            service.stop();
            this.service = null;
        }
    }

    @Override
    public final void onEgressBatch(LocationBatch batch) {
        post(parent, "GEOFENCE_EGRESS_LOCATION", batch);
    }

    @Override
    public final void onIngressBatch(LocationBatch batch) {
        post(parent, "GEOFENCE_INGRESS_LOCATION", batch);
    }

    @Override
    public final void onPassiveBatch(LocationBatch batch) {
        post(parent, "GEOFENCE_PASSIVE_LOCATION", batch);
    }

    /**
     * The first point is the nearest geofence the device is inside, null when it is in none.
     */
    @Override
    public final void onClusterChanged(ClusterPoint nearestInside, ClusterPoint nearestOther) {
        // Ends only on a change of side: an inside state keeps running while a nearest inside
        // point exists, an outside one while none does.
        if ((nearestInside != null) != inside) {
            end(clusterEnd);
        }
    }

    @Override
    public final void onStateChanged(boolean isMoving) {
        if (!isMoving) {
            end(stationaryEnd);
        }
    }

    private void end(String msgId) {
        MessageNode parent = this.parent;
        GeofenceService service = this.service;
        // Needs both a parent and a service, so an end after reset posts nothing.
        if (parent != null && service != null) {
            // The service stops and the state detaches before the end is posted, so the parent
            // finds this state idle when the end arrives.
            service.stop();
            attach(null, null);
            post(parent, msgId, null);
        }
    }
}
