package app.ui;

/**
 * The recognition regions the music ID config names (its config name, upper-cased), with the host
 * of each service. The access key and secret are account credentials that this source does not
 * hold; they are null, and recognition runs on the service the build links.
 */
public enum AcrCloudRegion {
    EUROPE("identify-eu-west-1.acrcloud.com"),
    US("identify-us-west-2.acrcloud.com"),
    AP("identify-ap-southeast-1.acrcloud.com");

    /** The services used in a region. */
    public enum AcrCloudService {
        MUSIC_ID
    }

    private final String musicIdHost;

    AcrCloudRegion(String musicIdHost) {
        this.musicIdHost = musicIdHost;
    }

    public String getHost(AcrCloudService service) {
        return musicIdHost;
    }

    public String getAccessKey(AcrCloudService service) {
        return null;
    }

    public String getAccessSecret(AcrCloudService service) {
        return null;
    }
}
