/*
 * Provides the shared base for location API objects. The constructor authenticates the app with
 * the given client credentials, starts and binds LocationEngineService, and enables the
 * boot-completed receiver. Requests go through submit, which can re-verify authentication and then
 * either dispatches straight to the bound service or queues an InternalHolder. The queue waits
 * until InternalServiceConnection hands the service to setLocationEngineService, which drains it
 * in order. Subclasses carry out each request in invoke, while the reserved shutdown type runs
 * shutdownLocationEngineService instead: it stops the service and receivers, drops the object's
 * references and marks the instance destroyed so later submits throw.
 */
package com.draradex.android.sdk.location;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.draradex.android.sdk.DraradexSdkRuntimeException;
import com.draradex.android.sdk.auth.AppAuthenticator;
import com.draradex.android.sdk.auth.AuthState;
import com.draradex.android.sdk.auth.ClientCredentials;
import com.draradex.locationengine.core.Lifecycle;
import com.draradex.locationengine.core.LocationEventHandler;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.LocationEngineServiceHeartbeatBroadcastReceiver;
import com.draradex.locationengine.apklib.LocationEngineBinder;
import com.draradex.locationengine.apklib.LocationEngineListener;
import com.draradex.locationengine.apklib.client.Client;
import com.draradex.locationengine.apklib.client.ClientExtra;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("deprecation")
public abstract class DraradexLocationProviderApiSupport {
    static final String TAG = DraradexLocationProviderApiSupport.class.getName();

    /**
     * Reserved request type that dispatch routes to shutdownLocationEngineService instead of to
     * invoke, so subclass request types must avoid this value.
     */
    static final int API_TYPE_SHUTDOWN_LOCATION_ENGINE_SERVICE = Integer.MAX_VALUE - 1;

    /**
     * 0 while usable, set to 1 as the last step of shutdown; submit checks it first and throws a
     * 500 "instance destroyed" exception once it is 1.
     */
    final AtomicInteger mDestroyed = new AtomicInteger(0);
    /**
     * Requests submitted before the service is bound wait here until setLocationEngineService
     * drains them; set to null by shutdown, after which submit and setLocationEngineService return
     * without doing anything.
     */
    Queue<InternalHolder> mHolders = new ConcurrentLinkedQueue<>();
    Context mContext;
    AppAuthenticator mAppAuthenticator;
    ConnectivityManager mConnectivityManager;
    /**
     * Read once in the constructor; when false, authenticate skips network verification and
     * reports success.
     */
    boolean mInternetPermission;
    InternalServiceConnection mServiceConnection;

    /**
     * Non-null only while bound; when set, submit dispatches immediately instead of queueing.
     */
    LocationEngineService mLocationEngineService;

