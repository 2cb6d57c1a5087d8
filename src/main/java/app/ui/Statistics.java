package app.ui;

import java.io.Serializable;

/**
 * An ad's load times, payload sizes and visibility, as the experiment records them (nothing reads
 * them back).
 */
public class Statistics implements Serializable {

    private static final long serialVersionUID = 1L;

    public Statistics() {
    }

    public synchronized void recordWeight(double loadTime, double payloadSize) {
    }

    public synchronized void recordValue(double loadTime, double visibility) {
    }

    public synchronized void clear() {
    }
}
