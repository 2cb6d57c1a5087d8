package app.ui;

import android.os.Bundle;

/**
 * One running viewability experiment: it adds up the time the view was at least as visible as
 * its config asks and notes when that time first reached the config's duration.
 */
public class Experiment {

    private final ExperimentConfig config;
    private double visibleTime;
    private double lastLoadTime = -1;
    private boolean reached;

    public Experiment(ExperimentConfig config) {
        this.config = config;
    }

    public Experiment(ExperimentConfig config, Bundle state) {
        this(config);
        if (state != null) {
            visibleTime = state.getDouble("VISIBLE_TIME");
            lastLoadTime = state.getDouble("LAST_TIME", -1);
            reached = state.getBoolean("REACHED");
        }
    }

    public Bundle saveState() {
        Bundle b = new Bundle();
        b.putDouble("VISIBLE_TIME", visibleTime);
        b.putDouble("LAST_TIME", lastLoadTime);
        b.putBoolean("REACHED", reached);
        return b;
    }

    public void update(double loadTime, double visibility) {
        if (lastLoadTime >= 0 && visibility >= config.minVisibility && loadTime > lastLoadTime) {
            visibleTime += loadTime - lastLoadTime;
        }
        lastLoadTime = loadTime;
        if (visibleTime >= config.minDuration) {
            reached = true;
        }
    }
}
