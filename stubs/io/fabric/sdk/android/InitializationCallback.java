/* Stand-in for Fabric and Crashlytics (crash reporting): InitializationCallback, told when Fabric has started its kits (or failed to). */
package io.fabric.sdk.android;

public interface InitializationCallback<T> {
    void success(T fabric);

    void failure(Exception e);
}
