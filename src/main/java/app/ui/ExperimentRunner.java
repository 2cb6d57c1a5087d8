/*
 * Feeds load-time measurements into shared Statistics and into a list of Experiments, one built
 * per config, using the view's visible fraction as the sample value. saveState and the Bundle
 * constructor form a round trip under the keys STATISTICS and TESTS, with experiment states kept
 * in config order.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A class for running continuous experiments.
 */
public final class ExperimentRunner {

  private final Context context;
  private final View view;
  private final List<Experiment> experiments;
  private Statistics statistics;

  public ExperimentRunner(Context context, View view, List<ExperimentConfig> tests) {
    this.context = context;
    this.view = view;
    this.experiments = new ArrayList<>(tests.size());
    for (ExperimentConfig test : tests) {
      experiments.add(new Experiment(test));
    }
    statistics = new Statistics();
  }

  /**
   * Restoring needs a bundle from saveState made with the same configs in the same order. State i
   * is matched to config i, so a TESTS list shorter than the configs throws.
   */
  public ExperimentRunner(Context context, View view, List<ExperimentConfig> tests, Bundle bundle) {
    this.context = context;
    this.view = view;
    this.experiments = new ArrayList<>(tests.size());
    ArrayList<Bundle> testStates = bundle.getParcelableArrayList("TESTS");
    for (int i = 0; i < tests.size(); i++) {
      experiments.add(new Experiment(tests.get(i),testStates.get(i)));
    }
    statistics = (Statistics) bundle.getSerializable("STATISTICS");
  }

  public Bundle saveState() {
    Bundle b = new Bundle();
    b.putSerializable("STATISTICS", statistics);
    ArrayList<Bundle> testStates = new ArrayList<>(experiments.size());
    for (Experiment test : experiments) {
      testStates.add(test.saveState());
    }
    b.putParcelableArrayList("TESTS", testStates);
    return b;
  }

  public Statistics getStatistics() {
    return statistics;
  }

  public void update(double loadTime, double payloadSize) {

    // A negative payload size skips weight recording, but the value and experiment updates still
    // run.
    if (payloadSize >= 0) {
      statistics.recordWeight(loadTime, payloadSize);
    }
    // The visible fraction is read once per update and passed to the statistics and to every
    // experiment.
    final double visibility = ViewMetrics.getVisibleFraction(view, context);
    statistics.recordValue(loadTime, visibility);
    for (Experiment experiment : experiments) {
      experiment.update(loadTime, visibility);
    }
  }

  public void reset() {
    statistics.clear();
  }
}
