package app.ui;

/** The progress went back to zero (a new track, or playback stopped). */
public class ResetEvent extends Event {
}
