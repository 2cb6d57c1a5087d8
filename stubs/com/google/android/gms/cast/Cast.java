/*
 * Stand-in for Google Play services Cast: Cast, its API and callbacks. No receiver is reachable
 * here: while the client is not connected (always, unless a test makes Play services available)
 * calls throw IllegalStateException as the real ones do, and a launch answers that no receiver
 * app could be started.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast {
    public static final Api<CastOptions> API = new Api<CastOptions>("Cast.API");

    private Cast() {
    }

    public static final class CastOptions {
        private CastOptions() {
        }

        public static final class Builder {
            /**
             * Both arguments are ignored in this stub, so the options it builds carry neither of
             * them, whereas the real builder keeps the device and the listener in its options.
             */
            public Builder(CastDevice device, Listener listener) {
            }

            public CastOptions build() {
                return new CastOptions();
            }
        }
    }

    public abstract static class Listener {
        public void onApplicationStatusChanged() {
        }

        public void onApplicationDisconnected(int statusCode) {
        }

        public void onVolumeChanged() {
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends Result {
        boolean getWasLaunched();
    }

    public static final CastApi CastApi = new CastApi();

    public static final class CastApi {
        private CastApi() {
        }

        private static void checkConnected(GoogleApiClient client) {
            if (client == null || !client.isConnected()) throw new IllegalStateException("Not connected to a device");
        }

        public double getVolume(GoogleApiClient client) {
            checkConnected(client);
            // While connected this stub always answers 0.0, unlike the real call, which gives the
            // receiver's current volume.
            return 0.0;
        }

        public void setVolume(GoogleApiClient client, double volume) throws IOException {
            checkConnected(client);
        }

        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId,
                                                                          LaunchOptions options) {
            final Status status = new Status(client != null && client.isConnected() ? CommonStatusCodes.ERROR : CommonStatusCodes.API_NOT_CONNECTED,
                    "No receiver application could be launched");
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                @Override
                public boolean getWasLaunched() {
                    return false;
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }

        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks)
                throws IOException {
            // No callback is kept in this stub, so no message ever arrives, whereas the real call
            // registers it to receive messages on that namespace.
            checkConnected(client);
        }

        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            checkConnected(client);
        }

        public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
            boolean connected = client != null && client.isConnected();
            return new PendingResult<Status>(new Status(connected ? CommonStatusCodes.ERROR : CommonStatusCodes.API_NOT_CONNECTED,
                    "No receiver application is running"));
        }
    }
}
