package app.ui;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * A change of an ads SDK session: started, resumed, paused or ended.
 */
public final class SessionEvent extends FlurryEvent {

    /** The session states (the event's state field). */
    public static final class Type {
        public static final int START = 1;
        public static final int RESUME = 2;
        public static final int PAUSE = 3;
        public static final int END = 4;

        private Type() {
        }
    }

    public Session session;
    public WeakReference<Context> contextRef;
    public int state;

    public SessionEvent() {
        super("com.flurry.android.sdk.FlurrySessionEvent");
    }
}
