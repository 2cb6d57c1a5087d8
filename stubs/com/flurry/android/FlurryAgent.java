/*
 * Stand-in for the Flurry SDK: FlurryAgent, the analytics agent. Nothing is reported anywhere: the agent only keeps its
 * session state here. build starts the session and tells the listener, on the main thread;
 * onStartSession and onEndSession count the sessions the code opens and closes.
 */
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class FlurryAgent {
    private static volatile boolean built;
    private static int openSessions;

    private FlurryAgent() {
    }

    public static synchronized boolean isSessionActive() {
        return built || openSessions > 0;
    }

    public static synchronized void onStartSession(Context context) {
        openSessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0) openSessions--;
    }

    public static void setLocation(float lat, float lon) {
    }

    public static final class Builder {
        private FlurryAgentListener listener;

        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        public void build(Context context, String apiKey) {
            if (apiKey == null || apiKey.trim().isEmpty()) throw new IllegalArgumentException("API key not specified");
            synchronized (FlurryAgent.class) {
                built = true;
            }
            final FlurryAgentListener l = listener;
            if (l != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        l.onSessionStarted();
                    }
                });
            }
        }
    }
}
