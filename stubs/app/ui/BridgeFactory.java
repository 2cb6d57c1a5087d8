/* Stand-in for an internal of the ad-verification SDK (Moat-style) whose decompiled code the app carries: BridgeFactory, which makes the trackers, media handlers and web bridges for an ad. */
package app.ui;

import android.view.View;
import android.webkit.WebView;

public abstract class BridgeFactory {
    public abstract WebTracker createTracker(WebView webView);

    public abstract MediaHandler createMediaHandler(String adId);

    public abstract WebBridge createBridge(View view, String adId);
}
