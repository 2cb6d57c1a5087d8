/*
 * Holds fixed integer identifiers, named after cast error and status messages, as public static
 * constants in a nested Strings class. Both classes are final and contain only these values. Code
 * refers to them by name, for example ResourceIds2.Strings.chromecast_unknown.
 */
package app.ui;

public final class ResourceIds2 {

  public static final class Strings {

    public static final int chromecast_track_unsupported = 2131689588;
    public static final int chromecast_unable_to_start_web_server = 2131689589;
    public static final int chromecast_incompatible_device = 2131689584;
    public static final int chromecast_local_server_lost = 2131689585;
    public static final int chromecast_no_audio_source = 2131689586;
    public static final int chromecast_outdated_version = 2131689587;
    public static final int chromecast_unable_load_audio = 2131689590;
    public static final int chromecast_unable_load_video = 2131689591;
    public static final int chromecast_unable_play_audio = 2131689592;
    public static final int chromecast_unauthorized_device = 2131689593;
    public static final int chromecast_unknown = 2131689594;
  }
}
