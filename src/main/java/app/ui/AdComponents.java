/*
 * Immutable holder for four shared services: signals, clock, video manager and user-agent
 * provider. The private constructor makes create the only way to build one; create wires the
 * default implementations, giving DefaultVideoManager a new DefaultRequestAgent and
 * UserAgentProvider the passed context.
 */
package app.ui;

import android.content.Context;
import com.google.android.gms.common.util.Clock;
import com.google.android.gms.common.util.DefaultClock;

@AdsInternal
public final class AdComponents {
    public final SignalsProvider signalProvider;
    public final Clock timeSource;
    public final VideoManager loader;
    public final UserAgentProvider userAgent;

    private AdComponents(SignalsProvider signalGenerator, Clock clock, VideoManager videoLoader, UserAgentProvider userAgentProvider) {
        this.signalProvider = signalGenerator;
        this.timeSource = clock;
        this.loader = videoLoader;
        this.userAgent = userAgentProvider;
    }

    public static AdComponents create(Context context) {
        return new AdComponents(new DefaultSignals(), new DefaultClock(), new DefaultVideoManager(new DefaultRequestAgent()), new UserAgentProvider(context));
    }
}
