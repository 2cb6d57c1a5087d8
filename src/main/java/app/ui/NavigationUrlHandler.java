package app.ui;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.internal.zzaaz;

/**
 * Decides whether navigation URLs may be sent and where they go. Once block() is called, nothing
 * in this class clears it.
 */
@AdsInternal
public final class NavigationUrlHandler {
    private boolean stopped;
    private final Context context;
    private AdManager adManager;
    private zzaaz config;

    public NavigationUrlHandler(Context context, AdManager adManager, zzaaz gmsgConfig) {
        this.context = context;
        this.adManager = adManager;
        this.config = gmsgConfig;
        // After this point config is never null, so later reads of its fields need no null check.
        if (this.config == null) {
            this.config = new zzaaz();
        }
    }

    private final boolean isNavigationAllowed() {
        // An ad manager with navigation enabled allows it, and so does navigationUrlsEnabled being true on the config.
        return (this.adManager != null && this.adManager.getSettings().navigationEnabled) || this.config.navigationUrlsEnabled;
    }

    /**
     * A null url is sent as "". When an ad manager is present, only it is used and navigationUrlTemplates is ignored.
     */
    public final void sendNavigationUrls(String url) {
        if (isNavigationAllowed()) {
            String replacement = url != null ? url : "";
            if (this.adManager != null) {
                this.adManager.dispatch(replacement, null, 3);
            } else if (this.config.navigationUrlsEnabled && this.config.navigationUrlTemplates != null) {
                for (String navUrl : this.config.navigationUrlTemplates) {
                    if (!TextUtils.isEmpty(navUrl)) {
                        // Empty entries are skipped. The url is encoded before it goes in, so
                        // "a/b" gives "?u={NAVIGATION_URL}" → "?u=a%2Fb".
                        String safeUrl = navUrl.replace("{NAVIGATION_URL}", Uri.encode(replacement));
                        AdDebug.trace();
                        AdUtils.openUrl(this.context, "", safeUrl);
                    }
                }
            }
        }
    }

    public final boolean isNavigationBlocked() {
        // Blocked when navigation is not allowed or after block().
        return !isNavigationAllowed() || this.stopped;
    }

    public final void block() {
        this.stopped = true;
    }
}
