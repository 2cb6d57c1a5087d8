/* Stand-in for a Google Play services ads internal (the name the code uses): the navigation config of an ad (navigation off, no URLs). */
package com.google.android.gms.internal;

import java.util.ArrayList;
import java.util.List;

public class zzaaz {
    /** Whether navigation URLs are sent. */
    public final boolean ˋ;
    /** The navigation URL templates. */
    public final List<String> ˏ;

    public zzaaz() {
        this.ˋ = false;
        this.ˏ = new ArrayList<String>();
    }
}
