package com.draradex.locationengine.apklib.concurrent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.core.service.ServiceTracker;
import com.draradex.locationengine.threading.DelayedScheduler;
import com.draradex.locationengine.threading.DurableRunnable;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs queued tasks from AlarmManager wakeups, each task once it is due. Alarms are armed
 * redundantly, through a broadcast intent and, on API 26+, an idle-allowed intent and two
 * listeners; whichever fires first cancels the rest.
 */
public final class AlarmScheduledRunnerService implements DelayedScheduler {
    Context context;
    AlarmManager alarmManager;
    PendingIntent exactAlarmIntent, idleAlarmIntent;
    AlarmReceiver receiver;
    AlarmListenerHolder exactListener, idleListener;
    ServiceTracker tracker;
    Queue<AlarmPendingTask> pending = new ConcurrentLinkedQueue<>();

    public AlarmScheduledRunnerService(final ComponentAccessor componentAccessor, final Context context, final String commonReceiverActionRoot) {
        // keep a reference to the context for later use
        this.context = context;

        // keep a reference to the alarm manager for later use
        alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);

        // keep a reference to the wakelock data service for later use
        tracker = componentAccessor.getWakeLockDataService();

        final IntentFilter intentFilter = new IntentFilter();
        // Each suffix gives its own action, and the action's hash code serves as the PendingIntent
        // request code, so the intents stay distinct.
        final String exactAlarmAction = commonReceiverActionRoot + "_EXACT_ALARM";
        intentFilter.addAction(exactAlarmAction);
        exactAlarmIntent = PendingIntent.getBroadcast(
                this.context,
                exactAlarmAction.hashCode(),
                new Intent(exactAlarmAction),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // create a alarm intent for the exact while idle case if we are on API 26 or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String idleAlarmAction = commonReceiverActionRoot + "_EXACT_AND_ALLOW_WHILE_IDLE_ALARM";
            intentFilter.addAction(idleAlarmAction);
            idleAlarmIntent = PendingIntent.getBroadcast(
                    this.context,
                    idleAlarmAction.hashCode(),
                    new Intent(idleAlarmAction),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // register a alarm receiver for intents based on the action constants defined above; only
        // senders holding the app's signature permission, such as its own alarms, reach it
        receiver = new AlarmReceiver(this);
        this.context.registerReceiver(receiver, intentFilter, this.context.getPackageName() + ".permission.ENGINE_BROADCAST", null);

        // create alarm listeners if we are on API 26 or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            exactListener = new AlarmListenerHolder();
            exactListener.action = commonReceiverActionRoot + "_EXACT_LISTENER";
            // Clearing armed stops cancelAlarms from cancelling a listener that has already fired.
            exactListener.listener = new AlarmManager.OnAlarmListener() {
                @Override
                public final void onAlarm() {
                    AlarmListenerHolder holder = exactListener;
                    if (holder != null) {
                        holder.armed = 0;
                        runPending(holder.action);
                    }
                }
            };

            idleListener = new AlarmListenerHolder();
            idleListener.action = commonReceiverActionRoot + "_EXACT_AND_ALLOW_WHILE_IDLE_LISTENER";
            idleListener.listener = new AlarmManager.OnAlarmListener() {
                @Override
                public final void onAlarm() {
                    AlarmListenerHolder holder = idleListener;
                    if (holder != null) {
                        holder.armed = 0;
                        runPending(holder.action);
                    }
                }
            };
        }
    }

    /**
     * A task may run only if it is not cancelled and, when it is a DurableRunnable, its pool and
     * task are both still set.
     */
    private static boolean isReadyToRun(final AlarmPendingTask holder) {
        boolean isReady = false;

        // only run holders that have not been canceled
        if (holder.state == 0) {
            isReady = true;

            // don't run a durable task whose pool or task has been released
            if (holder.task instanceof DurableRunnable) {
                final DurableRunnable task = (DurableRunnable) holder.task;
                // The non-short-circuit & is harmless here because both operands are plain field
                // reads.
                isReady = (task.pool != null & task.task != null);
            }
        }

        return isReady;
    }

