/*
 * Stand-in for the ACRCloud audio-fingerprint SDK: ACRCloudClient. No recognition service is reached: a started recognition answers "no
 * result" (status code 1001) through the listener's onMessage, on the main thread.
 */
package com.acrcloud.rec.sdk;

import android.os.Handler;
import android.os.Looper;

public class ACRCloudClient {
    /** The ACRCloud status code for "no result". */
    public static final int NO_RESULT = 1001;

    private ACRCloudConfig config;
    private boolean running;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public boolean configure(ACRCloudConfig config) {
        if (config == null || config.listener == null) return false;
        this.config = config;
        return true;
    }

    public boolean start() {
        if (config == null) return false;
        running = true;
        final ACRCloudConfig c = config;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!running || c.listener == null) return;
                running = false;
                c.listener.onMessage("{\"status\":{\"code\":" + NO_RESULT + ",\"msg\":\"No result\",\"version\":\"1.0\"}}");
            }
        });
        return true;
    }

    /**
     * Recognizes a buffer of 8 kHz mono 16-bit PCM and returns the JSON answer (synchronous; call
     * off the main thread). The stand-in reaches no service and answers "no result".
     */
    public String recognize(byte[] buffer, int bufferLen) {
        if (config == null) return "{\"status\":{\"code\":2000,\"msg\":\"Not configured\",\"version\":\"1.0\"}}";
        return "{\"status\":{\"code\":" + NO_RESULT + ",\"msg\":\"No result\",\"version\":\"1.0\"}}";
    }

    public void pause() {
        running = false;
    }

    public void release() {
        running = false;
        config = null;
    }

    public void startPrerecording(int durationMs) {
    }

    public void stopPrerecording() {
    }
}
