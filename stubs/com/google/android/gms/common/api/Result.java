/* Stand-in for Google Play services (common api): Result, what a PendingResult delivers. */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
