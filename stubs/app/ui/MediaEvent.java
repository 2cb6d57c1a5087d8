/* Stand-in for an internal of the ad-verification SDK (Moat-style) whose decompiled code the app carries: MediaEvent, a video playback event. */
package app.ui;

public class MediaEvent {
}
