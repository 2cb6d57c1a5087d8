/*
 * Holds one on/off value fixed at construction, which isEnabled reports.
 */
package app.ui;

public class FeatureFlag {

  private final boolean enabled;

  public FeatureFlag(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
