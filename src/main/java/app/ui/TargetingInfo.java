/*
 * Read-only targeting data: gender and age range as ints, keywords, birthday, location, and
 * test-device and child-directed flags.
 */
package app.ui;

import android.location.Location;

import java.util.Date;
import java.util.Set;

public interface TargetingInfo {
    int getGender();
    Set<String> getKeywords();
    Date getBirthday();
    int getAgeRange();
    boolean isTestDevice();
    boolean isTagForChildDirected();
    Location getLocation();
}
