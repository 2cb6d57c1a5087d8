/* Stand-in for an internal of the ad-verification SDK (Moat-style) whose decompiled code the app carries: WebBridge (its two methods keep the names the app looks up by reflection). */
package app.ui;

import java.util.Map;

public interface WebBridge {
    void ˊ();

    boolean ॱ(Map<String, String> params);
}
