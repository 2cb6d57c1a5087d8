/* Stand-in for Google Play services App Indexing: AppIndexApi (see AppIndex for what it answers). */
package com.google.android.gms.appindexing;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public interface AppIndexApi {

    PendingResult<Status> view(GoogleApiClient client, Activity activity, Uri appUri, String title, Uri webUrl,
                               List<AppIndexingLink> outLinks);

    PendingResult<Status> viewEnd(GoogleApiClient client, Activity activity, Uri appUri);

    /** An out-link sent with a view. */
    final class AppIndexingLink {
        public AppIndexingLink(Uri appIndexingUrl, Uri webUrl, int viewId) {
        }
    }
}
