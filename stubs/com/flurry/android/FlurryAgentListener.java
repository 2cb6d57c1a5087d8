/* Stand-in for the Flurry SDK: FlurryAgentListener, told when the agent's session starts (the code's name onStart). */
package com.flurry.android;

public interface FlurryAgentListener {
    void onStart();
}
