package app.ui;

import java.io.Serializable;

/**
 * Running sums of an ad's load times, payload sizes and visibility, kept across recreation.
 */
public class Statistics implements Serializable {

    private static final long serialVersionUID = 1L;

    private int weightCount;
    private double loadTimeSum;
    private double payloadSum;
    private int valueCount;
    private double visibilitySum;
    private double maxVisibility;

    public Statistics() {
    }

    public synchronized void recordWeight(double loadTime, double payloadSize) {
        weightCount++;
        loadTimeSum += loadTime;
        payloadSum += payloadSize;
    }

    public synchronized void recordValue(double loadTime, double visibility) {
        valueCount++;
        visibilitySum += visibility;
        maxVisibility = Math.max(maxVisibility, visibility);
    }

    public synchronized double getAverageVisibility() {
        return valueCount > 0 ? visibilitySum / valueCount : 0;
    }

    public synchronized double getAveragePayloadSize() {
        return weightCount > 0 ? payloadSum / weightCount : 0;
    }

    public synchronized void clear() {
        weightCount = 0;
        loadTimeSum = 0;
        payloadSum = 0;
        valueCount = 0;
        visibilitySum = 0;
        maxVisibility = 0;
    }
}
