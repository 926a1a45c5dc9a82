/*
 * Writes each key/value pair as ["key"|"value"] and joins the pairs with commas. Every "|" in a
 * key becomes "%7C", so the first "|" the parser finds is always the separator. Values are written
 * unchanged, and a null or empty list returns null.
 */
package com.draradex.locationengine.route.codec;

import com.draradex.locationengine.core.geofence.data.PlaceKey;

import java.util.List;

/**
 * serializes key/value pairs as ["key"|"value"] entries separated by commas
 */
public final class PlaceKeySerializer {
    public static String serialize(final List<PlaceKey> nodes) {

        final int count = nodes == null ? 0 : nodes.size();
        final boolean hasNodes = count > 0;

        String string;

        if (!hasNodes) {

            string = null;
        }
        else {

            final StringBuilder b = new StringBuilder();

            PlaceKey node;

            String key;
            String value;

            final String separatorSearch = "|";
            final String separatorReplace = "%7C";

            for (int ii = 0; ii < count; ii++) {

                node = nodes.get(ii);

                if (ii > 0) {
                    b.append(",");
                }

                key = node.key;

                if (key.indexOf(separatorSearch) != -1) {

                    // The "|" is escaped because replaceAll takes a regex; for example, key "a|b"
                    // with value "c" is written as ["a%7Cb"|"c"].
                    key = key.replaceAll("\\" + separatorSearch, separatorReplace);
                }

                b.append("[\"");
                b.append(key);
                b.append("\"|\"");

                value = node.value;
                b.append(value);

                b.append("\"]");
            }

            string = b.toString();
        }

        return string;
    }
}
