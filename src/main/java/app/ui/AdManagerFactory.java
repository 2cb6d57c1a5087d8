/*
 * Builds AdLoader instances from one context plus the ad settings, zzakd and tracker objects
 * passed in at construction. Each create call makes a new loader with a fresh AdSizeParcel and the
 * given placement id. copy hands the same collaborators to a new factory.
 */
package app.ui;

import android.content.Context;

import com.google.android.gms.ads.internal.AdLoader;
import com.google.android.gms.ads.internal.client.AdSizeParcel;
import com.google.android.gms.internal.zzakd;

@AdComponent
public final class AdManagerFactory {
  AdManagerFactory(
          Context context,
          MXMAdManager adSettings,
          zzakd videoBlacklist,
          AdTracker adTracker) {
    this.context = context;
    this.adSettings = adSettings;
    this.videoBlacklist = videoBlacklist;
    this.adTracker = adTracker;
  }

  /**
   * The copy stores the application context, so both of its create methods pass that context. The
   * settings, zzakd and tracker objects are shared with this factory, not duplicated.
   */
  public final AdManagerFactory copy() {
    return new AdManagerFactory(this.context.getApplicationContext(), this.adSettings, this.videoBlacklist, this.adTracker);
  }

  public final Context getAppContext() {
    return this.context.getApplicationContext();
  }

  /**
   * Every call builds a new AdLoader with a fresh AdSizeParcel; this variant passes the stored context as
   * given, createManagerForApp its application context.
   */
  public final AdLoader createManager(String placementId) {
    return new AdLoader(this.context, new AdSizeParcel(), placementId, this.adSettings, this.videoBlacklist, this.adTracker);
  }

  public final AdLoader createManagerForApp(String placementId) {
    return new AdLoader(this.context.getApplicationContext(), new AdSizeParcel(), placementId, this.adSettings, this.videoBlacklist, this.adTracker);
  }

  /**
   * Set once in the constructor and passed unchanged to every loader this factory creates.
   */
  private final Context context;
  private final MXMAdManager adSettings;
  private final AdTracker adTracker;
  private final zzakd videoBlacklist;
}
