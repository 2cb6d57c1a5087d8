package app.ui;

/**
 * Integer string resource ids; they must match the packaged resources.
 */
public final class ResourceIds2 {

  public static final class Strings {

    public static final int chromecast_track_unsupported = 2131689588;
    public static final int chromecast_unable_to_start_web_server = 2131689589;
  }
}
