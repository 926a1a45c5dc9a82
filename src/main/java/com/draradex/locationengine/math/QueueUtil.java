package com.draradex.locationengine.math;

import java.util.Collection;
import java.util.Iterator;

public final class QueueUtil
{
    /**
     * adds an object to a queue if it is not contained by reference identity.
     */
    public static <T> boolean addIfAbsent(Collection<T> queue, T object)
    {
        // Matches by identity, not equals, in a linear scan. The check and the add are separate
        // steps.
        boolean added = true;

        for (T next: queue) {
            if (object == next) {
                added = false;

                break;
            }
        }

        if (added) {
            queue.add(object);
        }

        return added;
    }

    /**
     * removes an object from a queue by reference identity.
     */
    public static <T> boolean removeIdentity(Collection<T> queue, T object)
    {
        // Removes only the first identical element.
        boolean removed = false;

        for (Iterator<T> cursor = queue.iterator(); cursor.hasNext(); ) {
            T current = cursor.next();

            if (object == current) {
                cursor.remove();

                removed = true;

                break;
            }
        }

        return removed;
    }
}
