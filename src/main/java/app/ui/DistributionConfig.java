/*
 * JSON-mapped wrapper holding the rule read from the "distribution" key.
 */
package app.ui;

public class DistributionConfig {

    @JsonKey(name = "distribution")
    private DistributionRule distribution;

    public DistributionRule getDistribution() {
        return distribution;
    }

    @Override
    public String toString() {
        return "ClassPojo [distribution = " + distribution + "]";
    }
}
