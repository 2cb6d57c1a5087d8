package app.ui;

/**
 * The cause attached to a load; only NONE marks a load that is not a refresh.
 */
public enum RefreshReason {

  /**
   * Not a refresh
   */
  NONE,

  TIMEOUT,

  REFRESH

}
