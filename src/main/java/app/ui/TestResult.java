/*
 * Pairs a result name with its Bundle of data; only code within the package can create instances.
 */
package app.ui;

import android.os.Bundle;

public class TestResult {

  private final String name;
  private final Bundle data;

  TestResult(String name, Bundle data) {

    this.name = name;
    this.data = data;
  }

  public String getName() {
    return name;
  }

  public Bundle getData() {
    return data;
  }
}