    private void cancelAlarms() {
        if (alarmManager != null) {
            // cancel exact alarm
            if (exactAlarmIntent != null) {
                alarmManager.cancel(exactAlarmIntent);
            }

            // additionally cancel exact while idle and listener alarms if we are on API 26 or above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // cancel idle alarm
                if (idleAlarmIntent != null) {
                    alarmManager.cancel(idleAlarmIntent);
                }

                // cancel exact listener if armed
                if (exactListener != null && exactListener.armed == 1) {
                    alarmManager.cancel(exactListener.listener);
                    exactListener.armed = 0;
                }

                // cancel idle listener if armed
                if (idleListener != null && idleListener.armed == 1) {
                    alarmManager.cancel(idleListener.listener);
                    idleListener.armed = 0;
                }
            }
        }
    }

    @Override
    public final Object schedule(final Runnable task) {
        return schedule(task, 0L);
    }

    @Override
    public final Object schedule(final Runnable task, final long delay) {
        // Every call returns null, so cancel cannot target one task; it applies to the whole
        // queue.
        Queue<AlarmPendingTask> holders = pending;

        if (holders != null) {
            AlarmPendingTask holder = new AlarmPendingTask();
            holder.task = task;
            // Time is counted from boot, in milliseconds, to match ELAPSED_REALTIME_WAKEUP.
            holder.when = delay + SystemClock.elapsedRealtime();
            holders.add(holder);

            arm();
        }

        return null;
    }

    /**
     * Only one set of alarms exists at a time, so it is moved to the earliest time a pending task
     * is due. Example: a task with 60000 ms delay followed by one with 0 ms wakes at once, and the
     * first task gets its own wakeup after that.
     */
    private void arm() {
        final Queue<AlarmPendingTask> holders = pending;
        final AlarmManager alarmManager = this.alarmManager;
        final PendingIntent exactAlarmIntent = this.exactAlarmIntent;

        if (holders != null && alarmManager != null && exactAlarmIntent != null) {
            cancelAlarms();

            long when = Long.MAX_VALUE;

            for (AlarmPendingTask holder : holders) {
                if (isReadyToRun(holder)) {
                    when = Math.min(when, holder.when);
                }
            }

            if (when != Long.MAX_VALUE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // schedule exact alarm
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, exactAlarmIntent);

                    // schedule exact idle alarm and listeners if we are on API 26 and above
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        final PendingIntent idleAlarmIntent = this.idleAlarmIntent;

                        if (idleAlarmIntent != null) {
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, idleAlarmIntent);
                        }

                        final AlarmListenerHolder exactListener = this.exactListener;

                        if (exactListener != null) {
                            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, exactListener.action, exactListener.listener, null);
                            exactListener.armed = 1;
                        }

                        final AlarmListenerHolder idleListener = this.idleListener;

                        if (idleListener != null) {
                            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, idleListener.action, idleListener.listener, null);
                            idleListener.armed = 1;
                        }
                    }
                } else {
                    // Before KitKat, set() is used instead of setExact.
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, exactAlarmIntent);
                }
            }
        }
    }

    @Override
    public final void release() {
        cancelAlarms();

        exactListener = null;
        idleListener = null;

        if (receiver != null) {
            if (context != null) {
                context.unregisterReceiver(receiver);
            }

            receiver.owner = null;
            receiver = null;
        }

        exactAlarmIntent = null;
        idleAlarmIntent = null;

        if (pending != null) {
            pending.clear();
            pending = null;
        }

        tracker = null;
        context = null;
        alarmManager = null;
    }

    /**
     * The argument is ignored: every task still pending is flagged cancelled and every other entry
     * is dropped.
     */
    @Override
    public final void cancel(final Object task) {
        final Queue<AlarmPendingTask> holders = pending;

        if (holders != null) {
            cancelAlarms();

            synchronized (holders) {
                for (Iterator<AlarmPendingTask> i = holders.iterator(); i.hasNext(); ) {
                    AlarmPendingTask holder = i.next();

                    if (isReadyToRun(holder)) {
                        // mark it canceled, it gets removed on the next pass
                        holder.state = 1;
                    } else {
                        i.remove();
                    }
                }
            }
        }
    }

    /**
     * Called from the receiver or a listener. The action given is the tracker key, so start and
     * stop use the same key.
     */
    final void runPending(final String action) {
        final Queue<AlarmPendingTask> holders = pending;
        final ServiceTracker tracker = this.tracker;

        if (holders != null && tracker != null) {
            final int numHolders = holders.size();

            // Skipped before tracker.startTracking, so an empty queue leaves the tracker untouched.
            if (numHolders == 0) {
                return;
            }

            tracker.startTracking(action);

            try {
                // cancel all outstanding alarms
                cancelAlarms();

                final long now = SystemClock.elapsedRealtime();

                synchronized (holders) {
                    for (Iterator<AlarmPendingTask> i = holders.iterator(); i.hasNext(); ) {
                        AlarmPendingTask holder = i.next();

                        boolean isReadyToRun = isReadyToRun(holder);

                        // every task that is due runs; one not yet due stays queued
                        if (isReadyToRun && holder.when > now) {
                            continue;
                        }

                        if (isReadyToRun) {
                            holder.task.run();
                        }

                        // Cancelled or released entries, and the ones that ran, are removed.
                        i.remove();
                    }
                }

                // the next wakeup is set for the tasks still queued
                arm();

                new StringBuilder("numHolders=").append(holders.size());
            } finally {
                tracker.stopTracking(action);
            }
        }
    }

    static final class AlarmPendingTask {
        Runnable task;
        long when;
        int state; // 0 = pending; 1 = canceled
    }

    static final class AlarmListenerHolder {
        String action;
        AlarmManager.OnAlarmListener listener;
        int armed; // 0 = off; 1 = on
    }

    static final class AlarmReceiver extends BroadcastReceiver {
        AlarmScheduledRunnerService owner;

        AlarmReceiver(AlarmScheduledRunnerService owner) {
            this.owner = owner;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            AlarmScheduledRunnerService owner = this.owner;

            if (owner != null && !TextUtils.isEmpty(action)) {
                owner.runPending(action);
            }
        }
    }
}
