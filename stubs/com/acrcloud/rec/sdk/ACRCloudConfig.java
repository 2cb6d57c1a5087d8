/* Stand-in for the ACRCloud audio-fingerprint SDK: ACRCloudConfig, the recognizer's settings (the listener is the app's MetricListener, its name for the SDK's listener). */
package com.acrcloud.rec.sdk;

import android.content.Context;

import app.ui.MetricListener;

public class ACRCloudConfig {
    public enum Protocol {
        PROTOCOL_HTTP, PROTOCOL_HTTPS
    }

    public enum RecMode {
        REC_MODE_REMOTE, REC_MODE_LOCAL, REC_MODE_BOTH
    }

    public Context context;
    public MetricListener listener;
    public Protocol protocol = Protocol.PROTOCOL_HTTP;
    public String host;
    public String accessKey;
    public String accessSecret;
    public RecMode recMode = RecMode.REC_MODE_REMOTE;
}
