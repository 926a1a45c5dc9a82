/*
 * A bounded in-memory cache that keeps values in an access-ordered synchronized map, stamps each
 * entry with its last read or write time, and hands expiry to a background task. attachTo must run
 * first: it creates the purge task and fetches its thread pool, and until then put stores nothing.
 * put evicts the least recently used key once the map is full and, at most once per maxAgeMillis,
 * queues the purge task, which drops entries idle for longer than that age. setActive raises or
 * clears a burst flag, and while it is raised, eviction and purge scheduling are suspended.
 */
package com.draradex.locationengine.apklib.cache;

import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.tracking.EngineCallback;
import com.draradex.locationengine.tracking.LocationEngine;
import com.draradex.locationengine.threading.ThreadPool;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class Cache<K, V> implements EngineCallback {

    /**
     * Holds a value and the time in milliseconds of its last get or put, which the purge task
     * compares against maxAgeMillis.
     */
    static final class CacheEntry<V> {
        V value;
        long lastAccess;
    }

    final String name;
    final int maxEntries;
    final long maxAgeMillis;

    Map<K, CacheEntry<V>> entries;

    /**
     * 1 while setActive(true) is in force and 0 otherwise; put reads it to decide whether to evict
     * and whether to queue a purge.
     */
    AtomicInteger burstFlag = new AtomicInteger(0);
    /**
     * Starts at construction time, so the first purge can be queued only after maxAgeMillis (24
     * seconds) has passed.
     */
    AtomicLong lastPurgeTime = new AtomicLong(System.currentTimeMillis());

    Runnable purgeTask;
    ThreadPool threadPool;

    public Cache(String name) {
        // Capacity 0, load factor 0.75 and access order true: each get or put of a key moves it to
        // the end, so iteration runs from least to most recently used.
        this.entries = Collections.synchronizedMap(new LinkedHashMap<K, CacheEntry<V>>(0, 0.75f, true));
        this.name = name;
        this.maxEntries = 2500;
        this.maxAgeMillis = 24000L;
    }

    /**
     * Returns null both for a missing key and for a key stored with a null value; the map's own
     * get is what moves a hit to the most-recent end.
     */
    public final synchronized V get(K key){
        V value = null;
        Map<K, CacheEntry<V>> entries = this.entries;
        CacheEntry<V> entry = null;

        if (entries != null) {
            entry = entries.get(key);

            if (entry != null) {
                value = entry.value;
                entry.lastAccess = System.currentTimeMillis();
            }
        }

        return value;
    }

    @SuppressWarnings("rawtypes")
    public final synchronized void put(K key, V value) {
        Map<K, CacheEntry<V>> entries = this.entries;
        AtomicInteger burstFlag = this.burstFlag;
        AtomicLong lastPurgeTime = this.lastPurgeTime;
        ThreadPool threadPool = this.threadPool;
        Runnable purgeTask = this.purgeTask;
        long now = System.currentTimeMillis();

        // Until attachTo has set threadPool and purgeTask, every put returns here without storing
        // anything.
        if (entries != null && burstFlag != null && lastPurgeTime != null && threadPool != null && purgeTask != null) {
            CacheEntry entry = entries.get(key);
            if (entry == null) {
                // Only a new key can trigger eviction, and at most one key is removed per put;
                // while the burst flag is set nothing is removed, so the map may grow past
                // maxEntries (2500).
                if (entries.size() >= this.maxEntries) {
                    if (burstFlag.get() == 0) {
                        // entries are kept in access order, so the first key is the least recently used
                        Set<K> entrySet = entries.keySet();
                        synchronized (entries) {
                            Iterator<K> iterator = entrySet.iterator();
                            if (iterator.hasNext()) {
                                iterator.next();
                                iterator.remove();
                            }
                        }
                    }
                }

                entry = new CacheEntry();
                entries.put(key, entry);
            }
            entry.value = value;
            entry.lastAccess = now;

            // time for maintenance?
            if (now - lastPurgeTime.get() > this.maxAgeMillis) {
                if (burstFlag.get() == 0) {
                    lastPurgeTime.set(now);
                    threadPool.execute(purgeTask);
                }
            }
        }
    }

    @Override
    public final synchronized void setActive(boolean active) {
        AtomicInteger burstFlag = this.burstFlag;
        if (burstFlag != null) {
            burstFlag.set(active ? 1 : 0);
            new StringBuilder().append("burstFlag=").append(burstFlag.get());
        }
    }

    @Override
    public final void attachTo(LocationEngine engine) {
        // The pool name is the cache name plus a fixed suffix, for example
        // DefaultGeomCacheServicePurgeThreadPool.
        this.threadPool = engine.components.runnerManager.getThreadPool(new StringBuilder().append(this.name).append("PurgeThreadPool").toString());
        // The task runs on the pool without the cache's own lock, holding only the map's lock
        // while it iterates, as a synchronized map requires.
        this.purgeTask = new Runnable() {

            @Override
            public void run() {
                Map<K, CacheEntry<V>> entries = Cache.this.entries;
                Collection<CacheEntry<V>> values;
                long now;
                int n = 0;

                if (entries != null) {
                    values = entries.values();
                    now = System.currentTimeMillis();

                    // stop at the first entry that is still fresh; older ones come first in access order
                    synchronized (entries) {
                        Iterator<CacheEntry<V>> iterator = values.iterator();
                        // Example: with now 100000, an entry last accessed at 70000 is 30000 ms
                        // old and removed; one at 80000 is 20000 ms old and ends the loop.
                        while (iterator.hasNext() && now - iterator.next().lastAccess > Cache.this.maxAgeMillis) {
                            iterator.remove();
                            n++;
                        }
                    }

                    new StringBuilder().append("[").append(Thread.currentThread().getName()).append("]").append("purged ").append(n).append(" value(s)");
                }
            }
        };
    }
}
