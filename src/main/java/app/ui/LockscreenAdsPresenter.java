/*
 * Configures NativeAdPresenter for the LOCKSCREEN placement from the APPADS configuration read at
 * construction. Ads follow the application-wide switch, and the container counts as visible only
 * when the lockscreen flag is set. The container fades in and out over 500 ms. When built with
 * showOnlyWhenReady, loading is skipped unless the configuration allows showing lockscreen ads
 * when secure.
 */
package app.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewStub;

public class LockscreenAdsPresenter extends NativeAdPresenter {

    //region PRESENTER VARIABLES
    private AnimatorSet showAnimator = null;
    private AnimatorSet hideAnimator = null;
    private boolean showOnlyWhenReady = false;
    //endregion

    //region CONSTRUCTOR
    public LockscreenAdsPresenter(Context context, ViewStub stub, boolean showOnlyWhenReady) {
        // Reads the APPADS service during construction, so ConfigManager must be able to supply it
        // before this presenter is created.
        super(context, ConfigManager.getService(ServiceType.APPADS).getAppAds(), stub, true);
        this.showOnlyWhenReady = showOnlyWhenReady;
    }
    //endregion

    //region CONFIG
    @Override
    public boolean isAdsEnabled() {
        return MxmApplication.isAdsEnabled();
    }

    @Override
    public String getLogTag() {
        return "LockscreenAdsManager";
    }

    @Override
    public long getRefreshInterval() {
        // Returns -1 when no configuration was supplied.
        return ads != null ? ads.getLockscreenRefreshTime() : -1;
    }
    //endregion

    //region UI CONFIG
    @Override
    public String getAdUnitId() {
        return "lockscreen";
    }

    @Override
    public boolean isVisibleForAds() {
        return ads!=null&&ads.isLockscreenEnabled();
    }
    //endregion

    //region PRESENTER
    @Override
    public AnimatorSet getShowAnimation() {
        // Built once and cached. If the container is missing on the first call, null is returned
        // and creation is tried again on the next call. The cached set keeps animating the
        // container captured when it was built.
        if (showAnimator == null&&getViews() != null
                && getViews().getContainer() != null) {
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(getViews().getContainer(), View.ALPHA, 0.0F, 1.0F);
            fadeIn.setDuration(500);
            showAnimator = new AnimatorSet();
            showAnimator.play(fadeIn);
        }
        return showAnimator;
    }

    @Override
    public AnimatorSet getHideAnimation() {
        if (hideAnimator == null&&getViews() != null
                && getViews().getContainer() != null) {
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(getViews().getContainer(), View.ALPHA, 1.0F, 0.0F);
            fadeOut.setDuration(500);
            hideAnimator = new AnimatorSet();
            hideAnimator.play(fadeOut);
        }
        return hideAnimator;
    }

    @Override
    public void loadAds(AdPlacement placement) {
        // With showOnlyWhenReady, a missing configuration or a false show-when-secure flag skips
        // loading entirely.
        if (showOnlyWhenReady && (ads == null || !ads.isLockscreenShowWhenSecure())) {
            return;
        }
        super.loadAds(placement);
    }
    //endregion

    //region PLACEMENT
    @Override protected AdPlacement getPlacement() {
        return AdPlacement.LOCKSCREEN;
    }
    //endregion
}
