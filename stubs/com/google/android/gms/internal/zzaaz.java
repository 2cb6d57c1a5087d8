/* Stand-in for a Google Play services ads internal (the name the code uses): the navigation config of an ad (navigation off, no URLs). */
package com.google.android.gms.internal;

import java.util.ArrayList;
import java.util.List;

public class zzaaz {
    /** Whether navigation URLs are sent. */
    public final boolean navigationUrlsEnabled;
    /** The navigation URL templates. */
    public final List<String> navigationUrlTemplates;

    public zzaaz() {
        this.navigationUrlsEnabled = false;
        this.navigationUrlTemplates = new ArrayList<String>();
    }
}
