/* Stand-in for Fabric and Crashlytics (crash reporting): Kit, a part that Fabric starts. */
package io.fabric.sdk.android;

public abstract class Kit {
    /** Called by Fabric when it starts the kit. */
    protected void onInit() {
    }
}