    DraradexLocationProviderApiSupport(final Context context, final AppAuthenticator appAuthenticator, final ClientCredentials clientCredentials) {
        super();
        try {
            this.mContext = context.getApplicationContext();
            this.mAppAuthenticator = appAuthenticator;
            final AppAuthenticator authenticator = this.mAppAuthenticator;
            final boolean authenticated;
            // An authenticator already marked authenticated is accepted as is, and the given
            // credentials are not examined.
            if (authenticator.authenticated) {
                authenticated = true;
            } else if (!clientCredentials.isValid()) {
                authenticated = false;
            } else {
                // Credentials are stored only after passing isValid; the persisted state is kept
                // when it reads back and matches both apiKey and clientId.
                authenticator.credentials = clientCredentials;
                authenticator.state.apiKey = authenticator.credentials.apiKey;
                // reset the stored state when it cannot be read or belongs to other credentials
                if (!authenticator.state.read(authenticator.storage)
                        || !authenticator.credentials.apiKey.equals(authenticator.state.apiKey)
                        || !authenticator.credentials.clientId.equals(authenticator.state.clientId)) {
                    authenticator.state.status = AuthState.AuthStatus.UNKNOWN;
                    authenticator.state.timestamp = 1444694402L;
                    authenticator.state.clientId = authenticator.credentials.clientId;
                    authenticator.state.apiKey = authenticator.credentials.apiKey;
                    authenticator.state.write(authenticator.storage);
                }
                authenticator.authenticated = true;
                authenticated = true;
            }
            if (!authenticated) {
                // Thrown inside the try block, so the catch below also receives it and passes it
                // to throwDraradexSdkRuntimeException.
                throw new DraradexSdkRuntimeException(401, "Authentication error: invalid clientId and/or apiKey");
            }
            this.mInternetPermission = PackageManager.PERMISSION_GRANTED == this.mContext.checkCallingOrSelfPermission(Manifest.permission.INTERNET);
            this.mConnectivityManager = (ConnectivityManager) this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // From Android O (API 26) a background app must use startForegroundService to start a
            // service; starting it, not just binding, lets it outlive the binding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.mContext.startForegroundService(new Intent(this.mContext, LocationEngineService.class));
            } else {
                this.mContext.startService(new Intent(this.mContext, LocationEngineService.class));
            }
            // Binding delivers the service object through InternalServiceConnection, which then
            // drains any queued requests.
            this.bind();
            final ComponentName receiver = new ComponentName(this.mContext, DraradexLocationProviderApiBootCompletedReceiver.class);
            // Enabled here and disabled again in shutdownLocationEngineService.
            this.mContext.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            DraradexSdkRuntimeException.throwDraradexSdkRuntimeException(e);
        }
    }

    /**
     * Subclass hook called by shutdown after references are cleared and just before the destroyed
     * flag is set.
     */
    protected void onDestroy() {
    }

    /**
     * Returns false once shutdown has cleared the manager or authenticator. With the internet
     * permission it passes verify whether a network is connected or connecting; without it,
     * verification is skipped and the result is true.
     */
    final boolean authenticate() {
        final ConnectivityManager connectivityManager = this.mConnectivityManager;
        final AppAuthenticator appAuthenticator = this.mAppAuthenticator;
        if (connectivityManager == null || appAuthenticator == null) {
            return false;
        }
        else if (this.mInternetPermission) {
            final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (!appAuthenticator.verify(networkInfo != null && networkInfo.isConnectedOrConnecting())) {
                Log.e(TAG, "Authentication error: invalid clientId and/or apiKey");
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing after shutdown (context cleared) or while already bound. A single
     * InternalServiceConnection is created lazily and reused, so the unbindService call in
     * shutdown targets the same connection that was bound.
     */
    final void bind() {
        final Context context = this.mContext;
        if (context == null) {
            return;
        }
        LocationEngineService service = this.mLocationEngineService;
        if (service == null) {
            InternalServiceConnection connection = this.mServiceConnection;
            if (connection == null) {
                connection = new InternalServiceConnection(this);
                this.mServiceConnection = connection;
            }
            context.bindService(new Intent(context, LocationEngineService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Only a ClientExtra with code 500 becomes an exception (carrying its label); a null result or
     * any other code is ignored.
     */
    final void dispatch(final LocationEngineService service, final Client client, final int apiType) {
        if (apiType == API_TYPE_SHUTDOWN_LOCATION_ENGINE_SERVICE) {
            shutdownLocationEngineService(service);
            return;
        }
        final ClientExtra clientExtra = this.invoke(service, client, apiType);
        if (clientExtra != null) {
            final int code = clientExtra != null ? clientExtra.code : 0;
            if (code == 500) {
                throw new DraradexSdkRuntimeException(code, clientExtra.label);
            }
        }
    }

    /**
     * Subclasses perform the request for apiType against the service; the returned ClientExtra, if
     * any, is checked by dispatch.
     */
    abstract ClientExtra invoke(final LocationEngineService service, final Client client, final int apiType);

    /**
     * Returns early if context or connection is already null, so a second shutdown does nothing.
     * Order: unbind, notify listeners, stop engine and services, disable the heartbeat receiver,
     * stop the service, disable the boot receiver, clear references, empty the queue, run
     * onDestroy, then mark destroyed. When services or engine is null the stop block is skipped
     * but the cleanup still runs.
     */
    final void shutdownLocationEngineService(final LocationEngineService service) {
        final Context context = this.mContext;
        final InternalServiceConnection connection = this.mServiceConnection;
        if (context == null || connection == null) {
            return;
        }
        context.unbindService(connection);
        final Map<?, Lifecycle> services = service.services;
        final LocationEventHandler engine = service.engine;
        if (services != null && engine != null) {
            if (services.size() > 0) {
                // broadcast
                final HashMap<String, Object> data = new HashMap<>(1);
                data.put("shutdown", "1");
                final Collection<Lifecycle> listenerEntries = services.values();
                // Iterates while holding the map's monitor, so code that locks the same map cannot
                // change it mid-loop.
                synchronized (services) {
                    for (Lifecycle listener : listenerEntries) {
                        if (listener instanceof LocationEngineListener) {
                            ((LocationEngineListener) listener).onShutdown(data);
                        }
                    }
                }
            }
            engine.stop();
            // stop services
            service.stopServices();
            // disable heartbeat alarm receiver
            final ComponentName receiver = new ComponentName(service, LocationEngineServiceHeartbeatBroadcastReceiver.class);
            service.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            // stop location engine service
            service.stopForeground(true);
            service.stopSelf();
        }
        // disable boot completed receiver
        final ComponentName receiver = new ComponentName(context, DraradexLocationProviderApiBootCompletedReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        this.mContext = null;
        this.mAppAuthenticator = null;
        this.mConnectivityManager = null;
        // Detaching the connection's back-reference makes any later onServiceConnected or
        // onServiceDisconnected callback a no-op.
        connection.mApi = null;
        this.mServiceConnection = null;
        this.mLocationEngineService = null;
        final Queue<InternalHolder> holders = this.mHolders;
        if (holders != null) {
            synchronized (holders) {
                final Iterator<InternalHolder> iterator = holders.iterator();
                while (iterator.hasNext()) {
                    iterator.next().client = null;
                    iterator.remove();
                }
            }
            // From here until mDestroyed is set, submit returns silently instead of throwing.
            this.mHolders = null;
        }
        this.onDestroy();
        this.mDestroyed.set(1);
    }

    /**
     * Drains queued requests in FIFO order, removing each after it is dispatched, and only then
     * stores the service. If a dispatch throws, the remaining holders stay queued and the service
     * is not stored. A null service (disconnect) only clears the field, so later submits queue
     * again and rebind.
     */
    final synchronized void setLocationEngineService(final LocationEngineService service) {
        final Queue<InternalHolder> holders = this.mHolders;
        if (holders == null) {
            return;
        }
        try {
            if (service != null) {
                synchronized (holders) {
                    final Iterator<InternalHolder> iterator = holders.iterator();
                    while (iterator.hasNext()) {
                        final InternalHolder holder = iterator.next();
                        this.dispatch(service, holder.client, holder.apiType);
                        iterator.remove();
                    }
                }
            }
            this.mLocationEngineService = service;
        } catch (Exception e) {
            DraradexSdkRuntimeException.throwDraradexSdkRuntimeException(e);
        }
    }

    /**
     * Submits a request with no client; a null client also matches any queued request of the same
     * type during duplicate checking.
     */
    final void submit(final int apiType, final boolean authenticate) {
        this.submit(null, apiType, authenticate);
    }

    /**
     * Steps in order: reject if destroyed, return if shut down, optionally authenticate (a failure
     * drops the request without an error), dispatch at once if bound, otherwise queue it and
     * trigger a bind.
     */
    final void submit(final Client client, final int apiType, final boolean authenticate) {
        if (this.mDestroyed.get() == 1) {
            throw new DraradexSdkRuntimeException(500, "instance destroyed");
        }
        final Queue<InternalHolder> holders = this.mHolders;
        if (holders == null) {
            return;
        }
        try {
            if (authenticate && !this.authenticate()) {
                return;
            }
            final LocationEngineService service = this.mLocationEngineService;
            if (service != null) {
                this.dispatch(service, client, apiType);
                return;
            }
            synchronized (holders) {
                // avoid duplicate
                for (final InternalHolder holder : holders) {
                    // For example, with (clientA, 5) queued, submit(null, 5) is dropped, while
                    // submit(clientB, 5) is queued unless clientB.equals(clientA).
                    if (apiType == holder.apiType && (client == null || client.equals(holder.client))) {
                        return;
                    }
                }
                // to be processed on binding complete
                holders.add(new InternalHolder(client, apiType));
            }
            this.bind();
        } catch (Exception e) {
            DraradexSdkRuntimeException.throwDraradexSdkRuntimeException(e);
        }
    }

    /**
     * Bridges Android binding callbacks to the owning API object through mApi, which shutdown
     * clears.
     */
    static class InternalServiceConnection implements ServiceConnection {

        DraradexLocationProviderApiSupport mApi;

        InternalServiceConnection(DraradexLocationProviderApiSupport api) {
            this.mApi = api;
        }

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            final DraradexLocationProviderApiSupport api = this.mApi;
            // A repeated connection while a service is already set is ignored.
            if (api != null && api.mLocationEngineService == null) {
                // Only a LocationEngineBinder exposes the service object directly; any other
                // binder type is rejected with a 500 exception.
                if (service instanceof LocationEngineBinder) {
                    api.setLocationEngineService(((LocationEngineBinder) service).service);
                } else {
                    throw new DraradexSdkRuntimeException(500, "Cannot bind to remote process");
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            final DraradexLocationProviderApiSupport api = this.mApi;
            if (api != null) {
                api.setLocationEngineService(null);
            }
        }

    }

    /**
     * One pending request: the client (possibly null) and its request type, kept until the service
     * is bound.
     */
    static class InternalHolder {
        Client client;
        int apiType;

        InternalHolder(final Client client, final int apiType) {
            super();
            this.client = client;
            this.apiType = apiType;
        }

    }

}
