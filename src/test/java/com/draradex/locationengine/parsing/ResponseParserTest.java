package com.draradex.locationengine.parsing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.JsonReader;

import com.draradex.locationengine.core.scan.model.AccessPoint;
import com.draradex.locationengine.core.scan.model.ScanResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

    static ScanResponse parse(String json) throws Exception {
        return ResponseParser.parse(new JsonReader(new StringReader(json)));
    }

    @Test
    public void fillsGroupsAndPointsAndTakesTheLastTimestamps() throws Exception {
        ScanResponse response = parse("{\"z\":5,\"x\":[1,2],\"a\":["
                + "{\"z\":1,\"m\":[{\"z\":10,\"e\":123456,\"l\":42,\"j\":[1.5,2.5],\"y\":3,\"u\":-60.5,\"d\":true,"
                + "\"t\":-90.0,\"c\":6,\"q\":{\"r\":1}},{\"z\":20,\"e\":7}]},"
                + "{\"m\":[{\"z\":30}]}]}");

        assertEquals(2, response.groups.size());
        assertEquals(20, response.groups.get(0).timestamp);
        assertEquals(30, response.timestamp);
        AccessPoint point = response.groups.get(0).points.get(0);
        assertEquals(123456, point.mac);
        assertEquals(42, point.ssid);
        assertArrayEquals(new double[] {1.5, 2.5}, point.values, 0);
        assertEquals(3, point.security);
        assertEquals(-60.5, point.signal, 0);
        assertTrue(point.hidden);
        assertEquals(-90.0, point.noise, 0);
        assertEquals(6, point.channel);

        assertThrows(IllegalStateException.class, () -> parse("{\"a\":[{\"m\":[{\"d\":\"yes\"}]}]}"));
    }
}
