package app.ui;

/**
 * An ad placement of the mediation config: its name and the rules that weigh its network orders.
 */
public class Placement {

    @JsonKey(name = "name")
    private String name;

    @JsonKey(name = "rules")
    private DistributionRuleEntry[] rules;

    public String getName() {
        return name;
    }

    public DistributionRuleEntry[] getRules() {
        return rules;
    }
}
