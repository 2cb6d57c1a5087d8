/* Stand-in for Google Play services (common api): ResultCallback, told when a PendingResult is ready. */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
