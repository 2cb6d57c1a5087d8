package app.ui;

/**
 * The slots where the app shows native ads. The position string names the placement in the ads
 * config (in-house mediation placement list) and keys the ad cache; toString() gives the same.
 */
public enum AdPlacement {
    PLAYER_FOOTER("player"),
    SPOTIFY_FOOTER("spotify"),
    MY_MUSIC("mymusic"),
    LYRICS_FOOTER("lyrics"),
    SCROBBLER_FOOTER("scrobbler"),
    EXTERNAL_FOOTER("external"),
    MUSIC_ID_FOOTER("musicid"),
    SEARCH("search"),
    LOCKSCREEN("lockscreen"),
    LOCKSCREEN_V2("lockscreen_v2"),
    FLOATING_BUBBLE("floating_bubble"),
    FLOATING_FOOTER("floating_footer"),
    INTERSTITIAL_OPEN("interstitial_open"),
    INTERSTITIAL_BACK("interstitial_back"),
    INTERSTITIAL_PLAYER("interstitial_lyrics_player"),
    INTERSTITIAL_LYRICS("interstitial_lyrics_lyrics");

    private final String adsPosition;

    AdPlacement(String adsPosition) {
        this.adsPosition = adsPosition;
    }

    public String getAdsPositionString() {
        return adsPosition;
    }

    @Override
    public String toString() {
        return adsPosition;
    }
}
