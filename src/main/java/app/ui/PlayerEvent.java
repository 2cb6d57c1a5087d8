package app.ui;

/**
 * The Enum PlayerEvent.
 */
public enum PlayerEvent {

  /** The EXCEPTION. */
  EXCEPTION("exception"),

  /** The PLAY. */
  PLAY("play"),

  /** The PAUSE. */
  PAUSE("pause"),

  /** The NEXT. */
  NEXT("next"),

  /** The PREVIOUS. */
  PREV("prev"),

  /** The SEEK. */
  SEEK("seek"),

  /** The VOLUME_UP. */
  VOL_UP("volume_up"),

  /** The VOLUME_DOWN. */
  VOL_DOWN("volume_down"),

  /** The DISMISS_SCROBBLING_NOTIFICATION. */
  DISMISS_SCROBBLING_NOTIFICATION("dismiss_scrobbling_notification"),

  /** The DISMISS_PLAYER_NOTIFICATION. */
  DISMISS_PLAYER_NOTIFICATION("dismiss_player_notification"),

  /** The metadata change from the player. */
  PLAYER_METADATA_CHANGE("player_metadata_change"),

  /** The playstate change from the player. */
  PLAYER_PLAYSTATE_CHANGE("player_playstate_change"),

  /** The metadata change from the scrobbler. */
  SCROBBLER_METADATA_CHANGE("scrobbler_metadata_change"),

  /** The playstate change from the scrobbler. */
  SCROBBLER_PLAYSTATE_CHANGE("scrobbler_playstate_change"),

  /** The music id. */
  MUSIC_ID("music_id"),

  /** The event track pixel. */
  EVENT_TRACK_PIXEL("e_track_pixel"),

  /** The event track event. */
  EVENT_TRACK_EVENT("e_track_general_event");

  /** The path. */
  private String path;

  /**
   * Instantiates a new player event.
   *
   * @param path the path of the event
   */
  private PlayerEvent(String path) {
    this.path = path;
  }

  /**
   * Gets the path.
   *
   * @return the path
   */
  public String getPath() {
    // The raw path, without a leading slash.
    return this.path;
  }

  /**
   * Gets the path with a slash (/) before.
   *
   * @return the path with slash
   */
  public String getPathWithSlash() {
    // For example, SEEK gives "/seek".
    return "/" + this.path;
  }

  /**
   * Checks if the event is called by the Player ( PLAYER_METADATA_CHANGE or PLAYER_PLAYSTATE_CHANGE).
   *
   * @return true, if is from player
   */
  public boolean isFromPlayer() {
    // Only the two PLAYER_ change events count; PLAY, PAUSE and the other controls return false.
    if (this.equals(PLAYER_METADATA_CHANGE) || this.equals(PLAYER_PLAYSTATE_CHANGE)) return true;
    return false;
  }

  /**
   * Checks if the event is called by the Scrobbler ( SCROBBLER_METADATA_CHANGE or SCROBBLER_PLAYSTATE_CHANGE).
   *
   * @return true, if is from scrobbler
   */
  public boolean isFromScrobbler() {
    // Only the two SCROBBLER_ change events count; the player events return false here even though
    // they carry the same kind of change.
    if (this.equals(SCROBBLER_METADATA_CHANGE) || this.equals(SCROBBLER_PLAYSTATE_CHANGE)) return true;
    return false;
  }

  /**
   * Checks if the event is called by the MusicID ( MUSIC_ID).
   *
   * @return true, if is from MusicID
   */
  public boolean isFromMusicID() {
    // True for MUSIC_ID alone; the three source checks never overlap, and events such as EXCEPTION
    // or SEEK match none of them.
    if (this.equals(MUSIC_ID)) return true;
    return false;
  }
}
