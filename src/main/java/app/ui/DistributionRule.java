/*
 * JSON-mapped rule that pairs a numeric weight with an ordered array of priority strings.
 */
package app.ui;

public class DistributionRule {
    @JsonKey(name = "weight")
    private Integer weight;

    @JsonKey(name = "priority")
    private String[] priority;

    public Integer getWeight() {
        return weight;
    }

    public String[] getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        return "ClassPojo [weight = " + weight + ", priority = " + priority + "]";
    }
}
