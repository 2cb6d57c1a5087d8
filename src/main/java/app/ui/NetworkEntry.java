package app.ui;

/**
 * One item of the mediation config's network list, wrapping the network's settings.
 */
public class NetworkEntry {

    @JsonKey(name = "network")
    private NetworkSettings network;

    public NetworkSettings getNetwork() {
        return network;
    }
}
