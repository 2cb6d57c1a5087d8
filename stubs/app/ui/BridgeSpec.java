/* Stand-in for an internal of the ad-verification SDK (Moat-style) whose decompiled code the app carries: BridgeSpec, the interface a proxy is made for. */
package app.ui;

interface BridgeSpec<T> {
    Class<T> getTargetClass();
}
