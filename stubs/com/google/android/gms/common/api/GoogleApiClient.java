/*
 * Stand-in for Google Play services (common api): GoogleApiClient. Play services are not on this
 * device: connect() reports the availability check's answer (SERVICE_MISSING) to the connection
 * failed listeners, on the main thread. Only when a test makes Play services available
 * (GooglePlayServicesUtil.setAvailabilityForTest) does it connect, and the stand-in APIs then
 * answer with no device, no account and no match.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api<?>> apis = new ArrayList<Api<?>>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<?> api) {
            apis.add(api);
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * This stub builds a client even when no API was added, and it passes neither the APIs nor
         * their options on, whereas the real build rejects a builder with no API.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks, failedListeners);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks, List<OnConnectionFailedListener> failedListeners) {
        this.context = context;
        this.callbacks = new CopyOnWriteArrayList<ConnectionCallbacks>(callbacks);
        this.failedListeners = new CopyOnWriteArrayList<OnConnectionFailedListener>(failedListeners);
    }

    public void connect() {
        if (connected) return;
        final int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (availability != ConnectionResult.SUCCESS) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(new ConnectionResult(availability));
                    }
                }
            });
            return;
        }
        connected = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connected) return;
                for (ConnectionCallbacks c : callbacks) {
                    c.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public boolean isConnected() {
        return connected;
    }

    /** Connection is decided at once in connect(), so the client is never half way. */
    public boolean isConnecting() {
        return false;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        // This stub only adds the callback, whereas the real client also calls onConnected at once
        // when it is already connected.
        this.callbacks.add(callbacks);
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        this.callbacks.remove(callbacks);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        this.failedListeners.add(listener);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        this.failedListeners.remove(listener);
    }

    /** No account is ever chosen here; this only reconnects. */
    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        reconnect();
        return new PendingResult<Status>(new Status(CommonStatusCodes.SUCCESS));
    }
}
