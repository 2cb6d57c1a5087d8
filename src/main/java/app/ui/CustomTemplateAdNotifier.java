/*
 * Runnable that, when run, looks up the listener stored under templateId in the parent host's
 * customTemplateListeners and passes it the response data cast to NativeCustomTemplateAd.
 */
package app.ui;

import android.os.RemoteException;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

final class CustomTemplateAdNotifier implements Runnable {
    private AdHost parent;
    private String templateId;
    private AdResponse ad;

    CustomTemplateAdNotifier(AdHost parent, String templateId, AdResponse ad) {
        this.parent = parent;
        this.templateId = templateId;
        this.ad = ad;
    }

    @Override
    public final void run() {
        try {
            // Needs a listener registered under templateId and data of that type; a
            // RemoteException is only logged.
            this.parent.adState.customTemplateListeners.get(this.templateId).onCustomTemplateAdLoaded((NativeCustomTemplateAd) this.ad.data);
        } catch (RemoteException e) {
            AdLogger.logError("Could not call onCustomTemplateAdLoadedListener.onCustomTemplateAdLoaded()." + " " + e);
        }
    }
}
