/*
 * Stand-in for Google Play services App Indexing: AppIndex. There is no index on this device: a
 * view or view end answers API_NOT_CONNECTED while the client is not connected (always, unless a
 * test makes Play services available), and is accepted and dropped otherwise.
 */
package com.google.android.gms.appindexing;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public final class AppIndex {
    public static final Api<?> APP_INDEX_API = new Api<Object>("AppIndex.APP_INDEX_API");

    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
        @Override
        public PendingResult<Status> view(GoogleApiClient client, Activity activity, Uri appUri, String title, Uri webUrl,
                                          List<AppIndexingLink> outLinks) {
            return answer(client);
        }

        @Override
        public PendingResult<Status> viewEnd(GoogleApiClient client, Activity activity, Uri appUri) {
            return answer(client);
        }
    };

    private static PendingResult<Status> answer(GoogleApiClient client) {
        boolean connected = client != null && client.isConnected();
        return new PendingResult<Status>(new Status(connected ? CommonStatusCodes.SUCCESS : CommonStatusCodes.API_NOT_CONNECTED));
    }

    private AppIndex() {
    }
}
