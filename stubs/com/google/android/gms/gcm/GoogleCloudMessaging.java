/*
 * Stand-in for Google Play services GCM: GoogleCloudMessaging. There is no push service here:
 * register fails with SERVICE_NOT_AVAILABLE.
 * getMessageType reads the message_type extra of a delivered message ("gcm" when absent).
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {
    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) throw new IllegalArgumentException("No senderIds");
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }

    public String getMessageType(Intent intent) {
        if (intent == null) return null;
        String type = intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }
}
