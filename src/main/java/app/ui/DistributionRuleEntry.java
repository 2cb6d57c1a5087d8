package app.ui;

/**
 * One item of a placement's rule list, wrapping a distribution rule.
 */
public class DistributionRuleEntry {

    @JsonKey(name = "rule")
    private DistributionRule rule;

    public DistributionRule getRule() {
        return rule;
    }
}
