/*
 * BridgeFactory whose products are all stubs: a disabled tracker, a media handler that handles
 * nothing and a bridge that does nothing.
 */
package app.ui;

import android.view.View;
import android.webkit.WebView;

public class WebBridgeFactory extends BridgeFactory {

    @Override
    public WebTracker createTracker(WebView webView) {
        return new NullTracker();
    }

    @Override
    public MediaHandler createMediaHandler(String adId) {
        return new NullMediaHandler();
    }

    @Override
    public WebBridge createBridge(View view, String adId) {
        return new NullBridge();
    }
}
