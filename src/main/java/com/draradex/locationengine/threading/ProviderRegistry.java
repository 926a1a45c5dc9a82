/*
 * Hands out named pools of three kinds: plain, delayed and network. Each pool is created on first
 * request with a scheduler from the matching factory chain and cached by name. Getters return null
 * until attachTo has set the context. A cached pool whose name is null, which is the mark left by
 * ThreadPool.release, is replaced by a fresh one on the next request. Factories added later are
 * tried before the ones given to the constructor.
 */
package com.draradex.locationengine.threading;

import com.draradex.locationengine.core.Attachable;
import com.draradex.locationengine.core.ComponentAccessor;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ProviderRegistry<T extends ComponentAccessor> implements Attachable<T>
{
	/**
	 * Caches the plain pools by name; each getter locks its own map while looking up and creating.
	 */
	Map<String, ThreadPool> threadPools = new ConcurrentHashMap<String, ThreadPool>();
	Map<String, NetworkPool> networkPools = new ConcurrentHashMap<String, NetworkPool>();
	Map<String, ScheduledPool> delayedPools = new ConcurrentHashMap<String, ScheduledPool>();
	/**
	 * Each chain starts with the factory passed to the constructor.
	 */
	final FactoryChain<DelayedScheduler> delayedSchedulerFactories;
	final FactoryChain<TaskScheduler> networkSchedulerFactories;
	final FactoryChain<Scheduler> schedulerFactories;
	public ComponentAccessor context;

	public ProviderRegistry(Factory<Scheduler> schedulerFactory, Factory<DelayedScheduler> delayedSchedulerFactory, Factory<TaskScheduler> networkSchedulerFactory)
	{
		this.schedulerFactories = new FactoryChain<Scheduler>(schedulerFactory);
		this.delayedSchedulerFactories = new FactoryChain<DelayedScheduler>(delayedSchedulerFactory);
		this.networkSchedulerFactories = new FactoryChain<TaskScheduler>(networkSchedulerFactory);
	}

	public final void addNetworkSchedulerFactory(Factory<TaskScheduler> factory)
	{
		FactoryChain<TaskScheduler> factories = this.networkSchedulerFactories;
		if (factories != null)
			factories.addFirst(factory);
	}

	public final void addSchedulerFactory(Factory<Scheduler> factory)
	{
		FactoryChain<Scheduler> factories = this.schedulerFactories;
		if (factories != null)
			factories.addFirst(factory);
	}

	public final void addDelayedSchedulerFactory(Factory<DelayedScheduler> factory)
	{
		FactoryChain<DelayedScheduler> factories = this.delayedSchedulerFactories;
		if (factories != null)
			factories.addFirst(factory);
	}

	@Override
	public final void attachTo(T context)
	{
		this.context = context;
	}

	/**
	 * The name must not be null, because name.equals is called on it. Keys are scanned one by one:
	 * a live match is returned at once, while a released match ends the scan and is overwritten by
	 * the put below. For example, asking for "gps" after its pool was released gives a new pool
	 * under "gps".
	 */
	public final ScheduledPool getDelayedPool(String name)
	{
		final Map<String, ScheduledPool> threadPools = this.delayedPools;
		final FactoryChain<DelayedScheduler> factories = this.delayedSchedulerFactories;
		final ComponentAccessor context = this.context;
		if (threadPools != null && factories != null && context != null)
		{
			Iterator<String> it;
			synchronized (threadPools)
			{
				for (it = threadPools.keySet().iterator(); it.hasNext();)
				{
					String key = it.next();
					if (name.equals(key))
					{
						ScheduledPool value = threadPools.get(key);
						if (value != null && value.name != null)
							return value;
						else
							break;
					}
				}
				// Creation happens inside the lock, so one pool is made per name.
				ScheduledPool ret = new ScheduledPool(name, factories.create(context, name));
				threadPools.put(name, ret);
				return ret;
			}
		}
		else
			return null;
	}

	/**
	 * Follows the same lookup rules as getDelayedPool, and the name must likewise be non-null.
	 */
	public final NetworkPool getNetworkPool(String name)
	{
		final Map<String, NetworkPool> threadPools = this.networkPools;
		final FactoryChain<TaskScheduler> factories = this.networkSchedulerFactories;
		final ComponentAccessor context = this.context;
		if (threadPools != null && factories != null && context != null)
		{
			Iterator<String> it;
			synchronized (threadPools)
			{
				for (it = threadPools.keySet().iterator(); it.hasNext();)
				{
					String key = it.next();
					if (name.equals(key))
					{
						NetworkPool value = threadPools.get(key);
						if (value != null && value.name != null)
							return value;
						else
							break;
					}
				}
				// As for delayed pools, creation runs inside the lock.
				NetworkPool ret = new NetworkPool(name, factories.create(context, name));
				threadPools.put(name, ret);
				return ret;
			}
		}
		else
			return null;
	}

	/**
	 * Follows the same lookup rules as the other getters, but creates a plain ThreadPool that runs
	 * tasks without delay.
	 */
	public final ThreadPool getThreadPool(String name)
	{
		final Map<String, ThreadPool> threadPools = this.threadPools;
		final FactoryChain<Scheduler> factories = this.schedulerFactories;
		final ComponentAccessor context = this.context;
		if (threadPools != null && factories != null && context != null)
		{
			Iterator<String> it;
			synchronized (threadPools)
			{
				for (it = threadPools.keySet().iterator(); it.hasNext();)
				{
					String key = it.next();
					if (name.equals(key))
					{
						ThreadPool value = threadPools.get(key);
						if (value != null && value.name != null)
							return value;
						else
							break;
					}
				}
				// As for the other getters, creation happens inside the lock, so one thread pool is
				// made per name.
				ThreadPool ret = new ThreadPool(name, factories.create(context, name));
				threadPools.put(name, ret);
				return ret;
			}
		}
		else
			return null;
	}
}
