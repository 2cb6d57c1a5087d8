/*
 * Mutable holder for one int, which starts at zero.
 */
package app.ui;

public class IntValueHolder {
  private int value;

  public int getValue() {
    return value;
  }

  public void setValue(int value) {
    this.value = value;
  }
}
