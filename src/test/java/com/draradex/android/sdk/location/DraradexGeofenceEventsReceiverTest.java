/*
 * Checks under Robolectric how the geofence receiver turns a location intent into events. The
 * fix's extras give the trigger context, a count and one encoded entry per index "g_i", and the
 * receiver hands the decoded list to onGeofenceEvents. The test also checks that a decoded event
 * survives Java serialization.
 */
package com.draradex.android.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DraradexGeofenceEventsReceiverTest {

    /**
     * Keeps the last list it is given, so the test can inspect it after onReceive returns.
     */
    static class AppReceiver extends DraradexGeofenceEventsReceiver {
        List<DraradexGeofenceEvent> received;

        @Override
        protected void onGeofenceEvents(Context context, List<DraradexGeofenceEvent> geofenceEvents) {
            received = geofenceEvents;
        }
    }

    @Test
    public void decodesEachEncodedGeofenceAndNullForAMalformedOne() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("context", "ingress");
        extras.putString("numGeofences", "2");
        // Quoted values separated by bars, with the id URL-encoded: %7C decodes to the bar in
        // "home|1".
        extras.putString("g_0", "[\"home%7C1\"|\"51.5\"|\"-0.12\"|\"150\"|\"1\"]");
        // The same values left unquoted; the test expects null at this index while the list still
        // holds two entries.
        extras.putString("g_1", "[\"work\"|51.6|-0.13|100|1]");
        Location location = new Location("draradex");
        location.setExtras(extras);
        AppReceiver receiver = new AppReceiver();

        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent().putExtra("location", location));

        assertEquals(2, receiver.received.size());
        DraradexGeofenceEvent event = receiver.received.get(0);
        assertEquals("home|1", event.getGeofenceId());
        assertEquals(51.5, event.getLatitude(), 0);
        assertEquals(-0.12, event.getLongitude(), 0);
        assertEquals(150, event.getRadius());
        assertEquals(1, event.getEvent());
        assertTrue(event.isIngress());
        assertNull(receiver.received.get(1));

        // an event goes through Java serialization, as in a serializable extra, without its fix
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writes the event to bytes and reads a copy back; only the id and ingress flag are
        // checked on the copy.
        new ObjectOutputStream(bytes).writeObject(event);
        DraradexGeofenceEvent copy = (DraradexGeofenceEvent) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("home|1", copy.getGeofenceId());
        assertTrue(copy.isIngress());
    }
}
