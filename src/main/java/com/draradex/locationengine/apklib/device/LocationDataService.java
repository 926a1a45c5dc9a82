/*
 * Streams GPS fixes into the engine as LocationFix records and reports failures to the error data
 * service. init builds the location manager, a listener and a handler on the calling thread. start
 * resets the clock offset and posts a message so the handler requests updates, and stop removes
 * them again. Each callback converts a Location into a LocationFix with an age in milliseconds,
 * and a disabled provider is reported as unavailable. A permission check guards each location
 * manager call, and a denied permission or a thrown exception is reported as ErrorData rather than
 * rethrown.
 */
package com.draradex.locationengine.apklib.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.draradex.logging.ExceptionLog;
import com.draradex.locationengine.core.ComponentAccessor;
import com.draradex.locationengine.core.service.ErrorDataService;
import com.draradex.locationengine.model.ErrorData;
import com.draradex.locationengine.model.LocationFix;

import java.util.Map;

public final class LocationDataService extends com.draradex.locationengine.core.service.LocationDataService<ComponentAccessor> {
    Context context;
    LocationManager locationManager;
    GpsLocationListener listener;
    Handler handler;
    /**
     * Difference between wall-clock time and the first fix's own timestamp after each start;
     * Long.MIN_VALUE means it has not been measured yet.
     */
    long clockOffset;
    ErrorDataService callback;

    public LocationDataService(Context context) {
        this.context = context;
    }

    @Override
    protected final void init(ComponentAccessor componentAccessor) {
        Context context = this.context;

        if (context != null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            listener = new GpsLocationListener(this);

            // The no-argument Handler binds to the looper of the thread running init. The update
            // request made here, and the listener callbacks it registers without a looper,
            // therefore run on that thread.
            handler = new Handler() {
                @Override
                public final void handleMessage(final Message message) {
                    final Context context = LocationDataService.this.context;
                    final LocationManager locationManager = LocationDataService.this.locationManager;
                    final GpsLocationListener listener = LocationDataService.this.listener;
                    final ErrorDataService errorCallback = LocationDataService.this.callback;

                    final String provider = LocationManager.GPS_PROVIDER;
                    // Zero minimum time and zero minimum distance ask for every update the GPS
                    // provider produces.
                    final long minTime = 0;
                    final float minDistance = 0;

                    // All four references must still be set, so after release the message does
                    // nothing. The error callback is required too, because every failure path
                    // reports through it.
                    if (context != null && locationManager != null && listener != null && errorCallback != null) {
                        final String permission = Manifest.permission.ACCESS_FINE_LOCATION;
                        final int permissionResult = context.checkPermission(permission, Process.myPid(), Process.myUid());
                        final boolean permissionGranted = PackageManager.PERMISSION_GRANTED == permissionResult;

                        if (permissionGranted) {
                            try {
                                locationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
                            } catch (final Exception exception) {
                                ExceptionLog.logException("DefaultLocationDataService", exception);
                                errorCallback.reportError(new ErrorData(exception));
                            }
                        } else {
                            errorCallback.reportError(new ErrorData("Permission not granted: " + permission));
                        }
                    }
                }
            };

            // The handler reads this field when it handles the message, not when it is built, so
            // taking it after creating the handler works as long as start follows init.
            callback = componentAccessor.getErrorDataService();
        }
    }

