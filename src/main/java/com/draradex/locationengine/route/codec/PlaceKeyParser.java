/*
 * Splits a string of ["key"|"value"] entries on "]" and cuts each piece at fixed offsets around
 * its first "|" to get the key and value. Any "%7C" in a key is turned back into "|". A null input
 * returns null. A piece with no "|" is skipped, so an empty string gives an empty list.
 */
package com.draradex.locationengine.route.codec;

import com.draradex.locationengine.core.geofence.data.PlaceKey;

import java.util.ArrayList;
import java.util.List;

/**
 * parses key/value pairs written as ["key"|"value"] entries separated by commas
 */
public final class PlaceKeyParser {
    public static List<PlaceKey> parse(final String string) {

        final String[] strings = string == null ? null : string.split("]");
        final int length = strings == null ? 0 : strings.length;

        ArrayList<PlaceKey> nodes;

        if (length <= 0) {

            nodes = null;
        }
        else {

            nodes = new ArrayList<PlaceKey>(length);

            String pair;
            PlaceKey node;

            int pivot;

            String key;
            String value;

            final String startPattern = ",";
            final String separatorPattern = "|";

            final String oldSeparatorPattern = "%7C";
            final String newSeparatorPattern = "|";

            for (int ii = 0; ii < length; ii++) {

                pair = strings[ii];
                pivot = pair.indexOf(separatorPattern);

                if (pivot == -1) {

                    continue;
                }

                // Example: the piece ,["c"|"d" has its comma at 0, so the key starts at 3, after
                // the comma, bracket and quote. The pivot is 5 and the key ends at 4, before the
                // closing quote, which gives "c". The first entry has no comma, so it starts at 2.
                key = pair.substring(
                        pair.startsWith(startPattern) ? 3 : 2,
                        pivot - 1);

                if (key.indexOf(oldSeparatorPattern) != -1) {
                    key = key.replaceAll(oldSeparatorPattern, newSeparatorPattern);
                }

                // Skips the "|" and the opening quote and drops the closing quote; split has
                // already removed the "]". Values are not unescaped, which matches the serializer
                // writing them unchanged.
                value = pair.substring(
                        pivot + 2,
                        pair.length() - 1);

                node = new PlaceKey(key, value);

                nodes.add(node);
            }
        }

        return nodes;
    }
}
