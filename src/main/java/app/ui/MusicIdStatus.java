package app.ui;

/**
 * This enum represents the multiple states the musicId ViewGroup need to handle.
 */
public enum MusicIdStatus {
  /**
   * Initial status of MusicIdGlowView.
   */
  RESTING,
  LISTENING,
  MATCHING,
  NO_RESULT
}
