package app.ui;

/**
 * One item of the mediation config's placement list.
 */
public class PlacementEntry {

    @JsonKey(name = "placement")
    private Placement placement;

    public Placement getPlacement() {
        return placement;
    }
}
