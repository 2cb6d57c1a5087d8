/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (AdMob): the loader whose state holds the content and template ad listeners. */
package app.ui;

import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

class AdHost {
    final AdState adState = new AdState();

    static final class AdState {
        ContentListener contentListener;
        final Map<String, TemplateListener> customTemplateListeners = new HashMap<String, TemplateListener>();
    }

    interface ContentListener {
        void onContentAdLoaded(ContentAdInfo content) throws RemoteException;
    }

    interface TemplateListener {
        void onCustomTemplateAdLoaded(Object templateAd) throws RemoteException;
    }
}
