/*
 * Runnable that delivers a TemplateAd to the listener stored in the holder's
 * customTemplateListeners under the ad's own template id.
 */
package app.ui;

import android.os.RemoteException;

final class CustomTemplateListenerTask implements Runnable {
    private AdHolder adHolder;
    private TemplateAd templateAd;

    CustomTemplateListenerTask(AdHolder adLoader, TemplateAd template) {
        this.adHolder = adLoader;
        this.templateAd = template;
    }

    @Override
    public final void run() {
        try {
            // The id is read from the ad at run time and needs a registered listener; a
            // RemoteException is logged with its throwable.
            this.adHolder.adState.customTemplateListeners.get(this.templateAd.getTemplateId()).onCustomTemplateAdLoaded(this.templateAd);
        } catch (RemoteException e) {
            AppLogger.errorWithThrowable("CustomTemplateListenerTask", "Could not call onCustomTemplateAdLoadedListener.onCustomTemplateAdLoaded().", e);
        }
    }
}
