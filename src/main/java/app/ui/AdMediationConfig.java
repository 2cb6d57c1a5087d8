package app.ui;

/**
 * The in-house ad mediation config: the networks with their keys and the placements with their
 * distribution rules. Filled from the mediation service JSON by AdConfigParser.
 */
public class AdMediationConfig {

    @JsonKey(name = "networks")
    private NetworkEntry[] networkEntries;

    @JsonKey(name = "placements")
    private PlacementEntry[] placementEntries;

    public NetworkEntry[] getNetworkEntries() {
        return networkEntries;
    }

    public PlacementEntry[] getPlacementEntries() {
        return placementEntries;
    }
}