    @Override
    protected final void start(Map<String, Object> properties) {
        Handler handler = this.handler;

        // Before init or after release, start does nothing.
        if (handler != null) {
            // Reset on each start so that the next first fix defines a fresh offset.
            clockOffset = Long.MIN_VALUE;
            // The request is posted rather than made here so that it runs on the handler's thread.
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    protected final void stop(Map<String, Object> properties) {
        final Context context = this.context;
        final LocationManager locationManager = this.locationManager;
        final GpsLocationListener listener = this.listener;
        final ErrorDataService errorCallback = this.callback;

        // stop mirrors the request in handleMessage: it makes the same permission check, and
        // failures are reported, not thrown.
        if (context != null && locationManager != null && listener != null && errorCallback != null) {
            final String permission = Manifest.permission.ACCESS_FINE_LOCATION;
            final int permissionResult = context.checkPermission(permission, Process.myPid(), Process.myUid());
            final boolean permissionGranted = PackageManager.PERMISSION_GRANTED == permissionResult;

            if (permissionGranted) {
                try {
                    locationManager.removeUpdates(listener);
                } catch (final Exception exception) {
                    ExceptionLog.logException("DefaultLocationDataService", exception);
                    errorCallback.reportError(new ErrorData(exception));
                }
            } else {
                errorCallback.reportError(new ErrorData("Permission not granted: " + permission));
            }
        }
    }

    @Override
    public final boolean isAvailable() {
        boolean available = false;

        final Context context = this.context;
        final ErrorDataService errorCallback = this.callback;
        final LocationManager locationManager = this.locationManager;

        if (context != null && errorCallback != null && locationManager != null) {
            final String permission = Manifest.permission.ACCESS_FINE_LOCATION;
            final int permissionResult = context.checkPermission(permission, Process.myPid(), Process.myUid());

            // Anything other than an explicit denial counts as granted here; availability is then
            // just whether the GPS provider is enabled.
            if (PackageManager.PERMISSION_DENIED != permissionResult) {
                try {
                    available = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (final Exception exception) {
                    ExceptionLog.logException("DefaultLocationDataService", exception);
                    errorCallback.reportError(new ErrorData(exception));
                }
            } else {
                errorCallback.reportError(new ErrorData("Permission not granted: " + permission));
            }
        }

        return available;
    }

    @Override
    protected final void release() {
        // Nulling these makes later stop and isAvailable calls, and any message still being
        // handled, skip their work.
        context = null;
        callback = null;

        if (handler != null) {
            // Drops a start message that has not been handled yet, so no update request is made
            // after release.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (listener != null) {
            // With its owner cleared, the listener ignores any further fix or provider callback.
            listener.owner = null;
            listener = null;
        }

        locationManager = null;
    }

    static final class GpsLocationListener implements LocationListener {
        LocationDataService owner;

        GpsLocationListener(LocationDataService owner) {
            this.owner = owner;
        }

        @Override
        public final void onLocationChanged(final Location location) {
            final LocationDataService owner = this.owner;

            if (owner != null && location != null) {
                final long now = System.currentTimeMillis();

                // The first fix after start sets the offset. Example: a fix stamped 1000 that
                // arrives at wall time 1500 gives an offset of 500.
                if (owner.clockOffset == Long.MIN_VALUE) {
                    owner.clockOffset = now - location.getTime();
                }

                final LocationFix locationFix = new LocationFix();
                locationFix.timestamp = location.getTime();
                // The provider name is stored as a code obtained from LocationFix.providerCode.
                locationFix.provider = LocationFix.providerCode(location.getProvider());
                locationFix.latitude = location.getLatitude();
                locationFix.longitude = location.getLongitude();
                locationFix.altitude = location.getAltitude();
                locationFix.speed = location.getSpeed();
                locationFix.bearing = location.getBearing();
                locationFix.accuracy = location.getAccuracy();

                // On API 17 and later, the age comes from the monotonic elapsed-realtime clock.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    locationFix.elapsedRealtimeNanos = location.getElapsedRealtimeNanos();
                    // Nanoseconds divided by 1000000 give milliseconds. Example: a fix at
                    // 4200000000 ns read at 5000000000 ns is 800 ms old.
                    locationFix.elapsedTime = (SystemClock.elapsedRealtimeNanos() - locationFix.elapsedRealtimeNanos) / 1000000L;

                    new StringBuilder("age[elapsedRealtimeNanos]=").append(locationFix.elapsedTime);
                } else {
                    // Older releases measure age against the first fix. With an offset of 500, a
                    // fix stamped 3000 read at 3700 is 3700 - 3500 = 200 ms old, and the first fix
                    // itself always has age 0.
                    locationFix.elapsedTime = now - (location.getTime() + owner.clockOffset);

                    new StringBuilder("age[systemTime]=").append(locationFix.elapsedTime);
                }

                new StringBuilder("gps sample received = ").append(
                        locationFix.timestamp).append(", ").append(
                        LocationFix.providerName(locationFix.provider)).append(", ").append(
                        locationFix.latitude).append(", ").append(
                        locationFix.longitude).append(", ").append(
                        locationFix.altitude).append(", ").append(
                        locationFix.speed).append(", ").append(
                        locationFix.bearing).append(", ").append(
                        locationFix.accuracy).append(", ").append(
                        locationFix.elapsedRealtimeNanos).append(", ").append(
                        locationFix.elapsedTime);

                // Each non-null fix reaches onLocation once per callback.
                owner.onLocation(locationFix);
            }
        }

        @Override
        public final void onProviderDisabled(String provider) {
            final LocationDataService owner = this.owner;

            if (owner != null) {
                // A disabled provider is reported through onUnavailable, while provider-enabled
                // and status callbacks are ignored.
                owner.onUnavailable();
            }
        }

        @Override
        public final void onProviderEnabled(String provider) {
        }

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
