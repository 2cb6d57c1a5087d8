/* Stand-in for the Flurry SDK: FlurryAgentListener, told when the agent's session starts (onSessionStarted). */
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
