package app.ui;

/**
 * The settings of one viewability experiment: the visible fraction that counts as seen and how
 * long it must last.
 */
public class ExperimentConfig {
    public final double minVisibility;
    public final double minDuration;

    public ExperimentConfig(double minVisibility, double minDuration) {
        this.minVisibility = minVisibility;
        this.minDuration = minDuration;
    }
}
