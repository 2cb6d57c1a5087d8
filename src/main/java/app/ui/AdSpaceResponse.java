package app.ui;

import java.util.List;

/**
 * An ad response of the ads internals: the entries of an ad space with their attributes.
 */
public class AdSpaceResponse {

    /** Extra data of the response. */
    public static class Extras {
        public List<AdAttribute> attributes;
    }

    public String adSpaceName;
    public List<AdSpaceEntry> entries;
    public Extras extras;
    public Object stateConfig;
}
