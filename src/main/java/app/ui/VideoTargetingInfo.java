/*
 * Extends TargetingInfo with custom boolean extras, family, personalization and custom-targeting
 * flags, and the native ad options to apply.
 */
package app.ui;

import java.util.Map;
import com.google.android.gms.ads.formats.NativeAdOptions;

public interface VideoTargetingInfo extends TargetingInfo {

    Map<String, Boolean> getCustomExtras();

    boolean isDesignedForFamilies();

    boolean isPersonalized();

    boolean isUsingCustomTargeting();

    NativeAdOptions getAdOptions();
}
